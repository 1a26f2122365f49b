/*
 * Holds two kinds of string constants: label keys whose value is the constant's own name, and date
 * and time patterns in SimpleDateFormat letter syntax.
 */
package com.velrodor.messenger.locale;

public class MessagingStringResource {

    public final static String global_label_YES = "global_label_YES";

    public final static String global_label_NO = "global_label_NO";

    public final static String global_label_DELETE = "global_label_DELETE";

    public final static String global_label_loading = "global_label_loading";

    public final static String global_error_no_network_label = "global_error_no_network_label";

    /**
     * Abbreviated weekday and month, unpadded day, and 12-hour time with an AM/PM marker.
     */
    public final static String DATE_EEE_MMM_d_h_mm_a = "EEE, MMM d, h:mm a";

    /**
     * The three spaces between date and time are copied literally into the output.
     */
    public final static String DATE_MM_dd_yyyy_h_mm_a = "MM/dd/yyyy   h:mm a";

    public final static String DATE_MM_dd_yyyy = "MM/dd/yyyy";

    /**
     * Four E letters give the full weekday name rather than the abbreviation.
     */
    public final static String DATE_EEE = "EEEE";

    public final static String Date_dd_MMMM_hh_mm = "dd MMMM, hh:mm";

    public final static String TIME_h_mm_a = "h:mm a";

    /**
     * hh pads the hour to two digits, and z appends a time zone name.
     */
    public final static String TIME_hh_mm_a_z = "hh:mm a z";

    public final static String TIME_hh_mm_a = "hh:mm a";

    /**
     * A single d gives the day of month without a leading zero.
     */
    public final static String DATE_DAY = "d";

    public final static String Date_MMM_dd = "MMM dd";

    public final static String Date_MM_dd = "MM/dd";

    public final static String Date_MM_dd_yy = "MM/dd/yy";

    public final static String DATE_MMM_DD_YYYY = "MMM dd, yyyy";

    public final static String DATE_EEE_MMM_DD_YYYY = "EEE MMM dd, yyyy";

    public final static String DATE_YYYY = "yyyy";

    public final static String DATE_DD_MMM_YYYY = "dd MMM yyyy";

}
