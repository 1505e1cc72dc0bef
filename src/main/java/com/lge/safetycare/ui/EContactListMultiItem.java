/*
 * Multi-select row view showing a contact's name, or the no_name string, plus the number and a
 * check box whose state comes from the adapter's checked set. Unlike the single-select row, the
 * name and number always stay in their own views.
 */
package com.lge.safetycare.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.safetycare.R;
import com.lge.safetycare.utils.CommonUtils;

public class EContactListMultiItem extends LinearLayout {
	private Context mContext;
	private EContactListItemData mItemData;
	private CheckBox mCheckBox;
	private TextView mName;
	private TextView mNumber;
		
    public EContactListMultiItem(Context context) {
		super(context);
	}

	
    public EContactListMultiItem(Context context, AttributeSet attrs) {
    	super(context,attrs);
    	mContext = context;
    	Log.v("EContactListMultiItem","onFinishInflate");
    }
    
    @Override
    protected void onFinishInflate() {
    
    	super.onFinishInflate();
    	mCheckBox = (CheckBox)findViewById(R.id.selection_checkbox);
    	mName = (TextView)findViewById(R.id.selection_name);
    	mNumber = (TextView)findViewById(R.id.selection_number);
    	
    	Log.v("EContactListMultiItem","mCheckBox="+mCheckBox.toString() +"mName"+mName.toString());
    }

    public void bind(final EContactListItemData itemData, boolean isChecked) {
    	mItemData = itemData;
    	if( (mCheckBox)!=null && (mName)!=null && (mNumber)!=null)
    	{
    		String originNumber = mItemData.mContent;
    		String name = CommonUtils.getName(mContext, originNumber);
    		String number = CommonUtils.getFormatNumber(originNumber); 
    	  	if (null == name)
    		{
    			String no_name = mContext.getResources().getString(R.string.no_name);
    			mName.setText(no_name);
    		}
    		else
    		{
    			mName.setText(name);
    		}

    		// Uses the raw number when formatting gives empty text but the raw number has content;
    		// otherwise shows the formatted text.
    		if (TextUtils.isEmpty(number) && !TextUtils.isEmpty(originNumber) ) 	
	    	{
    			mNumber.setText(originNumber);
	    	}
    		else
    		{
    			mNumber.setText(number);
    		}

	    	// Set on every bind because a recycled view would otherwise keep the previous row's
	    	// check state.
	    	mCheckBox.setChecked(isChecked);
	    	
    	}
    }
    
    /**
     * Row _ID from the last bind, matching the adapter's checked-set keys; calling it before any
     * bind throws NullPointerException.
     */
    public long getRowID() {
    	return mItemData.mRowID;
    }
}
