package com.velrodor.falcontrack.droid.ui.contacts;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.velrodor.falcontrack.droid.util.ContactUtil;

 /**
  * Query definition for the phone-number loader. Rows with an empty display name, or outside a
  * visible group, are excluded. The index constants below must follow the PROJECTION order.
  */
 public interface ContactsQuery {

     // An identifier for the loader
     final static int QUERY_ID = 1;

     // A content URI for the phone numbers table
     final static Uri CONTENT_URI = Phone.CONTENT_URI;

     // A content URI for filtering the phone numbers table
     final static Uri FILTER_URI = Phone.CONTENT_FILTER_URI;

     // The selection for the query
     @SuppressLint("InlinedApi")
     final static String SELECTION = (ContactUtil.hasHoneycomb() ? Phone.DISPLAY_NAME_PRIMARY : Phone.DISPLAY_NAME) + "<>''" + " AND " + Phone.IN_VISIBLE_GROUP + "=1";


     // The sort order for the returned Cursor
     @SuppressLint("InlinedApi")
     final static String SORT_ORDER = ContactUtil.hasHoneycomb() ? Phone.SORT_KEY_PRIMARY : Phone.DISPLAY_NAME_PRIMARY;

     // The projection for the CursorLoader query
     @SuppressLint("InlinedApi")
     final static String[] PROJECTION = {

             //   ID
             Phone._ID,

             Phone.LOOKUP_KEY,

             Phone.DISPLAY_NAME_PRIMARY,

             ContactUtil.hasHoneycomb() ? Phone.PHOTO_THUMBNAIL_URI : Phone._ID,

             Phone.NUMBER,

             ContactUtil.hasHoneycomb() ? Phone.SORT_KEY_PRIMARY : Phone.DISPLAY_NAME

     };

     // The query column numbers which map to each value in the projection
     final static int ID = 0;
     final static int LOOKUP_KEY = 1;

     final static int DISPLAY_NAME = 2;
     /**
      * Holds the thumbnail URI on Honeycomb and later, otherwise _ID. loadContactThumbnail handles
      * both forms.
      */
     final static int PHOTO_THUMBNAIL_DATA = 3;
     final static int PHONE_NUMBER = 4;


     final static int SORT_KEY = 5;

     /**
      * Indexes into PROJECTION that are passed to ContactCursorLoader. Currently only the phone
      * number column.
      */
     public static final int[] DISTINCT_COLUMNS = {PHONE_NUMBER};
 }
