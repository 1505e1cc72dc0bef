/*
 * Cleans up message text and reports how FrameworksUtils would divide it, either as a count or as
 * the first fragment; each static method stands alone and keeps no state.
 */
package com.lge.safetycare.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class StringUtils {

    /**
     * Null or empty input comes back unchanged; any other input comes back trimmed.
     */
    public static String trim(String str) throws UnsupportedEncodingException {


        if (str != null && str.length() > 0) {

            str = str.trim();
            String[] states={"\n"," "};

            // Strip any remaining trailing newlines or spaces one character at a time
            while(true) {
                boolean flag = false;

                for (String i : states) {
                    if (str.endsWith(i)) {
                        flag=true;
                        break;
                    }
                }
                // The loop ends as soon as neither a newline nor a space ends the string.
                if(flag==false) break;
                str=str.substring(0,str.length()-1);
            }
        }
        return str;
    }
    public static int getMsgCount(String content) {
        // Only element 0 of the returned array is taken as the count.
        int[] ret = FrameworksUtils.calculateLength(content, false, false);
        Log.v("StringUtils", "[getMsgCount] return:" + ret[0]);
        return ret[0];
    }
    public  static  String getFirstFragment(String content)
    {

        ArrayList<String> fragments = null;
        String firstFragment=null;

        fragments=FrameworksUtils.divideMessage(content);

        // A null or empty fragment list leaves the result null, so callers must handle null.
        if(fragments!=null && fragments.size()>=1)
        {

            Log.v("StringUtils", "[getFirstFragment] return:" + fragments.get(0));
            firstFragment=fragments.get(0);
        }
        return firstFragment;
    }
}
