/*
 * Reads one cursor row's _ID and "number" columns into package-visible fields for the row views,
 * throwing IllegalArgumentException if either column is missing. Both values are logged only when
 * the privacy log flag is on.
 */
package com.lge.safetycare.ui;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.lge.safetycare.LogConfig;

public class EContactListItemData{
	long mRowID;
	String mContent ;
	public EContactListItemData(Cursor cursor) {
		mRowID = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
		mContent = cursor.getString(cursor.getColumnIndexOrThrow("number"));
		 if(LogConfig.getPrivacy())	
			 Log.v("EContactListItemData","EContactListItemData : _id->"+mRowID+" number->"+mContent);
	}
}
