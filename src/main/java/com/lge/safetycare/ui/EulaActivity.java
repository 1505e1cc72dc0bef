/*
 * Shows the end-user licence agreement chosen for the device's country and display language, and
 * the user must accept it to go on. Accept stores pref_eula_accept and opens the grid settings
 * screen, while Decline finishes and ends the whole process. The text comes from a string array
 * resource whose name getEulaStrings builds. A companion array with the _table suffix is shown as
 * two-column rows.
 */
package com.lge.safetycare.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.safetycare.CarrierConfig;
import com.lge.safetycare.PrefConfig;
import com.lge.safetycare.R;
import com.lge.safetycare.SafetyCareApp;
import com.lge.safetycare.utils.MultiSimUtils;

import java.util.Locale;

public class EulaActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.eula);
        setTitle(R.string.eula);

        setEula((LinearLayout) findViewById(R.id.eula_view));
        Button acc = (Button) this.findViewById(R.id.right_button);
        Button dec = (Button) this.findViewById(R.id.left_button);

        acc.setText(R.string.accept);
        acc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrefConfig.setBoolean("pref_eula_accept", true);
                finish();
                // finish() only marks the activity to close, so starting the next activity after
                // it still works.
                startActivity(new Intent("com.lge.safetycare.action.GRIDSETTINGS"));
            }
        });

        dec.setText(R.string.decline);
        dec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    private void setEula(LinearLayout eulaLayout) {
        String eulaArid = getEulaStrings();
        // getIdentifier takes the full package:type/name form when type and package are null. It
        // returns 0 when no such resource exists, and then no text is added to the layout.
        int eulaRid = getResources().getIdentifier(eulaArid, null, null);
        int tableRid = getResources().getIdentifier(eulaArid + "_table", null, null);

        if (eulaRid != 0) {
            String[] eulaText = getResources().getStringArray(eulaRid);
            String[] tableText = getResources().getStringArray(tableRid);

            // Element 0 is the title, and every later element becomes its own body paragraph.
            // Fewer than three elements show nothing.
            if (eulaText.length >= 3) {
                ((TextView) this.findViewById(R.id.eula_title)).setText(eulaText[0] + "\n");

                View v;
                for(int i=1; i<eulaText.length; i++) {
                    v = View.inflate(this, R.layout.eula_body_item, null);	            	
                    TextView bodyTv = (TextView)v.findViewById(R.id.eula_body);
                    bodyTv.setText(eulaText[i] + "\n");
                    eulaLayout.addView(v);
                    // Table rows go right after the first body paragraph and are read as key/value
                    // pairs, so an odd length skips the table. For example, six entries give three
                    // rows from k = 0, 2 and 4. When disaster messages are unsupported, the k = 2
                    // pair is skipped and two rows remain.
                    if(i==1 && tableText.length > 0 && tableText != null && tableText.length % 2 == 0) {
                        for(int k=0; k<tableText.length; k+=2) {
                            if(k==2 && CarrierConfig.isDisasterSupported(this) == false) {
                                continue;
                            }
                            v = View.inflate(this, R.layout.eula_table_item, null);	                    	
                            TextView key = (TextView)v.findViewById(R.id.table_col1);
                            key.setText(tableText[k]);
                            TextView value = (TextView)v.findViewById(R.id.table_col2);
                            value.setText(tableText[k+1]);                    	
                            eulaLayout.addView(v);
                        }
                    }
                }
            }
        }
    }

    private String getEulaStrings() {
        // Builds for Korean operators always use the build-time country below. They choose between
        // the local and English text without needing a SIM.
        boolean isKoreaOperators = CarrierConfig.isKoreaOperators(CarrierConfig.getBuildtimeOperatorCode());

        // Only these countries can get a country-specific array name. The English-language entries
        // (GB, AU) map to one name per country, and the others to a local name or an _en variant.
        final Locale[] EULA_NAME = {
                Locale.KOREA, // ko_KR
                Locale.CHINA, // zh_CN
                Locale.GERMANY, // de_DE
                Locale.UK, // en_GB
                new Locale("en", "AU"), // en_AU
                new Locale("ru", "RU") // ru_RU
        };

        String currentCountry = SafetyCareApp.getApplication().getCurrentCountryIso();
        String displayLanguage = getResources().getConfiguration().locale.getLanguage();

        final boolean hasIccCard;
        if (MultiSimUtils.isMultiSimEnabled()) {
            hasIccCard = MultiSimUtils.hasIccCards();
        } else {
            hasIccCard = TelephonyManager.getDefault().hasIccCard();
        }

        // The current country is replaced by the build-time one when it is empty, when no SIM is
        // present, or on Korean operators.
        if (TextUtils.isEmpty(currentCountry)
                || !hasIccCard
                || isKoreaOperators) {
            currentCountry = CarrierConfig.getBuildtimeCountryCode();
        }

        if (!TextUtils.isEmpty(currentCountry) && !TextUtils.isEmpty(displayLanguage)) {
            for (Locale elem : EULA_NAME) {
                String eulaCode = null;
                // Countries are compared as exact strings against Locale.getCountry(), for example
                // DE.
                if (currentCountry.equals(elem.getCountry())) {
                    if (Locale.ENGLISH.getLanguage().equals(elem.getLanguage())) {
                        eulaCode = "com.lge.safetycare:array/eula_" + currentCountry;
                    } else if (isKoreaOperators) {
                        if (displayLanguage.equals(Locale.ENGLISH.getLanguage())) {
                            eulaCode = "com.lge.safetycare:array/eula_" + currentCountry + "_en";
                        } else {
                            eulaCode = "com.lge.safetycare:array/eula_" + currentCountry;
                        }
                    } else if (hasIccCard && displayLanguage.equals(Locale.ENGLISH.getLanguage())) {
                        // Other non-English entries need a SIM, and the display language must be
                        // English or the entry's own language. For example, country DE with a SIM
                        // gives eula_DE_en for an English display and eula_DE for German. French
                        // matches neither, so the loop falls through to the generic name.
                        eulaCode = "com.lge.safetycare:array/eula_" + currentCountry + "_en";
                    } else if (hasIccCard && displayLanguage.equals(elem.getLanguage())) {
                        eulaCode = "com.lge.safetycare:array/eula_" + currentCountry;
                    }
                    if (eulaCode != null) {
                        return eulaCode;
                    }
                }
            }
        }

        // Generic array name, used when no country-specific name was chosen.
        return "com.lge.safetycare:array/eula";
    }
}
