/*
 * Builds dialog list rows from IconListItem. The constructor picks one of the platform's dialog
 * row layouts; getView lets ArrayAdapter inflate or reuse the row, then replaces its text with the
 * item's title.
 */
package com.lge.safetycare.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each IconListItem's title, with its icon where one is given. The choice mode picks the
 * row layout: ListView.CHOICE_MODE_SINGLE rows carry a radio button for setSingleChoiceItems.
 */
public class IconListAdapter extends ArrayAdapter<IconListItem> {

    public IconListAdapter(Context context, List<IconListItem> items, int choiceMode) {
        super(context, choiceMode == ListView.CHOICE_MODE_SINGLE
                ? android.R.layout.select_dialog_singlechoice
                : android.R.layout.select_dialog_item, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because both platform layouts have the text view as their root; an icon
        // resource of 0 leaves the row without a drawable.
        TextView text = (TextView) super.getView(position, convertView, parent);
        IconListItem item = getItem(position);
        text.setText(item.getTitle());
        text.setCompoundDrawablesWithIntrinsicBounds(item.getResource(), 0, 0, 0);
        return text;
    }
}
