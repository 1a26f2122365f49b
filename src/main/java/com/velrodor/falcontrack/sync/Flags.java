/*
 * Holds string keys for persisted settings and sync markers, and every constant's value is exactly
 * its own identifier. Callers pass these keys to a key-value store, as GeoConfigDAO does with the
 * GeoConfig sync timestamp.
 */
package com.velrodor.falcontrack.sync;

public class Flags {
	public static final String flag_AUTH_TOKEN					= "flag_AUTH_TOKEN";
	public static final String Flag_USER_PHONE_NUMBER			= "Flag_USER_PHONE_NUMBER";
	public static final String Flag_ONBOARD_STEP				= "Flag_ONBOARD_STEP";

	/**
	 * These are per-DTO last-sync timestamp keys. Changing one of these strings changes the stored
	 * key, so a value saved under the old text is no longer found and the reader gets its fallback
	 * instead.
	 */
	public static final String Flag_GeoDTO_LastSyncDateTime = "Flag_GeoDTO_LastSyncDateTime";
	public static final String Flag_GeoInterestDTO_LastSyncDateTime = "Flag_GeoInterestDTO_LastSyncDateTime";
	public static final String Flag_GeoConfigDTO_LastSyncDateTime = "Flag_GeoConfigDTO_LastSyncDateTime";
	public static final String Flag_GeoEventDTO_LastSyncDateTime = "Flag_GeoEventDTO_LastSyncDateTime";
	public static final String Flag_GeoGroupDTO_LastSyncDateTime = "Flag_GeoGroupDTO_LastSyncDateTime";
	public static final String Flag_TRACK_CONFIG = "Flag_TRACK_CONFIG";
	public static final String Flag_SHOW_TOUR = "Flag_SHOW_TOUR";
	public static final String Flag_MYDATA_SYNCED = "Flag_MYDATA_SYNCED";
	public static final String Flag_FROM_LOGIN_FLOW = "Flag_FROM_LOGIN_FLOW";
	public static final String Flag_USER_COUNTRY_ISO_CODE = "Flag_USER_COUNTRY_ISO_CODE";
	public static final String Flag_USER_COUNTRY_DIAL_CODE = "Flag_USER_COUNTRY_DIAL_CODE";
	public static final String flag_UserDTO_SyncDateTime = "flag_UserDTO_SyncDateTime";
	public static final String Flag_LATESET_TAC_VERSION ="Flag_LATESET_TAC_VERSION";
	public static final String Flag_PREVIOUS_USER_UUID = "Flag_PREVIOUS_USER_UUID";
}
