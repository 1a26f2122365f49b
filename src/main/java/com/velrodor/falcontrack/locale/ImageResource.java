/*
 * Holds drawable resource names as string constants, not integer resource ids. Most of them name
 * selector drawables for navigation drawer items; one names an edit icon.
 */
package com.velrodor.falcontrack.locale;

public class ImageResource {

    public static final String ic_guardian_edit = "ic_guardian_edit";

    /**
     * Each drawer entry maps to a selector drawable name, except the menu entry below, which uses
     * the logo drawable.
     */
    public static final String NAV_DRAWER_ITEM_ICON_HELP = "menu_help_selector";
    public static final String NAV_DRAWER_ITEM_ICON_EMAIL_US = "menu_email_selector";
    public static final String NAV_DRAWER_ITEM_ICON_MESSENGER = "menu_messenger_selector";
    public static final String NAV_DRAWER_ITEM_ICON_LOGOUT = "menu_logout_selector";
    public static final String NAV_DRAWER_ITEM_ICON_MENU = "ic_logo";
    public static final String NAV_DRAWER_ITEM_ICON_USERS= "menu_users_selector";
    public static final String NAV_DRAWER_ITEM_ICON_GROUPS= "menu_groups_selector";
    public static final String NAV_DRAWER_ITEM_ICON_TIMELINE= "menu_timeline_selector";
    public static final String NAV_DRAWER_ITEM_ICON_RATE_APP= "menu_rate_app_selector";
    public static final String NAV_DRAWER_ITEM_ICON_SETTINGS= "menu_settings_selector";
    /**
     * Unlike its neighbours, this constant's name has no ICON_ part, but its value is a selector
     * name like theirs.
     */
    public static final String NAV_DRAWER_ITEM_ORGANIZATIONS= "menu_organizations_selector";
    public static final String NAV_DRAWER_ITEM_ICON_RELOAD = "menu_reload_selector";
    public static final String NAV_DRAWER_ITEM_ICON_REPORT_BUG = "menu_report_bug_selector";
    public static final String NAV_DRAWER_ITEM_ICON_PLACES = "menu_places_selector";





}
