/*
 * Shows contact rows from a cursor in either a single-select or a multi-select layout, and tracks
 * checked rows by their _ID. newView picks the layout from the multi-select flag. bindView wraps
 * the current row in an EContactListItemData and hands it to the item view, adding its checked
 * state for multi-select rows. Select-all and release-all walk the whole cursor and then call
 * notifyDataSetChanged, which scrolls the list to the top and informs the listener. Content
 * changes reach the listener only when auto-requery is off.
 */
package com.lge.safetycare.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.lge.safetycare.R;

import java.util.LinkedHashSet;

public class EContactListAdapter extends CursorAdapter {
	public interface OnDataSetChangedListener{
		public void onDataSetChanged(EContactListAdapter adapter);
		public void onContentChanged(EContactListAdapter adapter);
	}
	
	final private ListView mLV;
	protected LayoutInflater mInflater;
	/**
	 * Keyed by row _ID rather than list position, so a check stays with its contact; the set keeps
	 * selection order and ignores duplicate adds.
	 */
	private LinkedHashSet<Long> mItemCheckedSet;
	private boolean mMultiMode = false;
	private OnDataSetChangedListener mOnDataSetChangedListener;
	public EContactListAdapter(Context context, Cursor c, ListView l,boolean multiMode) {
		super(context, c, false);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLV = l;
		mMultiMode = multiMode;
		mItemCheckedSet =  new LinkedHashSet<Long>();
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final EContactListItemData idata = new EContactListItemData(cursor);
		if(view instanceof EContactListItem) {
			EContactListItem itemview = (EContactListItem)view;			
			itemview.bind(idata);
			
		} else if(view instanceof EContactListMultiItem) {
			EContactListMultiItem itemview = (EContactListMultiItem)view;
			itemview.bind(idata, isChecked(idata.mRowID));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		if(mMultiMode)
			return mInflater.inflate(R.layout.econtact_list_multi_item, parent, false);
		else
			return mInflater.inflate(R.layout.econtact_list_item, parent, false);
	}

	/**
	 * Returns the live set, not a copy, so callers that change it change the adapter's selection.
	 */
	public LinkedHashSet<Long> getCheckedItem() {
		return mItemCheckedSet;
	}
	
	public int getCheckedItemCount() {
		return mItemCheckedSet.size();
	}
	
	public boolean isChecked(long rowID) {
		return mItemCheckedSet.contains(rowID);
	}
	
	public void setCheckedItem(long rowID, boolean isChecked) {
		if(isChecked)
			mItemCheckedSet.add(rowID);
		else
			mItemCheckedSet.remove(rowID);
	}
	
	public void selectAllItem() {
		Cursor c = getCursor();
		if (c != null) {
			
			// Walks every row; the isLast break and the moveToNext result both stop the loop after
			// the final row, leaving the cursor positioned there.
			c.moveToFirst();
			do {
				long l = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
				setCheckedItem(l, true);
				if ((getCursor().isLast()))break;
			} while (getCursor().moveToNext()); 
			// Refreshes the check boxes and, through the override below, resets the list to the
			// first row.
			notifyDataSetChanged();
		}
	}
	
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Log.v("EContactListAdapter", "get View");
        return super.getView(position, convertView, parent);
    }
	
	
	public void releaseAllItem() {
		Cursor c = getCursor();
		if(c != null){
			c.moveToFirst();
			do {
				long l = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
				setCheckedItem(l, false);
				if ((getCursor().isLast()))break;
			} while (getCursor().moveToNext()); 
			notifyDataSetChanged();
		}
	}
	
	public void setOnDataSetChangedListener(OnDataSetChangedListener l) {
		mOnDataSetChangedListener = l;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
		// Every data change jumps the list back to its first row.
		if(mLV != null)
			mLV.setSelection(0);
		if(mOnDataSetChangedListener != null)
			mOnDataSetChangedListener.onDataSetChanged(this);
	}
	
	@Override
	protected void onContentChanged() {
		super.onContentChanged();
		
		if (mAutoRequery) {
			super.onContentChanged();
		} else {
			// Only an open cursor reports, so changes that arrive after the cursor is closed do
			// not reach the listener.
			if (mCursor != null && !mCursor.isClosed() && mOnDataSetChangedListener != null) {
				this.mOnDataSetChangedListener.onContentChanged(this);
			}
		}
		
	}
}
