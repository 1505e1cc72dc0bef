/*
 * Holds the content URIs that the provider in this package matches, as one pair for each contact
 * group: emergency, nonusage, cbs and myloc. Each pair is a whole-group URI plus the same path
 * with a trailing slash, to which a numeric row id is appended.
 */
package com.lge.safetycare.data;

import android.net.Uri;
import android.provider.BaseColumns;

public final class EContact {
   
    private EContact(){}
    
    /**
     * Implementing BaseColumns supplies the _id column name; the provider keeps all four groups in
     * one econtact table, told apart by its type column.
     */
    public static final class Number implements BaseColumns {
    
        private Number(){}
        
        public static final Uri CONTENT_EMERGENCY_URI = 
            Uri.parse("content://com.lge.safetycare/econtact/emergency");
        public static final Uri CONTENT_ID_EMERGENCY_URI_BASE = 
            Uri.parse("content://com.lge.safetycare/econtact/emergency/");

        public static final Uri CONTENT_NONUSAGE_URI = 
            Uri.parse("content://com.lge.safetycare/econtact/nonusage");
        public static final Uri CONTENT_ID_NONUSAGE_URI_BASE = 
            Uri.parse("content://com.lge.safetycare/econtact/nonusage/");

        public static final Uri CONTENT_CBS_URI = 
            Uri.parse("content://com.lge.safetycare/econtact/cbs");
        public static final Uri CONTENT_ID_CBS_URI_BASE = 
            Uri.parse("content://com.lge.safetycare/econtact/cbs/");
        
        public static final Uri CONTENT_MYLOC_URI = 
            Uri.parse("content://com.lge.safetycare/econtact/myloc");
        public static final Uri CONTENT_ID_MYLOC_URI_BASE = 
            Uri.parse("content://com.lge.safetycare/econtact/myloc/");
        
    }
}
