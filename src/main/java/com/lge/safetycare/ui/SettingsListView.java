/*
 * List view that asks its hosting SettingsListActivity to recalculate the no-contact gap whenever
 * it gets a real size while footers are attached.
 */
package com.lge.safetycare.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SettingsListView extends ListView {
	SettingsListActivity mContext;
	
	public SettingsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = (SettingsListActivity) context;
	}

	public SettingsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = (SettingsListActivity) context;
	}
	
	public SettingsListView(Context context) {
		super(context);
		mContext = (SettingsListActivity) context;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Zero sizes and lists without footer views are skipped, and 0 is passed as the empty-view
		// height.
		if(w != 0 && h != 0 && getFooterViewsCount() > 0) {
			mContext.calculateNoContactGap(0);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}	
}
