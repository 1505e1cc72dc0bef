package com.lge.safetycare.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.safetycare.R;

/**
 * <b>Multi Select Title View</b>.
 * 
 */
public class MultiSelTitle extends LinearLayout {

    /**
     * MultiSelectTitle Check box
     */
    private CheckBox mCheck;

    /**
     * MultiSelectTitle Selected Count
     */
    private TextView mSelCount;

    /**
     * Constructor
     * 
     * @param context
     *            context
     */
    public MultiSelTitle(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     * 
     * @param context
     *            context
     * @param attrs
     *            attrs
     */
    public MultiSelTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     * 
     * @param context
     *            context
     * @param attrs
     *            attrs
     * @param defStyle
     *            defStyle
     */
    public MultiSelTitle(Context context, AttributeSet attrs, int defStyle) {
        // mContext below is View's field, set by this super call, so the call must come first.
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated into this layout, so the checkbox and the count become its children.
        inflater.inflate(R.layout.multisel_title, this);
        mCheck = (CheckBox) findViewById(R.id.multi_checkbox);
        mSelCount = (TextView) findViewById(R.id.multi_selcount);

        Log.v("MultiSelTitle", "MultiSelTitle");
        // Starts the count text at zero.
        setSelectedCount(0);
    }

    /**
     * set selected count
     * 
     * @param count
     *            count
     */
    public void setSelectedCount(int count) {
        // The null checks cover a layout without these ids. In that case the setters do nothing
        // and isChecked reports false.
        if (mSelCount != null) {
            mSelCount.setText(mContext.getString(R.string.selected, count));
        }
    }

    /**
     * MultiSelTitle Check box On Click
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Clicks go to the checkbox only. This layout never gets the listener, so taps outside the
        // checkbox do not reach it.
        if (mCheck != null) {
            mCheck.setOnClickListener(l);
        }
    }

    /**
     * MultiSelTitle Check box Checked
     * 
     * @param checked
     *            checked
     */
    public void setChecked(boolean checked) {
        if (mCheck != null) {
            mCheck.setChecked(checked);
        }
    }

    /**
     * MultiSelTitle Check box Checked
     */
    public boolean isChecked() {
        return (mCheck != null) ? mCheck.isChecked() : false;
    }

    /**
     * set title for check box view
     * 
     * @param resId
     *            String ResourceId
     */
    public void setTitle(int resId) {
        if (mCheck != null) {
            mCheck.setText(resId);
        }
    }
}
