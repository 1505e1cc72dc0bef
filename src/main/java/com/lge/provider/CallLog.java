/*
 * Records a finished call as a row in the platform call-log provider, with extra columns, and
 * sorts numeric call-type codes into categories. addCall fills in the number, maps hidden,
 * payphone, unknown or empty numbers of non-outgoing or numberless calls to the sentinels -1 to
 * -4, and strips dashes. It then builds a ContentValues row from the CallerInfo fields and the
 * subscription's line number and reports contact usage for the matching phone row. Last, it
 * inserts the row and trims the table to a size limit. The build's country and operator system
 * properties switch several of these steps, and CallTypesFunc supplies the code tables that
 * addCall checks.
 */
package com.lge.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.CallerInfo;

/**
 * Extends the platform CallLog so that the platform's constants and nested types stay reachable,
 * and adds static helpers that write call rows with extra columns.
 */
public class CallLog extends android.provider.CallLog {
	private static final String TAG = "CallLog";

	/**
	 * Column name under which addCall stores the value returned by getIccId.
	 */
	private static final String ICCID = "iccid";

	// Stored in the iccid column; holds the line number of the given subscription
	private static String getIccId(int subId) {
		// Multi-SIM devices look up the number for the given subscription id, while single-SIM
		// devices ignore subId and use the default line.
		boolean isMultiSimEnabled = CallLogClass.MTelephonyManager.isMultiSimEnabled();
		String iccId = null;
		if(isMultiSimEnabled) {
			iccId = CallLogClass.MTelephonyManager.getLine1Number(subId);
		} else { // Single SIM card
			iccId = CallLogClass.MTelephonyManager.getLine1Number();
		}

		return iccId;
	}

	private static Uri getLookupUri(long person_id, String lookupKey) {
		return Uri.parse("content://com.android.contacts/contacts/lookup/" + lookupKey + "/" + person_id);
	}

	/**
	 * Null-safe conversion, so a null Uri stores a null column value instead of throwing.
	 */
	public static String uriToString(Uri aUri) {
		return (aUri == null) ? null : aUri.toString();
	}

	public static class Calls extends android.provider.CallLog.Calls {
		public static final Uri CONTENT_LAST_OUTGOING_CALLS_URI = Uri
        .parse("content://call_log/calls/out");
		public static final Uri CONTENT_LAST_INCOMING_CALLS_URI = Uri
        .parse("content://call_log/calls/in");
		public static final Uri CONTENT_SYNC = Uri
        .parse("content://call_log/sync");

		public static Uri addCall(CallerInfo ci, Context context,
								String number, int presentation, int callType, long start,
								int duration, String iccid, boolean showP1Number, boolean showEmptyNumber, boolean hideCnap, boolean setCallEntry) {
			Log.i(TAG,"addCall_3");
			// Forwards to the full overload with no prefix, zero video duration, subscription 0
			// and no quick message.
			return addCall(ci, context, number, null,
								presentation, callType, start,
								duration, 0, 0, showP1Number, showEmptyNumber, hideCnap , setCallEntry, null);
		}


