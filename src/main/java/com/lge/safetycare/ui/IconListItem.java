/*
 * An immutable value read by IconListAdapter.getView: the title becomes the row text and the
 * resource id its left-hand icon, where 0 leaves none.
 */
package com.lge.safetycare.ui;

/**
 * One row of an IconListAdapter: a title and an optional icon (0 for none).
 */
public class IconListItem {
    private final String mTitle;
    private final int mResource;

    public IconListItem(String title, int drawableResourceId) {
        mTitle = title;
        mResource = drawableResourceId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getResource() {
        return mResource;
    }
}
