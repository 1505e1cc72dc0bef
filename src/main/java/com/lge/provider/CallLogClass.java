/*
 * Reaches dual-SIM telephony calls through reflection, so the same code runs whether a device
 * exposes Gemini-style methods on TelephonyManager, an MSimTelephonyManager, or neither.
 * isMultiSimEnabled probes the Gemini path first and stores the result in a shared static flag.
 * The per-subscription getters branch on that flag, so isMultiSimEnabled must run before them or
 * they take the MSimTelephonyManager path. Every lookup goes through getMethod, and callers catch
 * and log each reflective failure, so they see false or null instead of an exception.
 */
package com.lge.provider;

import android.telephony.MSimTelephonyManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class CallLogClass {
    /**
     * Holds only static members; the two manager fields are overwritten by each getter that uses
     * them, so they keep whichever manager was fetched last rather than acting as a cache.
     */
    public static class MTelephonyManager {
        private static TelephonyManager mTManager = null;
        private static MSimTelephonyManager mSimTManager = null;

        /**
         * False until isMultiSimEnabled runs, then keeps the last computed value, so a change on
         * the device is seen only on the next isMultiSimEnabled call.
         */
        private static boolean mtkGeminiSupport = false;

        /**
         * Looks up getDefault on TelephonyManager, which the Gemini getters call. Any failure
         * returns null.
         */
        public static TelephonyManager getDefault() {
            TelephonyManager tmanager = null;
            try {
                // Null parameter types select the no-argument getDefault, and invoke(null) works
                // because that method is static.
                Method LGGetDefault = CallLogClass.getMethod("android.telephony.TelephonyManager", "getDefault", null);
                tmanager = (TelephonyManager) LGGetDefault.invoke(null);
            } catch (Exception e) {
                Log.d("LGCallLogClass", "it does not exist TelephonyManager.getDefault");
            }

            return tmanager;
        }

        /**
         * Same lookup as getDefault but on MSimTelephonyManager; where that class is absent
         * Class.forName throws and null is returned. The success log is written before invoke, so
         * it records that the method was found, not that a manager came back.
         */
        public static MSimTelephonyManager getDefaultMSim() {
            MSimTelephonyManager msmanager = null;
            try {
                Method LGGetDefaultMSim = CallLogClass.getMethod("android.telephony.MSimTelephonyManager", "getDefault", null);
                Log.d("LGCallLogClass", "it exist MSimTelephonyManager.getDefault#########");
                msmanager = (MSimTelephonyManager) LGGetDefaultMSim.invoke(null);
            } catch (Exception e) {
                Log.d("LGCallLogClass", "it does not exist MSimTelephonyManager.getDefault");
            }

            return msmanager;
        }

        /**
         * Returns true as soon as the Gemini check succeeds, without touching
         * MSimTelephonyManager. Otherwise it asks MSimTelephonyManager and reports false if the
         * class, the manager or the method is missing. A null Boolean from invoke would fail
         * unboxing and also end in the catch as false.
         */
        public static boolean isMultiSimEnabled() {
            boolean isMultiSimFlag = false;
            // This is the only assignment of the shared Gemini flag that the other getters read.
            mtkGeminiSupport = isMultiSimEnabledGemini();

            if (mtkGeminiSupport) {
                Log.d("LGCallLogClass", "it is Gemini Dual SIM");
                return true;
            } else {
                try {
                    mSimTManager = getDefaultMSim();
                    if (mSimTManager != null) {
                        Method LGIsMultiSimEnabled = CallLogClass.getMethod("android.telephony.MSimTelephonyManager", "isMultiSimEnabled", null);
                        isMultiSimFlag = (Boolean) LGIsMultiSimEnabled.invoke(mSimTManager);
                    }
                } catch (Exception e) {
                    isMultiSimFlag = false;
                    Log.d("LGCallLogClass", "it does not support multi sim");
                }
            }
            return isMultiSimFlag;
        }

        /**
         * The subscription index is passed through unchanged with no range check, so an index the
         * platform rejects surfaces here as an exception caught below, giving null.
         */
        public static String getSimSerialNumber(int aSubscription) {
            if (mtkGeminiSupport) {
                return getSimSerialNumberGemini(aSubscription);
            } else {
                String simInfo = null;
                try {
                    mSimTManager = getDefaultMSim();
                    if (mSimTManager == null) {
                        return simInfo;
                    }
                    // The parameter types must match the int signature exactly; int.class finds
                    // the method, while Integer.class would not.
                    Class[] parameterTypes = new Class[] {int.class};
                    Object[] arguments = new Object[] {aSubscription};
                    Method LGGetSimSerialNumber = CallLogClass.getMethod("android.telephony.MSimTelephonyManager", "getSimSerialNumber",
                            parameterTypes);
                    simInfo = (String) LGGetSimSerialNumber.invoke(mSimTManager, arguments);
                } catch (Exception e) {
                    Log.d("LGCallLogClass", "it does not exist MSimTelephonyManager.getSimSerialNumber : " + e);
                }
                return simInfo;
            }
        }

        /**
         * Branches on the Gemini flag the same way getSimSerialNumber does; on the
         * MSimTelephonyManager path a missing manager or any reflective failure yields null.
         */
        public static String getLine1Number(int aSubscription) {
             String simInfo = null;
            if (mtkGeminiSupport) {
                simInfo = getLine1NumberGemini(aSubscription);
                return simInfo;
            }
             else {
                 simInfo = MTelephonyManager.getSimSerialNumber(aSubscription);
                 if (!TextUtils.isEmpty(simInfo)) {
                     return simInfo;
                 }

                try {
                    mSimTManager = getDefaultMSim();
                    if (mSimTManager == null) {
                        return null;
                    }
                    Class[] parameterTypes = new Class[] {int.class};
                    Object[] arguments = new Object[] {aSubscription};
                    Method LGGetLine1Number = CallLogClass.getMethod("android.telephony.MSimTelephonyManager", "getLine1Number",
                            parameterTypes);
                    simInfo = (String) LGGetLine1Number.invoke(mSimTManager, arguments);
                } catch (Exception e) {
                    Log.d("LGCallLogClass", "it does not exist MSimTelephonyManager.getLine1Number : " + e);
                    simInfo = null;
                }
            }
            return simInfo;
        }

        public static String getLine1Number() {
            String simInfo = null;
            try {
                mSimTManager = getDefaultMSim();
                if (mSimTManager == null) {
                    return simInfo;
                }
                Method LGGetSimSerialNumber = CallLogClass.getMethod("android.telephony.TelephonyManager", "getSimSerialNumber", null);
                simInfo = (String) LGGetSimSerialNumber.invoke(mSimTManager);
            } catch (Exception e) {
                Log.d("LGCallLogClass", "it does not exist TelephonyManager.getLine1Number : " + e);
            }
            return simInfo;
        }

        // MTK
        public static boolean isMultiSimEnabledGemini() {
            // Asks TelephonyManager for a public isMultiSimEnabled through reflection. Where no
            // such public method exists, the lookup throws and this reports false, which sends
            // isMultiSimEnabled on to the MSimTelephonyManager path.
            boolean isMultiSimFlag = false;
            try {
                mTManager = getDefault();
                if (mTManager != null) {
                    Method LGIsMultiSimEnabled = CallLogClass.getMethod("android.telephony.TelephonyManager", "isMultiSimEnabled", null);
                    isMultiSimFlag = (Boolean) LGIsMultiSimEnabled.invoke(mTManager);
                }
            }
            catch (Exception e) {
                isMultiSimFlag = false;
                Log.d("LGCallLogClass", "it does not support Gemini Dual SIM");
            }
            return isMultiSimFlag;
        }

        /**
         * Gemini counterpart of getSimSerialNumber, calling getSimSerialNumberGemini(int) on
         * TelephonyManager; returns null if the manager or the method is missing.
         */
        public static String getSimSerialNumberGemini(int aSubscription) {
            String simInfo = null;
            try {
                mTManager = getDefault();
                if (mTManager == null) {
                    return simInfo;
                }
                Class[] parameterTypes = new Class[] {int.class};
                Object[] arguments = new Object[] {aSubscription};
                Method LGGetSimSerialNumber = CallLogClass.getMethod("android.telephony.TelephonyManager", "getSimSerialNumberGemini",
                        parameterTypes);
                simInfo = (String) LGGetSimSerialNumber.invoke(mTManager, arguments);
            }
            catch (Exception e) {
                Log.d("LGCallLogClass", "it does not exist MSimTelephonyManager.getSimSerialNumber : " + e);
            }
            return simInfo;
        }

        /**
         * Gemini counterpart of getLine1Number(int), reached from there only when the shared flag
         * is set.
         */
        public static String getLine1NumberGemini(int aSubscription) {
            String simInfo = MTelephonyManager.getSimSerialNumberGemini(aSubscription);
            if (!TextUtils.isEmpty(simInfo)) {
                 return simInfo;
            }


            try {
                mTManager = getDefault();
                if (mTManager == null) {
                    return null;
                }
                Class[] parameterTypes = new Class[] {int.class};
                Object[] arguments = new Object[] {aSubscription};
                Method LGGetLine1Number = CallLogClass.getMethod("android.telephony.TelephonyManager", "getLine1NumberGemini",
                        parameterTypes);
                simInfo = (String) LGGetLine1Number.invoke(mTManager, arguments);
            }
            catch (Exception e) {
                Log.d("LGCallLogClass", "it does not exist MSimTelephonyManager.getLine1Number : " + e);
                simInfo = null;
            }
            return simInfo;
        }
    }

    /**
     * Shared reflective lookup: resolves the class by name and then its public method, where a
     * null parameterTypes means a no-argument method. Its checked exceptions are left to callers,
     * each of which catches Exception and degrades to null or false.
     */
    public static Method getMethod(String className, String methodName, Class[] parameterTypes)
            throws ClassNotFoundException, SecurityException, NoSuchMethodException {
        Class<?> callClass = Class.forName(className);
        return callClass.getMethod(methodName, parameterTypes);
    }
}