		public static Uri addCall(CallerInfo ci, Context context,
								String number, String prefix, int presentation, int callType, long start,
								int duration, int durationVideo, int subscription, boolean showP1Number, boolean showEmptyNumber, boolean hideCnap, boolean setCallEntry, String quickMessage) {
			Log.i(TAG,"addCall_7");
			Uri result = null;

			if(ci != null) {
				// Logs only the lengths of the numbers, not their digits, while names and ids are
				// logged as they are.
				Log.i(TAG,"ci.phoneNumber length : " + (TextUtils.isEmpty(ci.phoneNumber) ? "Empty" : ci.phoneNumber.length()));
				Log.i(TAG,"ci.cdnipNumber length : " + (TextUtils.isEmpty(ci.cdnipNumber) ? "Empty" : ci.cdnipNumber.length()));
				Log.i(TAG,"ci.cnapName : " + ci.cnapName);
				Log.i(TAG,"ci.name : " + ci.name);
				Log.i(TAG,"ci.person_id : " + ci.person_id);
				Log.i(TAG,"ci.lookupKey : " + ci.lookupKey);
			} else {
				Log.i(TAG,"ci is null.");
			}

			if(!TextUtils.isEmpty(number)) {
				Log.i(TAG,"number length : " + number.length());
			} else {
				Log.i(TAG,"number is empty.");
			}
			Log.i(TAG,"start : " + start + " duration : " + duration);
			Log.i(TAG,"subscription : " + subscription);
			Log.i(TAG,"presentation : " + presentation);
			Log.i(TAG,"callType : " + callType);
			Log.i(TAG,"showP1Number : " + showP1Number + " showEmptyNumber : " + showEmptyNumber + " hideCnap : " + hideCnap + " setCallEntry : " + setCallEntry);
			Log.i(TAG,"quickMessage : " + quickMessage);

			final ContentResolver resolver = context.getContentResolver();

			if( ci != null ) {
				// Falls back to the caller-info number, without dashes, only when the caller
				// passed no number.
				if( !TextUtils.isEmpty(ci.phoneNumber) && TextUtils.isEmpty(number)) {
					number = ci.phoneNumber.replace("-", "");
				}
			}

			// Outgoing calls that have a number skip this block. Every other call leaves it with a
			// non-empty number, because each branch that might leave the number empty replaces it
			// with a sentinel. The frequently-contacted query below relies on this when it calls
			// replace on number.
			if( TextUtils.isEmpty(number) || callType != android.provider.CallLog.Calls.OUTGOING_TYPE) {
				// Example: a restricted call with number "0101234" and showP1Number false on a
				// build that doesn't match the checked properties becomes "-2". With showP1Number
				// true, or on the matching country and operator build, the digits are kept. An
				// empty number always becomes "-2".
				if (presentation == TelecomManager.PRESENTATION_RESTRICTED) {
					// a restricted number is kept only when P1 display is allowed or on KR KT builds
					if (  ( ( TextUtils.isEmpty(number) || !showP1Number )
							&& !( (getBuilderCountry().equals("KR")) && (getBuilderOperator().equals("KT")) )
						   )
							|| TextUtils.isEmpty(number)
						)
					{
						// The name is cleared along with the number so the row never pairs a
						// sentinel with a contact name.
						number = "-2";
						if( ci != null ) {
							ci.name = "";
						}
					}
				} else if (presentation == TelecomManager.PRESENTATION_PAYPHONE) {
					number = "-3";
					if( ci != null ) {
						ci.name = "";
					}
				} else if (presentation == TelecomManager.PRESENTATION_UNKNOWN) {
					number = "-1";
					if( ci != null ) {
						ci.name = "";
					}
				} else if (TextUtils.isEmpty(number)) {
					if (showEmptyNumber) {
						number = "-4";
					} else {
						number = "-1";
					}
					if( ci != null ) {
						ci.name = "";
					}
				}
			}

			// Initial capacity only; ContentValues grows if more columns are put.
			final ContentValues values = new ContentValues(16);
			// strip separators while storing
			if (!TextUtils.isEmpty(number)) {
				// Sentinels are excluded so the dash in "-1".."-4" survives, and values containing
				// "@" are left whole. For example "010-1234-5678" is stored as "01012345678".
				if (!number.equals("-1") && !number.equals("-2")
					&& !number.equals("-3") && !number.equals("-4")) {
					if (!number.contains("@"))
						number = number.replace("-", "");
				}
			}

			// On the matching country and operator build, incoming-dual call types get a trailing
			// "#" on real numbers only, so "01012345678" with type 115 is stored as
			// "01012345678#". Sentinels are never suffixed.
			if(getBuilderCountry().equals("KR") && getBuilderOperator().equals("LGU")
				&& !TextUtils.isEmpty(number) && !number.equals("-1") && !number.equals("-2") && !number.equals("-3") && !number.equals("-4")
				&& CallTypesFunc.isIncommingDualType(callType)){
				number = number+"#";
			}

			values.put(NUMBER, number);
			values.put(TYPE, callType);
			values.put(DATE, start);
			values.put(DURATION, (long) duration);
			values.put("duration_video", (long) durationVideo);
			values.put(NEW, 1);
			values.put("prefix", prefix);

			// The modification time starts out equal to the call start time.
			values.put("modified_time", start);
			values.put("quick_messsage", quickMessage);

			// Only missed types are marked unread; for other types IS_READ is left to the
			// provider's default.
			if (CallTypesFunc.isMissedType(callType)) {
				values.put(IS_READ, 0);
			}

			if (ci != null) {
				values.put("name", ci.name);
				values.put("numbertype", ci.numberType);
				values.put("numberlabel", ci.numberLabel);
				// Contact id and lookup URI are written only when the caller info matched an
				// existing contact; otherwise those columns stay unset.
				if (ci.contactExists) {
					values.put("contacts_id", ci.person_id);
					values.put("lookup_uri", CallLog.uriToString(CallLog.getLookupUri(ci.person_id, ci.lookupKey)));
					Log.i(TAG, "Lookup Uri : " + CallLog.uriToString(CallLog.getLookupUri(ci.person_id, ci.lookupKey)));
				}
				// When hideCnap is set or on the specified build, the CNAP name is dropped for
				// restricted or unknown presentations. In every other case it is stored as
				// received.
				if(hideCnap || ((getBuilderCountry().equals("KR")) && getBuilderOperator().equals("LGT")) ) {
					if (presentation == TelecomManager.PRESENTATION_RESTRICTED || presentation == TelecomManager.PRESENTATION_UNKNOWN) {
						// do nothing.
					} else {
						values.put("cnapname", ci.cnapName);
					}
				} else {
					values.put("cnapname", ci.cnapName);
				}
				values.put("cdnipnumber", ci.cdnipNumber);
			}

			String iccId = getIccId(subscription);
			values.put(ICCID, iccId);

			/* Update Frequently Contacted info */
			if( ci != null && ci.person_id > 0 ) {
				Cursor c = null;
				// The normalized number is preferred when present. Otherwise the raw caller-info
				// number is used, or the stored call number if that is null, and it is compared
				// against the NUMBER column instead.
				if(ci.normalizedNumber != null) {
					String normalizationNumber = ci.normalizedNumber.replace("-", "");//Default 'normalized number' check
					c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								new String[] {ContactsContract.CommonDataKinds.Phone._ID},
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" =? AND replace("+ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER+" , '-', '') " + " =?",
								new String[]{String.valueOf(ci.person_id), normalizationNumber},null);
				} else {
					String inputNumber = (ci.phoneNumber != null) ? ci.phoneNumber : number;
					inputNumber = inputNumber.replace("-", "");//Default RAW number check
					c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] {ContactsContract.CommonDataKinds.Phone._ID},
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" =? AND replace("+ContactsContract.CommonDataKinds.Phone.NUMBER+" , '-', '') " + " =?",
							new String[]{String.valueOf(ci.person_id), inputNumber},null);
				}

