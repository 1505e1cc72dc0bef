/*
 * Builds the list of five duration choices from PrefConfig's default duration strings, tagging
 * each item with its index 0 to 4 as its command value and 0 as its drawable resource id.
 */
package com.lge.safetycare.ui;

import android.content.Context;

import com.lge.safetycare.PrefConfig;

import java.util.ArrayList;
import java.util.List;

public class DurationAdapter extends IconListAdapter {
	public static class AttachmentListItem extends IconListItem {
		private int mCommand;

		public AttachmentListItem(String title, int drawableResourceId,
				int command) {
			super(title, drawableResourceId);
			mCommand = command;
		}
	}

	public DurationAdapter(Context context) {
		super(context, getData(context), 1);
	}

	protected static List<IconListItem> getData(Context context) {
		// Indexes 0 through 4 of the defaults, so at least five strings are needed or an
		// ArrayIndexOutOfBoundsException is thrown.
		List<IconListItem> data = new ArrayList<IconListItem>(5);
		String[] durations = PrefConfig.getStrDefaultDurations();
		
		addItem(data, durations[0], 0, 0);
		addItem(data, durations[1], 0, 1);
		addItem(data, durations[2], 0, 2);
		addItem(data, durations[3], 0, 3);
		addItem(data, durations[4], 0, 4);
		return data;
	}

	protected static void addItem(List<IconListItem> data, String title,
			int drawableResourceId, int command) {

		data.add(new AttachmentListItem(title, drawableResourceId, command));
	}
}
