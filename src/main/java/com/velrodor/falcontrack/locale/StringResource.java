/*
 * Holds string constants of two kinds: text keys whose value equals the constant's own name, for
 * labels, errors and screen titles, and date and time patterns in java.text.SimpleDateFormat
 * syntax. Nothing here formats or looks anything up; the class only supplies these strings.
 */
package com.velrodor.falcontrack.locale;

public class StringResource {


    /**
     * Each key's value is exactly its constant name.
     */
    public static final String global_label_DELETE = "global_label_DELETE";
    public static final String global_label_YES = "global_label_YES";
    public static final String global_label_NO = "global_label_NO";
    public static final String global_label_loading = "global_label_loading";

    public static final String global_error_no_network_label = "global_error_no_network_label";

    /**
     * In these patterns, dd is a two-digit day, MMM an abbreviated month name, MMMM the full month
     * name, and yyyy a four-digit year.
     */
    public static final String DATE_DD_MMM_YYYY = "dd MMM yyyy";
    public static final String Date_dd_MMMM_hh_mm = "dd MMMM, hh:mm";
    public static final String Date_MMM_dd = "MMM dd";
    public static final String DATE_MMMM_DD_YYYY = "MMMM dd, yyyy";
    public static final String DATE_MMM_DD_YYYY = "MMM dd, yyyy";
    /**
     * MM gives a two-digit month number instead of a month name.
     */
    public static final String DATE_MM_dd_yyyy = "MM/dd/yyyy";

    /**
     * The three spaces between date and time are literal and appear in the formatted output.
     */
    public static final String DATE_MM_dd_yyyy_h_mm_a = "MM/dd/yyyy   h:mm a";
    public static final String DATE_MMMM_DD_YYYY_h_mm_a = "MMMM dd, yyyy   h:mm a";
    /**
     * EEE gives an abbreviated weekday name.
     */
    public static final String DATE_EEE_MMM_DD_YYYY = "EEE MMM dd, yyyy";

    /**
     * A single d gives the day without zero padding.
     */
    public static final String DATE_EEE_MMM_d_h_mm_a = "EEE, MMM d, h:mm a";


    /**
     * yy gives a two-digit year.
     */
    public static final String Date_MM_dd_yy = "MM/dd/yy";
    public static final String Date_MM_dd = "MM/dd";

    public static final String DATE_DAY = "d";
    /**
     * Despite the constant name, EEEE gives the full weekday name.
     */
    public static final String DATE_EEE = "EEEE";
    public static final String DATE_YYYY = "yyyy";

    /**
     * HH is the 24-hour clock, 0 to 23.
     */
    public static final String TIME_HH_mm = "HH:mm";
        public static final String TIME_HH_mm_ss = "HH:mm:ss";
    /**
     * h and hh are the 12-hour clock; hh pads to two digits, and a adds the AM/PM marker.
     */
    public static final String TIME_h_mm_a = "h:mm a";
    public static final String TIME_hh_mm_a = "hh:mm a";
    /**
     * z appends the time zone name.
     */
    public static final String TIME_hh_mm_a_z = "hh:mm a z";

    /**
     * SSS adds milliseconds as three digits.
     */
    public static final String TIME_HH_mm_ss_SSS = "HH:mm:ss.SSS";


    /**
     * Keys for login warnings and errors.
     */
    public static final String login_warning_DATA_LOSS = "login_warning_DATA_LOSS";
    public static final String login_error_CREDENTIALS_INVALID = "login_error_CREDENTIALS_INVALID";
    public static final String login_error_PHONENUMBER_INVALID = "login_error_PHONENUMBER_INVALID";
    public static final String login_error_COUNTRY_INVALID = "login_error_COUNTRY_INVALID";



    /**
     * Keys for screen and menu titles.
     */
    public static final String title_groups = "title_groups";
    public static final String title_users = "title_users";
    public static final String title_messenger = "title_messenger";
    public static final String title_email_us = "title_email_us";
    public static final String title_logout = "title_logout";
    public static final String title_timeline = "title_timeline";
    public static final String title_rate_app = "title_rate_app";
    public static final String title_settings = "title_settings";
    public static final String title_privacy_policy = "title_privacy_policy";
    public static final String title_organizations = "title_organizations";
    public static final String title_subscription = "title_subscription";

    /**
     * The sos variant is a separate key from the plain followers title.
     */
    public static final String title_member_followers = "title_member_followers";
    public static final String title_sos_member_followers = "title_sos_member_followers";

    public static final String title_member_following = "title_member_following";
    public static final String title_reload_profile = "title_reload_profile";

    /**
     * Request and invitation titles each come in plain and member-prefixed forms.
     */
    public static final String title_sent_requests = "title_sent_requests";
    public static final String title_received_requests = "title_received_requests";
    public static final String title_member_received_requests = "title_member_received_requests";
    public static final String title_member_sent_requests = "title_member_sent_requests";

    public static final String title_sent_invitations = "title_sent_invitations";
    public static final String title_received_invitations = "title_received_invitations";
    public static final String title_member_received_invitations = "title_member_received_invitations";
    public static final String title_member_sent_invitations = "title_member_sent_invitations";

    public static final String title_member_blocked = "title_member_blocked";
    public static final String title_report_bug = "title_report_bug";
    public static final String title_places = "title_places";


}
