/*
 * Shows the app's services as a two-column grid of icon tiles and opens the screen for the tapped
 * tile. The tile list is built from RESOURCES, and the disaster tile is left out when disaster
 * support is off. Each tile keeps its RESOURCES index as its service type. The grid has no adapter
 * until the window first gets focus. At that point the title-bar height is measured and
 * setGridView sizes the tiles to fill the screen, and a configuration change rebuilds the list and
 * sizes the tiles again.
 */
package com.lge.safetycare.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.safetycare.CarrierConfig;
import com.lge.safetycare.PrefConfig;
import com.lge.safetycare.R;

import java.util.ArrayList;

public class GridSettingsActivity extends Activity implements AdapterView.OnItemClickListener {

	private final String TAG = "GridSettingsActivity";

	/**
	 * Each row is an icon and then a title. The row index becomes the tile's type, and
	 * initializeGridItem compares that index with DISASTER_MESSAGE's ordinal.
	 */
	protected final int RESOURCES[][] = { 
			{ R.drawable.safetycare_btn_emergency, R.string.emergency_notice },
			{ R.drawable.safetycare_btn_non_usage, R.string.pref_title2 },
			{ R.drawable.safetycare_btn_disaster, R.string.pref_title3 },
			{ R.drawable.safetycare_btn_my_location, R.string.pref_title4 },
			{ R.drawable.safetycare_btn_help, R.string.pref_help }
	};


	private GridView mGridView;
	private ArrayList<GridItem> mGridItems;
	/**
	 * Height above the content view. It is measured once on first focus and stays zero until then.
	 */
	private int mTitleBarH;
	private int mStatusBarH;
	/**
	 * True until the first window-focus callback has measured the title bar and built the grid.
	 */
	private boolean mInitial = true;

	private class GridItem {
		/**
		 * Index into RESOURCES, which can differ from the tile's position in the grid.
		 */
		private int type;
		private String title;
		private Drawable icon;

		public GridItem(int type, String title, Drawable icon) {
			this.type = type;
			this.title = title;
			this.icon = icon;
		}

		public void setView(View v) {
			ImageView iv = (ImageView) v.findViewById(R.id.setting_item_icon);
			TextView tv = (TextView) v.findViewById(R.id.setting_item_text);

			if(iv != null) {
				iv.setVisibility(View.VISIBLE);
				iv.setImageDrawable(icon);
			}

			if(tv != null) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(title);
			}
		}

