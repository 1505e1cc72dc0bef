/*
 * Keeps one static flag, off by default, that callers set and read to decide whether sensitive
 * data may be logged.
 */
package com.lge.safetycare;

public class LogConfig {

	private static boolean mDebugPrivacy = false; // to log sensitive data.

    public static void setPrivacy(boolean on) {
        mDebugPrivacy = on;
    }

    public static boolean getPrivacy() {
        return mDebugPrivacy;
    }
}
