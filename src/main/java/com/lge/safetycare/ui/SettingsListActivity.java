/*
 * Shows the settings screen for one safety service, chosen by the "econtact_type" extra. The
 * screen has an on/off switch, optional non-usage duration and battery rows, and a list of up to
 * ten emergency numbers stored at EContactConfig.getUri. An AsyncQueryHandler loads the numbers
 * into EContactListAdapter, and onQueryComplete records the count that drives the empty-list
 * footer and the add/delete buttons. Adding goes out to a contacts picker and comes back through
 * onActivityResult, which reads the stored numbers so bringContacts can insert only new valid ones
 * and report the outcome in a toast. That outcome is kept in static fields and spoken once by
 * dispatchPopulateAccessibilityEvent.
 */
package com.lge.safetycare.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.safetycare.EContactConfig;
import com.lge.safetycare.PrefConfig;
import com.lge.safetycare.R;
import com.lge.safetycare.utils.CommonUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SettingsListActivity extends Activity {
	
	/**
	 * Holds a pending announcement as an ACCESSIBLITY_TYPE ordinal, which
	 * dispatchPopulateAccessibilityEvent reads and then resets. The starting value -1 matches no
	 * entry, so the first event only resets it to TYPE_NONE. Because it is static, all instances
	 * share it.
	 */
	private static int mAccessibilityState = -1;
	/**
	 * Holds the text of the last import toast, which dispatchPopulateAccessibilityEvent repeats
	 * for the import-result states.
	 */
	private static String mToastMsg = "";
	
	private enum ACCESSIBLITY_TYPE {
		TYPE_NONE,
		TYPE_ENTER_CONTACT,
		TYPE_DELETE_CONTACT,
		TYPE_EDIT_DURATION,
		TYPE_SAVED,
		TYPE_ALREADY_ADDED,
		TYPE_EXISTING_NUMBER_EXCLUDED,
		TYPE_INVALID_NUMBER_EXCLUDED,
		TYPE_EXISTING_INVALID_NUMBER_EXCLUDED,
	};
	
	private static final String TAG = "SettingsListActivity";
	private View mBodyArea;
	private View mDividerArea;
	
	private ListView mListView;
	private View mNoContact;
	private View mSwitchArea;
	private Switch mSwitchBox;
	private View mDurationArea;
	private TextView mDurationSummary;
	private View mBatteryArea;
	private CheckBox mBatteryCheck;	
	/**
	 * Holds the service as a PrefConfig.SERVICE_TYPE ordinal. It selects the content URI, the
	 * preference key, the title row in initSetting and whether the non-usage rows appear.
	 */
	private int mEnterType = 0;
	
	private static final int DELETE = 1;
	
	private Button mLeftBtn;
	private Button mRightBtn;

	private EContactListAdapter mAdapter;

	private DurationAdapter mDurationAdapter;
	
	private QueryHandler mQueryHandler;
	private int mEContactCount = 0;
	/**
	 * Holds the _id of the row that showDeleteDialog removes. It is set by the context menu, or by
	 * the delete button when exactly one contact is stored.
	 */
	private long mDelItemID;
	
	/**
	 * Holds the numbers returned by the contacts picker, which bringContacts imports.
	 */
	private ArrayList<String> mRecipients; 
	/**
	 * Holds the numbers already stored plus those inserted during the current import, used by
	 * bringContacts for duplicate checks.
	 */
	private ArrayList<String> mDBNumberList;
	
	private static final int ADD_EMERGENCY_CONTACT_REQUEST_CODE = 10001;
	private static final int EDIT_EMERGENCY_CONTACT_REQUEST_CODE = 10003;
	private static final int INTERFACE_CONTACT = 0;
	
	// result flags collected while importing the picked numbers
	private static final int TYPE_SAVED = 0x001;
	/**
	 * Each outcome owns its own hex digit. TYPE_SAVED<<4 equals this flag and TYPE_SAVED<<8 equals
	 * the next, which is how bringContacts tests them.
	 */
	private static final int TYPE_EXISTING_MODIFIED = 0x010;
	private static final int TYPE_EXISTING_NOT_MODIFIED = 0x100;
	
	/**
	 * Accumulates the OR of the three result flags over one import.
	 */
	private int mErrType;
	private AlertDialog mLocationDlg;
	
	private EditDurationDialog mEditDlg;
	private NonUsageDurationDialog mCheckboxDlg;

	/**
	 * Working copies of "pref_duration_option" (an index into the default duration lists) and
	 * "pref_duration_value". They are reloaded from PrefConfig whenever the duration dialog opens.
	 */
	private int mDurationOption;
	private int mDuration;
	
	/**
	 * Message 1 shows the soft keyboard for the manual duration editor and message 2 hides it.
	 * Both do nothing unless that dialog and its editor exist. Posting through a handler lets
	 * showKeypad delay the request until the dialog window is up.
	 */
	private Handler mKeyboardHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);				
			if(msg.what == 1) {
				InputMethodManager im = ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)); 
				if(im!=null && mEditDlg!=null&&mEditDlg.getUsingKeypad()!=null)
				im.showSoftInput(mEditDlg.getUsingKeypad(), 0);
			} else if(msg.what == 2){
				InputMethodManager im = ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE));
				if(im!=null && mEditDlg!=null&&mEditDlg.getUsingKeypad()!=null)
				im.hideSoftInputFromWindow(mEditDlg.getUsingKeypad().getWindowToken(),0);
			} 
		};
	};

	public void onContentChanged() {
		super.onContentChanged();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent != null) {
			mEnterType = intent.getIntExtra("econtact_type", PrefConfig.SERVICE_TYPE.EMERGENCY_CALL.ordinal());
			Log.v(TAG,"onCreate : enter type->"+mEnterType);
		} 
		
		setContentView(R.layout.list_settings);
		mBodyArea = findViewById(R.id.bodyArea);
		mLeftBtn = (Button) findViewById(R.id.left_button);
		mRightBtn = (Button) findViewById(R.id.right_button);

		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSwitchArea = inflater.inflate(R.layout.list_settings_switch, null);
		mSwitchBox = (Switch) mSwitchArea.findViewById(R.id.switchBox);
		mDurationArea = inflater.inflate(R.layout.list_settings_duration, null);
		mDurationSummary = (TextView) mDurationArea.findViewById(R.id.durationSummary);
		mBatteryArea = inflater.inflate(R.layout.list_settings_battery, null);
		mBatteryCheck = (CheckBox) mBatteryArea.findViewById(R.id.batteryCheck);

		mDividerArea = inflater.inflate(R.layout.list_settings_divider, null);
		
		mQueryHandler = new QueryHandler(getContentResolver());
		mAdapter = new EContactListAdapter(this, null, mListView, false);
		// Content changes reported by the adapter come back through mDataChangeListener, which
		// restarts the query.
		mAdapter.setOnDataSetChangedListener(mDataChangeListener);

		mListView = (ListView) findViewById(R.id.contactList);
		// The switch row is the first header. addHeaderArea counts headers assuming it is already
		// there.
		mListView.addHeaderView(mSwitchArea);
		mListView.setAdapter(mAdapter);
		mListView.setVisibility(View.VISIBLE);
        mListView.setOnCreateContextMenuListener(mContextMenuListener);

        mListView.setHeaderDividersEnabled(false);
        mListView.setItemsCanFocus(true);
        
        // This "no contact" view is attached as a footer by UpdateEcontactView only while the
        // count is zero.
        mNoContact = inflater.inflate(R.layout.no_contact, null);
		
		// init runs after the list and header views exist, because initSetting and
		// UpdateEcontactView both modify them.
		init();
		mListView.requestFocus();
	}
	
    @Override
    protected void onNewIntent(Intent intent) {

    	if (intent!=null) {
			mEnterType = intent.getIntExtra("econtact_type", PrefConfig.SERVICE_TYPE.EMERGENCY_CALL.ordinal());
			Log.v(TAG,"onNewIntent : enter type->"+mEnterType);
		}
    	
        // Re-running init lets the same instance switch to another service. addHeaderArea then
        // rebuilds the header rows for the new type.
        init();
        super.onNewIntent(intent);
    }

    protected void onDestroy() {
        // Once mAdapter is null, onQueryComplete closes any cursor that arrives late instead of
        // handing it over.
        if(null != mAdapter) {
        	mAdapter.changeCursor(null);
        	mAdapter.setOnDataSetChangedListener(null);
        	mAdapter = null;
        }
        super.onDestroy();
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		
		hideKeypad();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	    if(mEditDlg != null && mEditDlg.isShowing()) {
	    	// Reopens the keyboard after 1000 ms if the manual duration editor is still on screen
	    	// after a resume.
	    	showKeypad(1000);
	    }
	}
	
    protected void onStart() {
        // Refreshes the list on every start, so numbers changed on other screens show up on
        // return.
        startQuery();
        super.onStart();
    }

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.e(TAG, "onActivityResult : resultCode :" +resultCode + " requestCode"+ requestCode);
		if(resultCode == RESULT_OK ) {
		
			switch(requestCode) {
			case ADD_EMERGENCY_CONTACT_REQUEST_CODE:
				// Takes the picker's list from the "com.android.contacts.extra.numberList" extra.
				// The break then falls through to the import below. If this is null, bringContacts
				// only logs an error.
				mRecipients = data.getExtras().getStringArrayList(
						"com.android.contacts.extra.numberList");
				if(mRecipients == null) {
					Log.v(TAG,"onActivityResult api null");
				} else {
					Log.v(TAG,"attach num : "+mRecipients.size());
				}
				break;
			case EDIT_EMERGENCY_CONTACT_REQUEST_CODE:
				// Results from the multi-delete screen return before the import code. They only
				// announce and toast "deleted" when that screen reports a deletion.
				boolean deleted = data.getBooleanExtra("deleted", false);
				if(deleted) {
					mAccessibilityState = ACCESSIBLITY_TYPE.TYPE_DELETE_CONTACT.ordinal();
					Toast.makeText(this, R.string.deleted, Toast.LENGTH_SHORT).show();
				}
				return;
			}
			
			String[] projection = new String[] { "number" };
			
			Cursor cursor;
			int count = 0;
			// Builds a fresh list of stored numbers for each import, so the duplicate check sees
			// the current table.
			mDBNumberList = new ArrayList<String>();
			String numStr;
			cursor = SqliteWrapper.query(
					SettingsListActivity.this,
					SettingsListActivity.this.getContentResolver(),
					EContactConfig.getUri(mEnterType), projection, null, null,
					null);

			if (cursor != null) {
				count = cursor.getCount();
				Log.v(TAG, "cursor count:"+count);
				if (count > 0) {
					cursor.moveToFirst();
					do {
						numStr = cursor.getString(cursor.getColumnIndex("number"));
						mDBNumberList.add(numStr);
						Log.v(TAG, "mDBNumberList add :"+numStr);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} else {
				Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
			}
					
			bringContacts();
			
		} else {
			Log.e(TAG, "onActivityResult : resultcod nok");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Accepts 3 to 29 characters made only of digits, '*', '#' and '+'. For example, "112" passes,
	 * "12" is too short, and "555-1234" fails because of the dash; bringContacts strips separators
	 * first. Null returns false.
	 */
	private boolean IsValidNumber(String number) {
		
		if(number != null && number.length() >= 3 && number.length() <= 29) {
			return Pattern.matches("[1234567890*#+]*",number);	
		}
    	return false;
	}

	/**
	 * Imports each picked entry unless it is an email address, invalid after stripping separators,
	 * or already stored. Every skipped or failed entry and every insert sets one bit in mErrType.
	 * That combined value then picks one toast text and accessibility state. Both mDBNumberList
	 * and mRecipients must be set by onActivityResult first.
	 */
	private void bringContacts() {

		ContentValues values;

		if (mDBNumberList != null && mRecipients != null) {
			String numStr;

			mErrType = 0;
			for (String attachNum : mRecipients) {
				
				boolean isExist = false;
				
				if (Telephony.Mms.isEmailAddress(attachNum)) {
					// Email addresses are counted under the same flag as invalid numbers.
					mErrType |= TYPE_EXISTING_MODIFIED;
					continue;
				}

				// Strips separators so "555-1234" is checked and stored as "5551234".
				numStr = PhoneNumberUtils.stripSeparators(attachNum);
				if (!IsValidNumber(numStr)) {
					mErrType |= TYPE_EXISTING_MODIFIED;
					continue;
				}

				for (String dbNum : mDBNumberList) {
					// Uses PhoneNumberUtils.compare, a loose match, so differently formatted forms
					// of one number count as the same entry.
					if (PhoneNumberUtils.compare(numStr, dbNum)) {
						isExist = true;
						break;
					}
				}
				if (isExist) {
					mErrType |= TYPE_EXISTING_NOT_MODIFIED;
				} else {
					values = new ContentValues();
					values.put("number", numStr);
					values.put("type", mEnterType);
					Uri uri = SqliteWrapper.insert(SettingsListActivity.this,
							SettingsListActivity.this.getContentResolver(),
							EContactConfig.getUri(mEnterType), values);
					if (uri == null) {
						// A failed insert is reported under the invalid/excluded flag rather than
						// as saved.
						mErrType |= TYPE_EXISTING_MODIFIED;
						continue;
					}
					mErrType |= TYPE_SAVED;
					// Adding the new number here means a number picked twice in one batch is saved
					// once, and the second copy is reported as already existing.
					mDBNumberList.add(numStr);
					Log.v(TAG, "bringContactAndCallLog API uri :" + uri.toString());
				}
			}
			// Keeps the three flag digits and maps each combination to a message. For example, one
			// new number plus one duplicate gives 0x001|0x100 = 0x101, which matches TYPE_SAVED<<8
			// | TYPE_SAVED and shows the existing-number message. Every non-zero combination of
			// the three bits has a branch; 0x010 and 0x011 share one text, and 0x110 and 0x111
			// share another.
			int errType = mErrType&0x111;
			if(errType==TYPE_SAVED){
				mAccessibilityState = ACCESSIBLITY_TYPE.TYPE_SAVED.ordinal();
				mToastMsg = getResources().getString(R.string.msg_saved);
			} else if(errType==(TYPE_SAVED<<8)) {
				mAccessibilityState = ACCESSIBLITY_TYPE.TYPE_ALREADY_ADDED.ordinal();
				mToastMsg = getResources().getString(R.string.msg_alreadyadd);
			} else if(errType==(TYPE_SAVED<<4)){
				mAccessibilityState = ACCESSIBLITY_TYPE.TYPE_INVALID_NUMBER_EXCLUDED.ordinal();
				mToastMsg = getResources().getString(R.string.msg_invalid_number_excluded);
			} else if(errType==(TYPE_SAVED<<8 | TYPE_SAVED<<4 | TYPE_SAVED)){
				mAccessibilityState = ACCESSIBLITY_TYPE.TYPE_EXISTING_INVALID_NUMBER_EXCLUDED.ordinal();
				mToastMsg = getResources().getString(R.string.msg_save_invalid_or_duplicated);
			} else if(errType==(TYPE_SAVED<<8 | TYPE_SAVED)) {
				mAccessibilityState = ACCESSIBLITY_TYPE.TYPE_EXISTING_NUMBER_EXCLUDED.ordinal();
				mToastMsg = getResources().getString(R.string.msg_existingnumber);
			} else if(errType==(TYPE_SAVED<<4 | TYPE_SAVED)){
				mAccessibilityState = ACCESSIBLITY_TYPE.TYPE_INVALID_NUMBER_EXCLUDED.ordinal();
				mToastMsg = getResources().getString(R.string.msg_invalid_number_excluded);
			} else if(errType==(TYPE_SAVED<<8 | TYPE_SAVED<<4)){
				mAccessibilityState = ACCESSIBLITY_TYPE.TYPE_EXISTING_INVALID_NUMBER_EXCLUDED.ordinal();
				mToastMsg = getResources().getString(R.string.msg_save_invalid_or_duplicated);
			}

			Toast.makeText(SettingsListActivity.this, mToastMsg, Toast.LENGTH_SHORT).show();
		} else {
			Log.e(TAG, "bringContactAndCallLog API : err");
		}
	}

	/**
	 * Cancels any pending token-0 query so that only the newest result reaches onQueryComplete.
	 * The list columns are _id and number.
	 */
	private void startQuery() {
		String[] projection = new String[] { "_id",
				"number" };
		try {
			mQueryHandler.cancelOperation(0);
			mQueryHandler.startQuery(0, null, EContactConfig.getUri(mEnterType),
					projection, 
					null, 
					null, null);
		} catch (SQLiteException e) {
			Log.e(TAG, "start query error : "+e);
		}
	}

	/**
	 * Calls onConfigurationChanged directly only to rerun UpdateEcontactView with the current
	 * configuration, after the header rows and buttons are set.
	 */
	private void init() {
		initSetting(mEnterType);
		initButton();
		onConfigurationChanged(getResources().getConfiguration());
	}

	private void initSetting(int type) {

		// Rows are indexed by service type ordinal: column 0 is the title and column 1 the switch
		// summary. The type must therefore be 0 to 3.
		int[][] type_res = {
				{ R.string.emergency_notice, R.string.pref_summary1 },
				{ R.string.pref_title2, R.string.pref_summary5 },
				{ R.string.pref_title3, R.string.pref_summary3 },
				{ R.string.pref_title4, R.string.pref_summary4 }, };
		setTitle(getString(type_res[type][0]));
		((TextView)findViewById(R.id.switchTitle)).setText(getString(type_res[type][0]));
		((TextView)findViewById(R.id.switchSummary)).setText(getString(type_res[type][1]));
		// A listener left from an earlier service type must not take this state as the user's.
		mSwitchBox.setOnCheckedChangeListener(null);
		// Sets the state while no listener is attached, so loading the saved value never opens the
		// consent dialog.
		mSwitchBox.setChecked(PrefConfig.getBoolean(getKey(type)));
		mSwitchBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}	
		});
		mSwitchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				Switch sw = (Switch) buttonView;
				// Turning the switch on first asks for location consent. The preference and
				// service change only when the user taps Yes.
				if (sw.isChecked()) {
					mSwitchBox.setClickable(false); //prevent continuous pressing.
					mLocationDlg = new AlertDialog.Builder(SettingsListActivity.this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.location_consent_title)
						.setMessage(R.string.location_consent2)
						.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								addHeaderArea(true);
								PrefConfig.setBoolean(getKey(mEnterType), true);
								CommonUtils.initService(SettingsListActivity.this, getKey(mEnterType));
								// If the service is now on but has no stored contacts, prompts the
								// user to add one.
								if(CommonUtils.getEContactCount(SettingsListActivity.this, getKey(mEnterType)) <= 0) {
									mAccessibilityState = ACCESSIBLITY_TYPE.TYPE_ENTER_CONTACT.ordinal();
									Toast.makeText(SettingsListActivity.this, R.string.enter_emergency_contact, Toast.LENGTH_LONG).show();
								}
							}
						})
						.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								// Unchecking here re-enters this listener's else branch, so No and
								// cancel also write false and re-initialise the service.
								mSwitchBox.setChecked(false);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							public void onCancel(DialogInterface dialog) {
								mSwitchBox.setChecked(false);
							}
						})
						.create();
					mLocationDlg.show();
					// The switch stays unclickable from the tap until the dialog is dismissed by
					// any route.
					mLocationDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						public void onDismiss(DialogInterface dialog) {
							mSwitchBox.setClickable(true);
						}
					});
				
				} else {

					// Turning the switch off disables the non-usage rows, stores false and
					// re-initialises the service.
					addHeaderArea(false);

					PrefConfig.setBoolean(getKey(mEnterType), false);
					CommonUtils.initService(SettingsListActivity.this, getKey(mEnterType));
				}
			}
		});
		
		// Only the non-usage service gets the duration and battery rows. Other types hide them.
		if (type == PrefConfig.SERVICE_TYPE.NON_USAGE.ordinal()) {
			
			mDurationSummary.setText(CommonUtils.getDurationText(this));
			mBatteryCheck.setChecked(PrefConfig.getBoolean("pref_out_of_battery"));
			mDurationArea.setVisibility(View.VISIBLE);
			mDurationArea.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					mDurationOption = PrefConfig.getInt("pref_duration_option");
					mDuration = PrefConfig.getInt("pref_duration_value");
					mCheckboxDlg = new NonUsageDurationDialog(SettingsListActivity.this);
					mCheckboxDlg.show();
				}
			});
			mBatteryArea.setVisibility(View.VISIBLE);
			mBatteryArea.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The check box itself is neither clickable nor focusable, so the whole row
					// handles taps and toggles it manually.
					boolean checked = !mBatteryCheck.isChecked();
					PrefConfig.setBoolean("pref_out_of_battery", checked);
					// The battery option restarts the service under the non-usage key, since it
					// belongs to that service.
					CommonUtils.initService(getBaseContext(), "pref_non_usage_check");
					
					mBatteryCheck.setChecked(checked);					
					if (checked) {
						new AlertDialog.Builder(
								SettingsListActivity.this).setCancelable(true)
								.setPositiveButton(R.string.ok, null).setMessage(
										R.string.battery_popup).show();
					}
				}
			});
			mBatteryCheck.setFocusable(false);
			mBatteryCheck.setClickable(false);
		} else {
			mDurationArea.setVisibility(View.GONE);
			mBatteryArea.setVisibility(View.GONE);
		}
		// Headers start enabled or disabled according to the saved switch preference for this
		// type.
		addHeaderArea(PrefConfig.getBoolean(getKey(type)));
	}
	
	/**
	 * Rebuilds the header rows after the switch row. The add flag makes the duration and battery
	 * rows selectable and enabled.
	 */
	private void addHeaderArea(boolean add) {
		
		if(mEnterType != PrefConfig.SERVICE_TYPE.NON_USAGE.ordinal() ) {
			// For other services, only the divider is added after the switch row, and only once.
			if( mListView.getHeaderViewsCount() < 2) {
				mListView.addHeaderView(mDividerArea, null, false);
			}
		} else {
			// Removes the three rows and adds them back in order. addHeaderView fixes the
			// selectable flag when a header is added, so re-adding is how add takes effect.
			if( mListView.getHeaderViewsCount() > 1){
				mListView.removeHeaderView(mDurationArea);
				mListView.removeHeaderView(mBatteryArea);
				mListView.removeHeaderView(mDividerArea);
			}
			mListView.addHeaderView(mDurationArea, null, add);
			mListView.addHeaderView(mBatteryArea, null, add);
			mListView.addHeaderView(mDividerArea, null, false);
			mDurationArea.setEnabled(add);
			mBatteryArea.setEnabled(add);
		}
	}
	
	private void showKeypad(long delay) {
		// The delay is in milliseconds: 1000 from onResume and 200 from EditDurationDialog.show.
		mKeyboardHandler.sendEmptyMessageDelayed(1, delay);
	}
	
	private void hideKeypad() {
		mKeyboardHandler.sendEmptyMessage(2);
	}
	
	/**
	 * Maps a service ordinal to its PrefConfig on/off key, or to "" for any other value.
	 */
	private String getKey(int type) {
		
		String key = "";
		if (type == PrefConfig.SERVICE_TYPE.EMERGENCY_CALL.ordinal()) {
			key = "pref_emergency_call_check";
		} else if (type == PrefConfig.SERVICE_TYPE.NON_USAGE.ordinal()) {
			key = "pref_non_usage_check";
		} else if (type == PrefConfig.SERVICE_TYPE.DISASTER_MESSAGE.ordinal()) {
			key = "pref_disaster_message_check";
		} else if (type == PrefConfig.SERVICE_TYPE.MY_LOCATION.ordinal()) {
			key = "pref_my_location_check";
		}
		return key;
	}

	/**
	 * Single-choice dialog over the default durations, with the current option checked. Picking an
	 * entry whose default value is zero opens EditDurationDialog for manual input instead.
	 */
	class NonUsageDurationDialog {
		
		private Context mContext;
		private AlertDialog mAlertBuilder;

		NonUsageDurationDialog(Context context) {

			mContext = context;
			mDurationOption = PrefConfig.getInt("pref_duration_option");
			mDuration = PrefConfig.getInt("pref_duration_value");
			// The duration adapter is built once and reused by later dialogs.
			if (mDurationAdapter==null) {
				mDurationAdapter = new DurationAdapter(mContext);
			}
			mAlertBuilder = new AlertDialog.Builder(mContext)
					.setTitle(R.string.pref_non_usage_duration).setSingleChoiceItems(
							mDurationAdapter, mDurationOption,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
									
									int value = PrefConfig.getIntDefaultDurations()[whichButton];
									
									// a zero entry means the duration is entered manually
									if (value == 0) { 
										mEditDlg = new EditDurationDialog(mContext);
										mEditDlg.show();
									} else {
										// A fixed choice stores both the option index and its
										// default value, then restarts the service and refreshes
										// the summary row.
										mDurationOption = whichButton;
										PrefConfig.setInt("pref_duration_option", mDurationOption);
										mDuration = PrefConfig.getIntDefaultDurations()[mDurationOption];
										PrefConfig.setInt("pref_duration_value", mDuration);

										CommonUtils.initService(mContext, "pref_non_usage_check");
										mDurationSummary.setText(CommonUtils.getDurationText(SettingsListActivity.this));
									}
									// Dismisses in both cases. For a manual entry,
									// EditDurationDialog is already showing on its own.
									dialog.dismiss();
								}
							}).setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int whichButton) {
										}
									}).create();
		}
		
		public void show() {
			
			if (mAlertBuilder != null) mAlertBuilder.show();
		}

	}

	private class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

			Log.v(TAG,"onQueryComplete");
			// On success the adapter receives the cursor. Otherwise the cursor is closed here.
			if(mAdapter != null && cursor!=null) {
				mAdapter.changeCursor(cursor);
				// This is the only place mEContactCount changes, so the views and buttons follow
				// the last completed query.
				mEContactCount = mAdapter.getCount();
				Log.v(TAG,"onQueryComplete"+mAdapter.toString());
			} else if (cursor!=null) {
				cursor.close();
			}
			
			UpdateEcontactView();
			UpdateCmdButton();
		}
	}
	
	/**
	 * Dialog for typing a duration of 1 to 999, in minutes or hours depending on
	 * CommonUtils.isDurationUnitOn. OK stores it as the last option, sets both the value and the
	 * "pref_enter_manually_bakcup" prefill, and restarts the service.
	 */
	class EditDurationDialog extends AlertDialog {
		
		private Context mContext;
		private EditText mEditDuration;
		private TextView mTextUnit;

		protected EditDurationDialog(Context context) {
			super(context);
			
			mContext = context;
			final View view = View.inflate(context, R.layout.non_usage_duration_editor, null);
			mEditDuration = (EditText) view.findViewById(R.id.edit_duration);
			mTextUnit = (TextView) view.findViewById(R.id.textView1);
			
			// Prefills the last manual value if it is 1 to 999, and leaves the box empty
			// otherwise.
			int backup = PrefConfig.getInt("pref_enter_manually_bakcup");
			if(isValid(backup)) {
				mEditDuration.setText(Integer.toString(backup));
			} else {
				mEditDuration.setText("");
			}
			
			if (CommonUtils.isDurationUnitOn()) {
				mTextUnit.setText("minutes");
			} else {
				// Without the minutes unit, the singular "hour" is used only when the prefilled
				// value is exactly 1.
				if (backup==1) {
					mTextUnit.setText(R.string.hour);
				} else {
					mTextUnit.setText(R.string.hours);
				}
			}
			
			setTitle(R.string.pref_non_usage_duration);
			setView(view);
			setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					EditText editor = (EditText) view.findViewById(R.id.edit_duration);
					// The manual value is recorded under the last index of the option list.
					mDurationOption = PrefConfig.getStrDefaultDurations().length - 1;
					// The OK button is enabled only while the text passes isValid (the show
					// listener and text watcher keep it so), so this parses 1 to 999.
					mDuration = Integer.parseInt(editor.getText().toString());
					
					PrefConfig.setInt("pref_duration_option", mDurationOption);
					PrefConfig.setInt("pref_duration_value", mDuration);
					PrefConfig.setInt("pref_enter_manually_bakcup", mDuration);
					CommonUtils.initService(mContext, "pref_non_usage_check");
					
					mDurationSummary.setText(CommonUtils.getDurationText(mContext));
				}
			});

			setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), new OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			InputFilter[] filters = new InputFilter[1];
			
			// limits the input to three digits
			filters[0] = new InputFilter() {
		        public CharSequence filter(CharSequence source, int start, int end,
		                Spanned dest, int dstart, int dend) {
		        	
		        	// Rejects input whose insertion point plus new length exceeds 3. For example,
		        	// typing one digit at position 3 gives 3 + 1 = 4.
		        	if(dstart+end > 3) {
		                Toast.makeText(context,R.string.text_editor_max_input, Toast.LENGTH_SHORT).show();
		                CommonUtils.sendAccessibilityEvent(mContext, AccessibilityEvent.TYPE_VIEW_FOCUSED, getResources().getString(R.string.text_editor_max_input));
		        		return "";
		        	}

		        	// keep is the room left after removing the replaced range. For example, a
		        	// two-digit text with nothing selected gives keep = 3 - (2 - 0) = 1, so one
		        	// more digit is allowed, while a full three-digit text gives 0 and is
		        	// rejected, as is any input longer than keep.
		        	int keep = 3 - (dest.length() - (dend - dstart));

		            if (keep < end - start) {
		                Toast.makeText(context,R.string.text_editor_max_input, Toast.LENGTH_SHORT).show();
		                CommonUtils.sendAccessibilityEvent(mContext, AccessibilityEvent.TYPE_VIEW_FOCUSED, getResources().getString(R.string.text_editor_max_input));
		                return "";
		            }
		        	
		        	// Returning null accepts the source text unchanged.
		        	return null;
		        }
		    };
			
			mEditDuration.setFilters(filters);
			// Selecting the prefilled value lets the first keystroke replace it.
			mEditDuration.selectAll();
			mEditDuration.addTextChangedListener(new TextWatcher() {
		    	
				public void afterTextChanged(Editable arg0) {}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
		    	public void onTextChanged(CharSequence s, int start, int before, int count) {
		    		if (CommonUtils.isDurationUnitOn()) {
						mTextUnit.setText("minutes");
					} else {
						if (!TextUtils.isEmpty(s)
								&& (Integer.parseInt(s.toString()) > 1)) {
							mTextUnit.setText(R.string.hours);
							} else {
								mTextUnit.setText(R.string.hour);
							}
					}
		    		
					getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isValid(s));
		    	}
		    });
			
			setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
					hideKeypad();
					
				}
			});
			
			// The text watcher has not fired for the prefilled text yet, so OK is enabled here
			// from the current value.
			setOnShowListener(new OnShowListener() {
				
				public void onShow(DialogInterface dialog) {
					getButton(AlertDialog.BUTTON_POSITIVE)
							.setEnabled(isValid(mEditDuration.getText()));
				}
			});
		}
		
		public void show() {
			// Requests the keyboard 200 ms ahead so the editor receives it once the window exists.
			showKeypad(200);
			super.show();
		}
		
		public View getUsingKeypad() {
			return mEditDuration;
		}
		
		/**
		 * An empty value is invalid. Otherwise the text is parsed and checked by isValid(int).
		 */
		public boolean isValid(CharSequence value) {
			if(value.length() > 0) {
				int duration = Integer.parseInt(value.toString());

				return isValid(duration);
			}
			return false;
		}
		
		/**
		 * Allows only 1 to 999, matching the three-digit input filter.
		 */
		public boolean isValid(int duration) {
			if (duration>0 && duration <= 999) {
				return true;
			}
			
			return false;
		}
	};
	
	private View.OnCreateContextMenuListener mContextMenuListener = new View.OnCreateContextMenuListener() {

        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            if (null != mAdapter) {
                Cursor cursor = mAdapter.getCursor();
                if (cursor != null) {
    				// Uses the adapter cursor's current row. A closed or out-of-range cursor logs
    				// an error and adds no menu item.
    				if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) {
    					Log.e(TAG, "Bad cursor.", new RuntimeException());
    					return;
    				}
    				
    				String name = null;
    				String number = cursor.getString(cursor.getColumnIndex("number"));
    				// Remembers the row so the Delete item can remove it through showDeleteDialog.
    				mDelItemID = cursor.getLong(cursor.getColumnIndex("_id"));
    				if(number !=null) {
    					name = CommonUtils.getName(SettingsListActivity.this, number);
    				}

    				if(name==null) {
    					name = getResources().getString(R.string.no_name);
    				}
    				menu.setHeaderTitle(name);
    			}
                
    			MenuItem item = menu.add(0, DELETE, 0, R.string.delete);
    			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
    				public boolean onMenuItemClick(MenuItem item) {
    					switch (item.getItemId()) {
    					case DELETE:
    						showDeleteDialog();
    						break;
    					}
    					return true;
    				}
    			});
            }

        }
    };

	private EContactListAdapter.OnDataSetChangedListener mDataChangeListener
    = new EContactListAdapter.OnDataSetChangedListener() {
	
		// Any content change reported by the adapter reloads the list through startQuery.
		public void onContentChanged(EContactListAdapter adapter) {
			startQuery();
		}
		
		public void onDataSetChanged(EContactListAdapter adapter) {
			
		}
	};
	
	/**
	 * The list holds up to ten numbers. With 7 stored, for example, the picker may return 3 more.
	 */
	private int getAvailableAddNum() {
		return 10-mEContactCount;
	}
	
	private void interfaceApp(int whichApp) {
		Log.v(TAG, "interfaceApp : " + whichApp);
		switch (whichApp) {
		case INTERFACE_CONTACT:
			Intent intent = new Intent("com.android.contacts.action.GET_CONTENTS");
			intent.setType("vnd.android.cursor.dir/phone_v2");
			// Caps the picker at the remaining slots and turns off its own toast, since
			// bringContacts reports the result.
			intent.putExtra("com.android.contacts.extra.MAX_RECIPENTS",getAvailableAddNum());
			intent.putExtra("com.android.contacts.extra.FUNC_CODE","rejectCall");
			intent.putExtra("com.android.contacts.extra.ENABLE_TOAST",false);

			startActivityForResult(intent,ADD_EMERGENCY_CONTACT_REQUEST_CODE);
			Log.v(TAG, "interfaceApp : INTERFACE_CONTACT");
			break;	
		}
	}

	/**
	 * Shows the "no contact" footer with a tappable add image while the count is zero, and removes
	 * the footer otherwise.
	 */
	private void UpdateEcontactView() {

		if(mEContactCount == 0) {
			StringBuilder sb = new StringBuilder();	
			String emptyViewText = this.getResources().getString(R.string.tap_add_contact_for_your_emergency_contact,
					this.getResources().getString(R.string.add_contact));
			
			// Removing before adding keeps repeated calls from stacking the same footer.
			if(mListView.getFooterViewsCount() > 0) {
				mListView.removeFooterView(mNoContact);
			}
			mListView.addFooterView(mNoContact, null, false);
			mListView.setFooterDividersEnabled(false);
			
			View emptyView = findViewById(R.id.emptyViewImage);
			
			// Builds the image's spoken label from the add_contact and button strings joined by a
			// space.
			sb.append(getResources().getString(R.string.add_contact)).append(" ").append(getResources().getString(R.string.button));
			emptyView.setContentDescription(sb.toString());
			TextView mesg = (TextView) findViewById(R.id.emptyViewText);
			mesg.setText(emptyViewText);
			emptyView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					interfaceApp(INTERFACE_CONTACT);
				}
			});
		} else {
			if(mListView.getFooterViewsCount() > 0) {
				mListView.removeFooterView(mNoContact);
			}
			mListView.setFooterDividersEnabled(true);
		}
	}

	/**
	 * Zero contacts shows only the add button. One to nine shows both buttons with add enabled.
	 * Ten or more keeps delete but disables add.
	 */
	private void UpdateCmdButton() {

		if(mEContactCount == 0) {
			mLeftBtn.setEnabled(true);
			mLeftBtn.setVisibility(View.VISIBLE);
			mRightBtn.setVisibility(View.GONE);
		
		} else if (mEContactCount > 0 && mEContactCount < 10) {
			if(!mLeftBtn.isEnabled()) {
				mLeftBtn.setEnabled(true);
			}
			mRightBtn.setVisibility(View.VISIBLE);
		} else {
			mLeftBtn.setEnabled(false);
			mRightBtn.setVisibility(View.VISIBLE);
		}
	}

	View.OnClickListener mAddButtonListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			interfaceApp(INTERFACE_CONTACT);
		}
	};

	View.OnClickListener mDeleteButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// A single contact is deleted directly by its adapter row id. With more, the
			// multi-select screen opens and reports back to onActivityResult.
			if(mEContactCount == 1) {
				mDelItemID = mAdapter.getItemId(0);
				showDeleteDialog();
			} else {
				Intent intent = new Intent(SettingsListActivity.this,
						EContactMultiListActivity.class);
				intent.putExtra("econtact_type", mEnterType);
				startActivityForResult(intent, EDIT_EMERGENCY_CONTACT_REQUEST_CODE);
			}
		}
	};

	private void initButton() {
		mLeftBtn.setText(R.string.add_contact);
		mLeftBtn.setOnClickListener(mAddButtonListener);
		mRightBtn.setText(R.string.delete);
		mRightBtn.setOnClickListener(mDeleteButtonListener);
	}
	
	/**
	 * Confirms and deletes the row with id mDelItemID under the current service's URI.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String delMsg = getResources().getString(R.string.selnumber_delete);
		builder.setTitle(R.string.delete);
		builder.setCancelable(true);
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {

					Uri uri = ContentUris.withAppendedId(
							EContactConfig.getUri(mEnterType), mDelItemID);
					int rowCount = SqliteWrapper.delete(SettingsListActivity.this,
							SettingsListActivity.this
									.getContentResolver(), uri, null, null);
					Log.v(TAG, "del count" +rowCount);
					// Only a negative count is treated as failure, so a delete that removes zero
					// rows still shows "deleted".
					if (rowCount < 0) {
						Toast.makeText(SettingsListActivity.this, R.string.failed,
								Toast.LENGTH_SHORT).show();
					} else {
						mAccessibilityState = ACCESSIBLITY_TYPE.TYPE_DELETE_CONTACT.ordinal();
						Toast.makeText(SettingsListActivity.this, R.string.deleted,
								Toast.LENGTH_SHORT).show();
						// These use the count from the last query. mEContactCount changes when the
						// adapter's content callback re-queries.
						UpdateEcontactView();
						UpdateCmdButton();
					}

				}
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.setMessage(delMsg);
		builder.show();
	}
	
	/**
	 * Rebuilds the empty-list footer, whose text and layout may depend on the new configuration.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		UpdateEcontactView();
		super.onConfigurationChanged(newConfig);
	};

	/**
	 * Pads the "no contact" view so it sits centred between the headers and the buttons. For
	 * example, a 1000-pixel body with a 100-pixel button gives 900; with 200 pixels of headers and
	 * a 300-pixel view, the gap is (900 - 200 - 300 - 10) / 2 = 195.
	 */
	public void calculateNoContactGap(final int viewHeight) {

		int height = viewHeight;

		// With no height given, the measured empty view is used. If that is still 0, a 1-pixel
		// padding is set and the method returns early.
		if (height == 0) {
			height = mNoContact.findViewById(R.id.emptyView).getMeasuredHeight();
			if (height == 0) {
				mNoContact.setPadding(0, 1, 0, 0);
				mNoContact.invalidate();
				return;
			}
		}

		// Non-usage screens also count the duration and battery rows as header height.
		int headerHeight = mSwitchArea.getHeight() + mDividerArea.getHeight();
		if (mEnterType == PrefConfig.SERVICE_TYPE.NON_USAGE.ordinal()) {
			headerHeight += mDurationArea.getHeight()
					+ mBatteryArea.getHeight();
		}

		int bottomHeight = mBodyArea.getHeight() - mLeftBtn.getHeight();

		// 10 is kept as a bottom buffer
		int gap = (bottomHeight - headerHeight - height - 10) / 2;

		// When the content is taller than the space, the gap is clamped to 0 rather than given
		// negative padding.
		if (gap < 0) {
			gap = 0;
		}
		if (mNoContact.getPaddingTop() != gap) {
			mNoContact.setPadding(0, gap, 0, 0);
			mNoContact.invalidate();
		}

		mListView.setBottom(bottomHeight);
		mListView.invalidate();
	}
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		
		// Adds the pending message to the event once, then clears the state. The five import
		// states all speak mToastMsg as set by bringContacts.
		if(mAccessibilityState != ACCESSIBLITY_TYPE.TYPE_NONE.ordinal()) {
			String message = null;
				if (mAccessibilityState == ACCESSIBLITY_TYPE.TYPE_ENTER_CONTACT.ordinal()) {
					message = getResources().getString(R.string.enter_emergency_contact);
				} else if (mAccessibilityState == ACCESSIBLITY_TYPE.TYPE_DELETE_CONTACT.ordinal()) {
					message = getResources().getString(R.string.deleted);
				} else if (mAccessibilityState == ACCESSIBLITY_TYPE.TYPE_EDIT_DURATION.ordinal()) {
					message = getResources().getString(R.string.text_editor_max_input);
				} else if (mAccessibilityState == ACCESSIBLITY_TYPE.TYPE_SAVED.ordinal()
						|| mAccessibilityState == ACCESSIBLITY_TYPE.TYPE_ALREADY_ADDED.ordinal()
						|| mAccessibilityState == ACCESSIBLITY_TYPE.TYPE_INVALID_NUMBER_EXCLUDED.ordinal()
						|| mAccessibilityState == ACCESSIBLITY_TYPE.TYPE_EXISTING_NUMBER_EXCLUDED.ordinal()
						|| mAccessibilityState == ACCESSIBLITY_TYPE.TYPE_EXISTING_INVALID_NUMBER_EXCLUDED.ordinal()) {
					message = mToastMsg;
				}

			if (!TextUtils.isEmpty(message)) {
				event.getText().add(message);
			}
			mAccessibilityState = ACCESSIBLITY_TYPE.TYPE_NONE.ordinal();
		}

		return super.dispatchPopulateAccessibilityEvent(event);
	}
}
