/*
 * Checks what CallLog.Calls.addCall writes to the call log provider. logged adds one call for a
 * named caller and returns the number and name of the last insert as "number/name". Restricted,
 * payphone, unknown and empty numbers become placeholder numbers with the name dropped. The real
 * number is kept when the flags ask for it or the call is outgoing.
 */
package com.lge.safetycare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telecom.TelecomManager;

import com.android.internal.telephony.CallerInfo;
import com.lge.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
    private static String logged(String number, int presentation, int type, boolean showP1, boolean showEmpty) {
        CallerInfo ci = new CallerInfo();
        ci.name = "Kim";
        CallLog.Calls.addCall(ci, Host.app(), number, presentation, type, 0, 0, null, showP1, showEmpty, false, false);
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(Host.app().getContentResolver()).getInsertStatements();
        // Insert statements pile up on the shadow resolver, so the last one is the call just
        // added.
        ShadowContentResolver.InsertStatement last = inserts.get(inserts.size() - 1);
        return last.getContentValues().getAsString("number") + "/" + last.getContentValues().getAsString("name");
    }

    @Test
    public void presentationsBecomePlaceholders() {
        int sms = 813;
        assertEquals("-2/", logged("0311110001", TelecomManager.PRESENTATION_RESTRICTED, sms, false, false));
        assertEquals("-3/", logged("0311110001", TelecomManager.PRESENTATION_PAYPHONE, sms, false, false));
        assertEquals("-1/", logged("0311110001", TelecomManager.PRESENTATION_UNKNOWN, sms, false, false));
        assertEquals("-4/", logged("", TelecomManager.PRESENTATION_ALLOWED, sms, false, true));
        assertEquals("-1/", logged("", TelecomManager.PRESENTATION_ALLOWED, sms, false, false));
        assertEquals("0311110001/Kim", logged("0311110001", TelecomManager.PRESENTATION_RESTRICTED, sms, true, false));
        // An outgoing call keeps its number even when restricted, with the dashes removed.
        assertEquals("0311110001/Kim", logged("031-111-0001", TelecomManager.PRESENTATION_RESTRICTED,
                android.provider.CallLog.Calls.OUTGOING_TYPE, false, false));
        // An address containing @ is written as given, dashes included.
        assertEquals("a-b@c.d/Kim", logged("a-b@c.d", TelecomManager.PRESENTATION_ALLOWED, sms, false, false));
    }

    @Test
    public void koreanOperatorRules() {
        // The country and operator system properties change the rules. Under the first operator a
        // restricted number is kept. Under the second the dashes are stripped, and type 815 gets a
        // trailing # while type 813 does not.
        ShadowSystemProperties.override("ro.build.target_country", "KR");
        ShadowSystemProperties.override("ro.build.target_operator", "KT");
        assertEquals("0311110001/Kim", logged("0311110001", TelecomManager.PRESENTATION_RESTRICTED, 813, false, false));
        ShadowSystemProperties.override("ro.build.target_operator", "LGU");
        assertEquals("01012345678#/Kim", logged("010-1234-5678", TelecomManager.PRESENTATION_ALLOWED, 815, false, false));
        assertEquals("01012345678/Kim", logged("010-1234-5678", TelecomManager.PRESENTATION_ALLOWED, 813, false, false));
    }
}
