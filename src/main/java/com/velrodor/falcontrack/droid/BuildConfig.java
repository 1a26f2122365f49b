package com.velrodor.falcontrack.droid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velrodor.falcontrack.droid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "V0.1.4";
  // the system properties falcontrack.http.server and falcontrack.mqtt.server point runs and tests elsewhere
  public static final String HTTP_SERVER_BASE_URL = System.getProperty("falcontrack.http.server", "https://app.example");
  public static final String MQTT_SERVER_BASE_URL = System.getProperty("falcontrack.mqtt.server", "ssl://msg.app.example:8883");
  public static final String BUILD_NAME = "V0.1.4";
  public static final int CURRENT_APP_DATA_VERSION = 3;
  public static final int BUILD_ID = 14;
}