				if (c != null) {
					try {
						if (c.getCount() > 0 && c.moveToFirst()) {
							Log.i(TAG, "Update for Favorite : " + c.getString(0));
							// Feedback goes to the data row's _id with type=call. The empty
							// ContentValues is enough because the URI itself carries the
							// information.
							Uri feedBackUri = ContactsContract.DataUsageFeedback.FEEDBACK_URI.buildUpon()
									.appendPath(c.getString(0)).appendQueryParameter("type", "call").build();
							resolver.update(feedBackUri, new ContentValues(), null, null);
						} else {
							Log.i(TAG, "Not Updated  Favorite!");
						}
					} finally {
						// The cursor is closed in finally so a failing feedback update doesn't
						// leak it.
						c.close();
					}
				}
			}

			// Pruning runs after the insert, so the new row counts toward the limit. A null insert
			// result is still returned after the pruning.
			result = resolver.insert(CONTENT_URI, values);
			removeExpiredLogEntries(context, setCallEntry);

			Log.i(TAG, "Result : " + (result != null));
			return result;
		}

		// Maximum number of logs held in the android internal database(true means 1000 items,but false means 500 items)
		// KR SKT builds also keep 1000 items
		private static void removeExpiredLogEntries(Context context, boolean flag) {
			ContentResolver resolver = context.getContentResolver();
			int maxSize = 500;

			// The limit is raised to 1000 when setCallEntry is true or on the specified build;
			// otherwise it is 500.
			if( flag || (getBuilderCountry().equals("KR") && getBuilderOperator().equals("SKT")) ) {
				maxSize = 1000;
			}
			// LIMIT -1 OFFSET n selects every row after the first n in the default sort order
			// (newest first). With 1003 rows and a limit of 1000, the 3 oldest rows are deleted;
			// with n or fewer rows nothing is removed.
			resolver.delete(CONTENT_URI, "_id IN " +
									"(SELECT _id FROM calls ORDER BY " +
									 android.provider.CallLog.Calls.DEFAULT_SORT_ORDER +
									 " LIMIT -1 OFFSET " + maxSize + ")", null);
		}

		/**
		 * Starts from "" and keeps it if the property read throws. The equals checks in addCall
		 * and removeExpiredLogEntries then simply fail to match instead of throwing.
		 */
		private static String getBuilderCountry() {
			String country = "";
			try {
				country = SystemProperties.get("ro.build.target_country");
			} catch (IllegalArgumentException e) {
			}
			return country;
		}

		private static String getBuilderOperator() {
			String operator = "";
			try {
				operator = SystemProperties.get("ro.build.target_operator");
			} catch (IllegalArgumentException e) {
			}
			return operator;
		}
     }  // class Calls

	/**
	 * Static tables of numeric call-type codes grouped into categories, searched linearly. A code
	 * may appear in several tables, for example 6541 is in both the missed and waiting tables.
	 * Only two lookups are exposed here.
	 */
	public static final class CallTypesFunc {
		private static final int[] CALLTYPES_OUTGOING = new int[] {2, 6, 6001, 6502, 6506, 6507, 6508, 6509, 6510,
				6511, 6512, 6513, 6514, 6515, 6516, 6507, 6508, 813, 819, 622, 623, 1220, 1222, 11, 711, 712, 713, 12,
				214, 213, 217, 215, 7001, 216, 911, 621, 1111, 1112, 1013, 4, 1225, 9002, 9005};

		private static final int[] CALLTYPES_CALL_OUTGOING = new int[] {2, 6, 6001, 6502, 6506, 6507, 6508, 6509,
				6510, 6511, 6512, 6513, 6514, 6515, 6516, 6507, 6508, 11, 711, 712, 713, 12, 214, 213, 217, 215, 7001,
				216, 911, 621, 1111, 1112, 1013, 1225, 9002, 9005};

		private static final int[] CALLTYPES_INCOMING = new int[] {1, 5, 6002, 6501, 6517, 6518, 6519, 6520, 6521,
				6522, 6523, 6524, 6525, 6526, 6527, 6528, 6570, 1312, 814, 820, 815, 821, 816, 817, 13, 14, 15, 16,
				111, 112, 113, 114, 611, 613, 614, 612, 1221, 1223, 1211, 1212, 1213, 1214, 1012, 1224, 9001, 9004};

		private static final int[] CALLTYPES_CALL_INCOMING = new int[] {1, 5, 6002, 6501, 6517, 6518, 6519, 6520,
				6521, 6522, 6523, 6524, 6525, 6526, 6527, 6528, 6570, 1312, 13, 14, 15, 16, 111, 112, 113, 114, 611,
				613, 614, 612, 1211, 1212, 1213, 1214, 1012, 1224, 9001, 9004};

		/**
		 * addCall checks this table to decide whether a new row starts unread.
		 */
		private static final int[] CALLTYPES_MISSED = new int[] {3, 7, 6003, 6503, 6529, 6530, 6531, 6532, 6533,
				6534, 6535, 6536, 6537, 6538, 6539, 6540, 6541, 6542, 6543, 6544, 6545, 6546, 6547, 6548, 6549, 6550,
				6551, 6552, 6569, 1311, 4001, 4002, 4003, 4004, 4101, 4102, 4103, 4104, 4501, 4503, 4504, 4502, 4005,
				4006, 4007, 4008, 4105, 4106, 4107, 4108, 4505, 4507, 4508, 4506, 4601, 4602, 4603, 4604, 4605, 4606,
				4607, 4608, 1011, 1226, 9003, 9006};

		private static final int[] CALLTYPES_REJECT = new int[] {10, 8, 6005, 6504, 6553, 6554, 6555, 6556, 6571,
				1313, 21, 119, 619, 620, 211, 212, 319, 519, 419, 1219, 1227};

		private static final int[] CALLTYPES_WAITING = new int[] {6004, 6505, 6557, 6558, 6559, 6560, 6561, 6562,
				6563, 6564, 6565, 6566, 6567, 6568, 6541, 6542, 6543, 6544, 6545, 6546, 6547, 6548, 6549, 6550, 6551,
				6552, 6572, 1314, 17, 18, 19, 20, 115, 116, 117, 118, 615, 617, 618, 616, 4005, 4006, 4007, 4008,
				4105, 4106, 4107, 4108, 4505, 4507, 4508, 4506, 315, 316, 317, 318, 515, 516, 517, 518, 415, 416, 417,
				418, 1215, 1216, 1217, 1218, 4605, 4606, 4607, 4608};

		private static final int[] CALLTYPES_VT = new int[] {5, 6, 7, 8, 713, 1224, 1225, 1226, 1227};

		private static final int[] CALLTYPES_VOIP = new int[] {6002, 6001, 6003, 6005, 6004};

		private static final int[] CALLTYPES_VOLTE = new int[] {6501, 6502, 6503, 6504, 6505, 6506, 6507, 6508,
				6509, 6510, 6511, 6512, 6513, 6514, 6515, 6516, 6517, 6518, 6519, 6520, 6521, 6522, 6523, 6524, 6525,
				6526, 6527, 6528, 6529, 6530, 6531, 6532, 6533, 6534, 6535, 6536, 6537, 6538, 6539, 6540, 6541, 6542,
				6543, 6544, 6545, 6546, 6547, 6548, 6549, 6550, 6551, 6552, 6553, 6554, 6555, 6556, 6557, 6558, 6559,
				6560, 6561, 6562, 6563, 6564, 6565, 6566, 6567, 6568, 6569, 6570, 6571, 6572};

		private static final int[] CALLTYPES_CALLFORWARD = new int[] {1311, 1312, 1313, 1314, 6569, 6570, 6571, 6572};

		private static final int[] CALLTYPES_VOICE_CALLFORWARD = new int[] {1311, 1312, 1313, 1314};

		private static final int[] CALLTYPES_VOLTE_CALLFORWARD = new int[] {6569, 6570, 6571, 6572};

		private static final int[] CALLTYPES_GROUPCALL = new int[] {711, 713, 6507};

		private static final int[] CALLTYPES_ROAMING = new int[] {1111, 1112, 1211, 1212, 1213, 1214, 4601, 4602,
				4603, 4604, 4605, 4606, 4607, 4608, 1219, 1224, 1225, 1226, 1227, 1220, 1221, 1222, 1223};

		private static final int[] CALLTYPES_MSG = new int[] {813, 814, 819, 820, 815, 821, 816, 817, 818, 822, 811,
				812, 622, 623, 1220, 1222, 1221, 1223};

		private static final int[] CALLTYPES_MMS = new int[] {819, 820, 821, 822, 811, 812, 623, 1222, 1223};

		private static final int[] CALLTYPES_SMS = new int[] {813, 814, 815, 816, 817, 818, 622, 1220, 1221};

		private static final int[] CALLTYPES_MMS_SEND = new int[] {819, 623};

		private static final int[] CALLTYPES_MSG_SEND = new int[] {813, 819, 818, 822, 811, 812, 622, 623, 1220, 1222};

		private static final int[] CALLTYPES_MSG_RECV = new int[] {814, 820, 815, 821, 816, 817, 1221, 1223};

		private static final int[] CALLTYPES_CISS = new int[] {311, 312, 313, 314, 511, 512, 513, 514, 315, 316, 317,
				318, 515, 516, 517, 518, 4201, 4202, 4203, 4204, 4401, 4402, 4403, 4404, 319, 519};

		private static final int[] CALLTYPES_MMCISS = new int[] {411, 412, 413, 414, 415, 416, 417, 418, 4301, 4302,
				4303, 4304, 419};

		private static final int[] CALLTYPES_DUAL = new int[] {815, 821, 622, 623, 111, 112, 113, 114, 611, 613, 614,
				612, 621, 119, 619, 620, 115, 116, 117, 118, 615, 617, 618, 616, 4501, 4503, 4504, 4502, 4105, 4106,
				4107, 4108, 4505, 4507, 4508, 4506, 511, 512, 513, 514, 515, 516, 517, 518, 519, 4401, 4402, 4403,
				4404, 6525, 6526, 6527, 6528, 6537, 6538, 6539, 6540, 6549, 6550, 6551, 6552, 6555, 6556, 6565, 6566,
				6567, 6568};

		/**
		 * addCall checks this table to decide whether the "#" suffix is added.
		 */
		private static final int[] CALLTYPES_INCOMMING_DUAL = new int[] {815, 821, 111, 112, 113, 114, 611, 613,
				614, 612, 119, 619, 620, 115, 116, 117, 118, 615, 617, 618, 616, 4501, 4503, 4504, 4502, 4105, 4106,
				4107, 4108, 4505, 4507, 4508, 4506, 511, 512, 513, 514, 515, 516, 517, 518, 519, 4401, 4402, 4403,
				4404};

		private static final int[] CALLTYPES_INCOMMING_VOLTE_DUAL = new int[] {815, 821, 111, 112, 113, 114, 611,
				613, 614, 612, 119, 619, 620, 115, 116, 117, 118, 615, 617, 618, 616, 4501, 4503, 4504, 4502, 4105,
				4106, 4107, 4108, 4505, 4507, 4508, 4506, 511, 512, 513, 514, 515, 516, 517, 518, 519, 4401, 4402,
				4403, 4404, 6525, 6526, 6527, 6528, 6555, 6556, 6565, 6566, 6567, 6568};

		private static final int[] CALLTYPES_RES = new int[] {14, 112, 613, 18, 116, 617, 4002, 4102, 4503, 4006,
				4106, 4507, 312, 512, 316, 516, 4202, 4402, 412, 416, 4302, 1212, 1216, 4602, 4606, 6518, 6522, 6526,
				6530, 6534, 6538, 6542, 6546, 6550, 6556, 6558, 6562, 6566};

		private static final int[] CALLTYPES_UNA = new int[] {15, 113, 614, 19, 117, 618, 4003, 4103, 4504, 4007,
				4107, 4508, 313, 513, 317, 517, 4203, 4403, 413, 417, 4303, 1213, 1217, 4603, 4607, 6519, 6523, 6527,
				6531, 6535, 6539, 6543, 6547, 6551, 6559, 6563, 6567};

		private static final int[] CALLTYPES_NONUM = new int[] {16, 114, 612, 20, 118, 616, 4004, 4104, 4502, 4008,
				4108, 4506, 314, 514, 318, 518, 4204, 4404, 414, 418, 4304, 1214, 1218, 4604, 4608, 6520, 6524, 6528,
				6532, 6536, 6540, 6544, 6548, 6552, 6560, 6564, 6568};

		private static final int[] CALLTYPES_SEND_CONFERENCE = new int[] {12, 6509};
		private static final int[] CALLTYPES_ROAMING_FIELD = new int[] {1112};
		private static final int[] CALLTYPES_VVM = new int[] {4};
		private static final int[] CALLTYPES_CALLMEFREE = new int[] {214, 6510};
		private static final int[] CALLTYPES_VTMESSAGECALL = new int[] {217};
		private static final int[] CALLTYPES_MESSAGECALL = new int[] {213, 6511};
		private static final int[] CALLTYPES_MPCS_RCS = new int[] {9001, 9002, 9003, 9004, 9005, 9006};
		private static final int[] CALLTYPES_MPCS_RCS_VOIP = new int[] {9001, 9002, 9003};
		private static final int[] CALLTYPES_MPCS_RCS_VT = new int[] {9004, 9005, 9006};

		/**
		 * Linear scan, fine for the table's few dozen entries; any value not listed, including
		 * negative ones, returns false.
		 */
		public static boolean isIncommingDualType(int val) {
			for (int type : CALLTYPES_INCOMMING_DUAL) {
				if (type == val) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns true only if val appears in the missed table; the first match ends the scan.
		 */
		public static boolean isMissedType(int val) {
			for (int type : CALLTYPES_MISSED) {
				if (type == val) {
					return true;
				}
			}
			return false;
		}
	} // calltypeFunc
}
