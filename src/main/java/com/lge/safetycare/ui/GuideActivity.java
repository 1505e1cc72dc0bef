/*
 * Shows a swipeable introduction to the app's services. It works as a first-run guide that leads
 * into the EULA, or as a help screen once the EULA preference is set. onCreate reads the
 * acceptance flag from PrefConfig and either jumps straight to the grid settings screen or builds
 * the layout through initViews. GuidePagerAdapter attaches itself to the ViewPager, builds each
 * page from its RESOURCES table and keeps a row of dot indicators in step with scrolling. The page
 * count, and with it the number of dots, depends on whether the build-time operator code is VDF.
 */
package com.lge.safetycare.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.safetycare.CarrierConfig;
import com.lge.safetycare.PrefConfig;
import com.lge.safetycare.R;

public class GuideActivity extends Activity {
    private ViewPager mViewPager;

    private GuidePagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised first because every branch below reads the EULA flag through PrefConfig.
        PrefConfig.init(this);

        final int type;
        // A launcher start (ACTION_MAIN) after the EULA has been accepted skips the guide
        // entirely, and the return keeps initViews from building a layout for an activity that is
        // already finishing.
        if (getIntent().getAction().equals(Intent.ACTION_MAIN)
                && PrefConfig.getBoolean("pref_eula_accept")) {
            startActivity(new Intent("com.lge.safetycare.action.GRIDSETTINGS"));
            finish();
            return;
        } else {
            // Other launches take the "type" extra only once the EULA is accepted; before
            // acceptance the value is always 0.
            if (PrefConfig.getBoolean("pref_eula_accept")) {
                type = getIntent().getIntExtra("type", 0);
            } else {
                type = 0;
            }
        }
        // The first argument selects the mode: 0 while the EULA is unaccepted (first-run guide)
        // and 1 afterwards (help).
        initViews(PrefConfig.getBoolean("pref_eula_accept") ? 1 : 0, type, getResources()
                .getConfiguration());
    }

    private void initViews(int type, int tabIndex, Configuration config) {
        setContentView(R.layout.guide);
        final LinearLayout indicator =
                (LinearLayout) findViewById(R.id.guideIndicatorArea);
        mViewPager = (ViewPager) findViewById(R.id.guideViewPager);
        // The adapter constructor wires itself to the pager and fills the indicator row, so
        // nothing else needs to be set on mViewPager here.
        mAdapter = new GuidePagerAdapter(this, mViewPager, indicator);
        // First-run mode: Done leads on to the EULA screen and finishes this activity, so Back
        // does not return to the guide.
        if (type == 0) {
            setTitle(R.string.guide);
            findViewById(R.id.guideBtnDone)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent("com.lge.safetycare.action.EULA"));
                            finish();
                        }
                    });
        } else {
            // Help mode has no next step, so the Done button is removed from the layout.
            setTitle(R.string.pref_help);
            findViewById(R.id.guideBtnDone).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Rows of RESOURCES map to pages by index. Row 0 is the summary page, rows 1 to 3 are service
     * pages, and the all-zero last row stands for the VDF-only final page, which uses its own
     * layout.
     */
    private static class GuidePagerAdapter extends PagerAdapter implements
            ViewPager.OnPageChangeListener {
        // resId, title, description, service type
        protected final int[][] RESOURCES = {
                { 0, 0, 0, 0 },
                { R.drawable.safetycare_ic_emergency,
                        R.string.emergency_notice, R.string.description01, PrefConfig.SERVICE_TYPE.EMERGENCY_CALL.ordinal() },
                { R.drawable.safetycare_ic_non_usage, R.string.pref_title2,
                        R.string.description22, PrefConfig.SERVICE_TYPE.NON_USAGE.ordinal() },
                { R.drawable.safetycare_ic_my_location, R.string.pref_title4,
                        R.string.description44, PrefConfig.SERVICE_TYPE.MY_LOCATION.ordinal() },
                { 0, 0, 0, 0 } };

        private final Context mContext;

        private final ViewPager mViewPager;

        private final LinearLayout mIndicator;

        /**
         * Registers itself as adapter and page listener before mIndicator is assigned, which works
         * because setIndicator tolerates a null mIndicator. initIndicator runs last, once the
         * field is set, and adds one dot per page before highlighting page 0.
         */
        public GuidePagerAdapter(Context context, ViewPager pager,
                LinearLayout indicator) {
            mContext = context;
            mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
            mViewPager.setCurrentItem(0);
            mIndicator = indicator;
            initIndicator();
        }

        // The last page is shown only on VDF builds.
        @Override
        public int getCount() {
            // Example: RESOURCES has 5 rows, so VDF builds show 5 pages (0 to 4) and other builds
            // show 4 (0 to 3), dropping the last row.
            return CarrierConfig.isVDF(CarrierConfig.getBuildtimeOperatorCode()) 
                    ? RESOURCES.length : RESOURCES.length - 1;
        }

        /**
         * Always 4, the index of the VDF-only page, whatever the build.
         */
        public int getLastIndex() {
            return RESOURCES.length - 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater li = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = null;

            String msg = null;

            // Page 0 summarises the service pages. The loop walks rows 1 to resCount-1 and skips
            // zero title ids, so on VDF row 4 adds no bullet and the summary lists the same three
            // services either way.
            int resCount = getCount();
            if (position == 0) {
                v = li.inflate(R.layout.guide_page0, null);
                final StringBuilder titles = new StringBuilder();
                for (int i = 1; i < resCount; i++) {
                    if (RESOURCES[i][1] != 0) {
                        titles.append(mContext.getString(R.string.bullet) + " ").append(mContext.getString(RESOURCES[i][1])).append("\n");
                    }
                }
                ((TextView)v.findViewById(R.id.guide_page0_subtitle)).setText(titles);
                // VDF builds show the location collection notice
                if (!CarrierConfig.isVDF(CarrierConfig.getBuildtimeOperatorCode())) {
                    // Non-VDF builds hide the location-collection notice, while VDF builds show it
                    // with the description text.
                    v.findViewById(R.id.guide_page0_collect_location).setVisibility(View.GONE);
                } else {
                    v.findViewById(R.id.guide_page0_collect_location).setVisibility(View.VISIBLE);
                    StringBuilder sbCollectLocationInfo = new StringBuilder();
                    sbCollectLocationInfo.append(mContext.getString(R.string.description_collect_location)).append("\n");
                    ((TextView)v.findViewById(R.id.guide_page0_collect_location)).setText(sbCollectLocationInfo);
                }
                // Each page view is added to the pager directly and returned as the page key,
                // which isViewFromObject compares by identity.
                mViewPager.addView(v, 0);
            } else if (position > 0 && position < resCount) {
                // VDF builds use a separate layout for the last page
                if (CarrierConfig.isVDF(CarrierConfig.getBuildtimeOperatorCode()) && position == getLastIndex()) {
                    // VDF's final page (position 4) is a separate layout that takes no data from
                    // RESOURCES.
                    v = li.inflate(R.layout.guide_page2, null);
                } else {
                    v = li.inflate(R.layout.guide_page1, null);
                    String[] msgTitles = mContext.getResources()
                            .getStringArray(R.array.msg_titles2);
                    // The sample title is picked from msg_titles2 by the row's service-type
                    // ordinal. It is followed by a sample location line and an accuracy text
                    // formatted with "110m".
                    msg = msgTitles[RESOURCES[position][3]] + "\n"
                            + mContext.getString(R.string.sample_msg_location) + mContext.getString(R.string.accurate_to, "110m");
                    ((ImageView) v.findViewById(R.id.guide_image))
                            .setImageResource(RESOURCES[position][0]);
                    ((TextView) v.findViewById(R.id.guide_title)).setText(RESOURCES[position][1]);
                    ((TextView) v.findViewById(R.id.guide_description)).setText(RESOURCES[position][2]);
                    ((TextView) v.findViewById(R.id.guide_sample_msg_title)).setText(msg);
                    // Only the sample title line is used on these pages; the app title and body of
                    // the sample message are hidden.
                    v.findViewById(R.id.guide_sample_msg_app_title).setVisibility(View.GONE);
                    v.findViewById(R.id.guide_sample_msg_body).setVisibility(View.GONE);
                }
                mViewPager.addView(v, 0);
            }

            // Positions outside 0 to getCount()-1 inflate nothing and return null.
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                Object object) {
            // Removes the same view that instantiateItem returned for this position.
            mViewPager.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
            // ViewPager passes the index of the leftmost visible page, so the highlight follows
            // whichever page occupies the left edge during a drag.
            setIndicator(position);
        }

        @Override
        public void onPageSelected(int position) {

        }

        private void initIndicator() {
            if (mIndicator != null) {
                int resCount = getCount();
                // One indicator per page, so the dot count matches getCount: 5 on VDF builds and 4
                // otherwise.
                for (int i = 0; i < resCount; i++) {
                    View indicator = View.inflate(mContext,
                            R.layout.guide_page_indicator, null);
                    mIndicator.addView(indicator);
                }
            }

            setIndicator(0);
        }

        private void setIndicator(int position) {
            if (mIndicator != null) {
                for (int i = 0; i < mIndicator.getChildCount(); i++) {
                    // Each indicator inflated from guide_page_indicator is cast to a LinearLayout
                    // whose first child is the dot ImageView; a different root type would throw
                    // ClassCastException.
                    ImageView iv = (ImageView) ((LinearLayout) mIndicator
                            .getChildAt(i)).getChildAt(0);
                    if (iv != null) {
                        // Only the dot at position gets the on drawable, and every other dot is
                        // reset to off so a previous highlight does not linger.
                        if (i == position) {
                            iv.setImageResource(R.drawable.safetycare_page_ic_on);
                        } else {
                            iv.setImageResource(R.drawable.safetycare_page_ic_off);
                        }
                    }
                }
            }
        }
    }
}