		public int getType() {
			return type;
		}
	}

	private class ItemAdapter extends BaseAdapter {
		private int width = 0;
		private int height = 0;
		private Context mContext;

		public ItemAdapter(Context c, int w, int h) {
			mContext = c;
			width = w;
			height = h;
		}

		public int getCount() {
			return mGridItems.size();
		}

		/**
		 * The adapter returns no item and no id. Click handling reads mGridItems by position
		 * instead, and each view also carries its GridItem as a tag.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// inflate a sized grid item view for each entry
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// Only newly inflated views get the computed size, and a recycled view keeps the size
			// it was created with.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.grid_setting_item, null);

				LinearLayout ll = (LinearLayout) v.findViewById(R.id.grid_item);
				ll.setLayoutParams(new AbsListView.LayoutParams(this.width, this.height));
			} else {
				v = convertView;
			}
			mGridItems.get(position).setView(v);
			v.setTag(mGridItems.get(position));
			return v;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// add resources to gridview
		initializeGridItem();

		setContentView(R.layout.grid_settings);
		mGridView = (GridView) findViewById(R.id.settings_gridview);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// The list is rebuilt and a new adapter is set on every change, using the title-bar height
		// measured at first focus.
		initializeGridItem();
		setGridView(mGridView, mGridItems, newConfig);

		super.onConfigurationChanged(newConfig);
	}

	private void setGridView(GridView gv, ArrayList<GridItem> items,
			Configuration config) {
		final float layoutHorizontalMargin = 3.99F;
		final float layoutVerticalMargin = 2.66F;
		final float itemLeftRightMargin = 3.99F;
		float x_dpi = 1.0f; 

		boolean isLandScape = false;
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandScape = true;
		} else {
			isLandScape = false;
		}

		// Two columns in either orientation, and rows round up: for example, 5 tiles give 3 rows
		// and 4 tiles give 2.
		int cols = isLandScape ? 2 : 2;
		int rows = 0;

		if (items.size() % cols > 0) {
			rows = items.size() / cols + 1;
		} else {
			rows = items.size() / cols;
		}

		// Fallback size and a density of 1, used when the display metrics can't be read.
		int w = 320;
		int h = 480;

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if( wm != null )
        {
			Display dis = wm.getDefaultDisplay();
			if( dis != null )
			{
		        DisplayMetrics dm = new DisplayMetrics();
		        dis.getMetrics(dm);
		        if( dm != null )
		        {
		        	w = dm.widthPixels;
		        	h = dm.heightPixels;
		        	x_dpi = dm.density;
		        }
			}
        }

		float w_spacing =  (layoutHorizontalMargin * x_dpi) * cols;
		float h_spacing =  (itemLeftRightMargin * x_dpi) * rows;
		// The width removes the per-column margins and four fixed side gaps, then splits the rest
		// between the columns. For example, 1080 px wide at density 3 gives (1080 − 23.94 − 31.92)
		// / 2 ≈ 512 px per tile.
		float item_w = (w - w_spacing - ( (layoutVerticalMargin * x_dpi)*4 ) ) / cols;		
		// The height subtracts the title bar and the per-row spacing. It also removes (rows + 2)
		// small margins in portrait, or one density unit in landscape, then splits the rest among
		// the rows.
		float item_h = (h - mTitleBarH- h_spacing - ( isLandScape?(1.0f*x_dpi):((rows+2)*layoutVerticalMargin * x_dpi) ) ) / rows;

		if (isLandScape) {
			// This runs after item_h is computed, so in landscape only the gap between rows
			// shrinks, by one density unit per row.
			h_spacing -= (1 * rows * x_dpi);
		}

		gv.setAdapter(new ItemAdapter(GridSettingsActivity.this, (int)item_w, (int)item_h));
		gv.setNumColumns(cols);
		gv.setColumnWidth((int)item_w);
		gv.setVerticalSpacing((int)h_spacing);
		// STRETCH_SPACING puts spare width into the gaps between columns instead of widening the
		// tiles.
		gv.setStretchMode(GridView.STRETCH_SPACING);
		gv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The last tile is Help, because Help ends RESOURCES and is never filtered out. Every
		// other tile opens the settings list with its type as econtact_type; with disaster
		// unsupported, position 2 carries type 3.
		if( position < mGridItems.size()-1) {
			Intent settingIntent = new Intent(GridSettingsActivity.this, SettingsListActivity.class);
			settingIntent.putExtra("econtact_type", mGridItems.get(position).getType());
			startActivity(settingIntent);
		} else {
			startActivity(new Intent("com.lge.safetycare.action.HELP_VIEW"));
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (mInitial) {
			// The layout is measured here because view positions are known only once the window is
			// shown. mInitial limits this to the first call.
			Rect rect = new Rect();
			Window window = getWindow();
			if (window != null) {
				View view = window.getDecorView();
				if (view != null) {
					view.getWindowVisibleDisplayFrame(rect);
					mStatusBarH = rect.top;
				}
				// The content view's top is taken as the title-bar height and made 15% larger in
				// landscape. The compound assignment truncates the product to an int.
				mTitleBarH = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
				if(isLandscapeMode() == true) {
					mTitleBarH *= 1.15;
				}
			}

			setGridView(mGridView, mGridItems, getResources().getConfiguration());
			mInitial = false;
		}
		super.onWindowFocusChanged(hasFocus);
	}	

	private void initializeGridItem() {
		if (mGridItems == null) {
			mGridItems = new ArrayList<GridItem>();
		}
		mGridItems.clear();

		for (int i = 0; i < RESOURCES.length; ++i) {
			// Every tile is added when disaster messages are supported. Otherwise only the tile at
			// DISASTER_MESSAGE's ordinal is skipped, so the types at positions 0 to 3 become 0, 1,
			// 3 and 4.
			if( CarrierConfig.isDisasterSupported(this) == true || 
					( CarrierConfig.isDisasterSupported(this) == false && i!=PrefConfig.SERVICE_TYPE.DISASTER_MESSAGE.ordinal() ) )
				mGridItems.add(new GridItem(i, getString(RESOURCES[i][1]), getResources().getDrawable(RESOURCES[i][0])));
		}		
	}

	private boolean isLandscapeMode() {
		final Configuration configuration = getResources().getConfiguration();
		return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
