/*
 * Single-select row view showing a contact's name and number, with the name and formatted number
 * looked up from the stored raw number through CommonUtils. The child text views are found in
 * onFinishInflate, so bind changes nothing unless the layout supplied both ids.
 */
package com.lge.safetycare.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.safetycare.R;
import com.lge.safetycare.utils.CommonUtils;

public class EContactListItem extends LinearLayout{
	
	/**
	 * Set only by the two-argument constructor used during layout inflation; the one-argument
	 * constructor leaves it null.
	 */
	private Context mContext;
	private TextView mName;
	private TextView mNumber;
    public EContactListItem(Context context) {
		super(context);
	}

	private EContactListItemData mItemData;
    public EContactListItem(Context context, AttributeSet attrs) {
    	super(context,attrs);
    	mContext = context;
    	Log.v("EContactListItem","onFinishInflate");
 
    }
    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
    	mName = (TextView) findViewById(R.id.item_name);
    	mNumber = (TextView) findViewById(R.id.item_number);    	
    }
    
    public void bind(final EContactListItemData itemData) {
    	mItemData = itemData;
    	if( (mName)!=null && (mNumber)!=null)
    	{
    		String originNumber = mItemData.mContent;
    		String name = CommonUtils.getName(mContext, originNumber);
    		String number = CommonUtils.getFormatNumber(originNumber); 
    		// Without a contact name, the number takes the primary text view
    		TextView who, what;
    		if (null != name)
    		{
    			who = mName;
    			what = mNumber;
    		} else {
    			who = mNumber;
    			what = mName;
    		}
    		// The primary view gets the name, or the no_name string when there is none; so with no
    		// contact the number view shows no_name and the name view shows the number.
    		if (null == name)
    		{
    			String no_name = mContext.getResources().getString(R.string.no_name);
    			who.setText(no_name);
    		}
    		else
    		{
    			who.setText(name);
    		}

    		// Falls back to the raw number only when the formatted text is empty and the raw
    		// number is not; otherwise the formatted text is shown, even if empty.
    		if (TextUtils.isEmpty(number) && !TextUtils.isEmpty(originNumber) ) 	
	    	{
    			what.setText(originNumber);
	    	}
    		else
    		{
    			what.setText(number);
    		}
    	}
    }
       
}
