package com.lge.safetycare.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lge.safetycare.R;

/**
 * Must be inflated with a SettingsListActivity as context, or the cast fails.
 */
public class NoContactView extends LinearLayout {
	SettingsListActivity mContext;
	View mTextView;
	
	public NoContactView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = (SettingsListActivity) context;
		mTextView = findViewById(R.id.emptyView);
	}
	
	public NoContactView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = (SettingsListActivity) context;
		mTextView = findViewById(R.id.emptyView);
		
	}
	
	public NoContactView(Context context) {
		super(context);
		mContext = (SettingsListActivity) context;
		mTextView = findViewById(R.id.emptyView);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Reports only a real size, passing the empty view's height so the activity can compute
		// the gap. The children are measured but not yet laid out here, so the measured height
		// is the new one.
		if(w != 0 && h != 0) {
			mContext.calculateNoContactGap(findViewById(R.id.emptyView).getMeasuredHeight());
		}
		// getHeight() already holds the new height here, so this equals passing h.
		super.onSizeChanged(w, getHeight(), oldw, oldh);
	}	

}
