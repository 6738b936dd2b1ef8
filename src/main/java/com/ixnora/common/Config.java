package com.ixnora.common;

import android.os.Environment;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * Config variables and constants.
 */
public class Config
{
	// build version management
	public static final String CONFIG_PACKAGE_NAME = "/ixnora/mobilepc/config";
	public static final String DEBUG_VERSION = "version";
	public static final String DEBUG_BUILD = "build";
	/**
	 * The preferences node is created when the class loads.
	 */
	public static final Preferences CONFIG_PREFERENCES = Preferences.userRoot().node(CONFIG_PACKAGE_NAME);
	public static final boolean DEBUG = false;

	// application master data
	public static final String SERVICE_DOMAIN = "app.service.example";
	public static final int GPS_TIMEOUT = 60000; // GPS timeout in milliseconds
	public static final int TRACKING_INTERVAL = 60000; // Position tracking interval
	/**
	 * Intervals in milliseconds: 30 s, 1 min, 5 min, 10 min and 30 min.
	 */
	public static final int AUTOUPDATE_TASKLIST_INTERVALS[] = {30000, 60000, 300000, 600000, 1800000};
	public static final int GPS_MAX_DECIMALS = 6; // Max decimals for gps coords

	// server paths
	public static final String SERVICE_PATH = "/app/api/ws/mobile?wsdl";
    public static final String DEFAULT_MAP_TYPE = "OSM_BASIC";
    public static final String MAP_URL = "https://" + SERVICE_DOMAIN + "/map/";
    public static final int MAP_HEIGHT = 640;
    public static final int MAP_WIDTH = 640;
    public static final int MAPLEVELS = 4;
    /**
     * MAPLEVEL_ZOOMLEVELS and MAPLEVEL_PARAMETERS are parallel arrays indexed by map level. Both
     * must hold MAPLEVELS entries.
     */
    public static final int MAPLEVEL_ZOOMLEVELS[] = {0, -2, -4, -6};
    public static final String MAPLEVEL_PARAMETERS[] = {
            "",
            "",
            "&mapLayer=" + DEFAULT_MAP_TYPE + "&noFeatures=true",
            "&mapLayer=" + DEFAULT_MAP_TYPE + "&noFeatures=true"};

	// application specific settings
	public static final String VERSION = "9.7.1";
	public static final String APP_CODE = "ERP";
	public static final String DEVICE = "ANDROID";
	public static final String ENCODING = "UTF-8";
    /**
     * Must be a key of CAMERA_RESOLUTION.
     */
    public static final String DEFAULT_CAMERA_SIZE = "2";

    public static final int MAXIMUM_ATTACHMENT_SIZE = 10; // Maximum attachment size
    public static final int MAXIMUM_MESSAGE_LENGTH = 1000; // Max length of message input
    public static final int MAXIMUM_ACTION_LOG_LENGTH = 400; // Max length of action log input

	// folder on external storage used for pictures and attachments
	public static final String EXTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MHG_MOBILE/";
	public static final String SAVE_PATH = new File(Environment.getExternalStorageDirectory(), "MHG_MOBILE/").getPath();

    /**
     * The map itself is unmodifiable, but the int arrays inside it can still be changed.
     */
    public static final Map<String, int[]> CAMERA_RESOLUTION = Collections.unmodifiableMap(new HashMap<String, int[]>() {{
        put("1", new int[] {640, 480});
        put("2", new int[] {1024, 768});
        put("3", new int[] {1600, 1200});
    }});

    // Debug stuff
    public static final boolean ALLOW_TRACKING = true;
    public static final boolean SHOW_DEBUG_MESSAGES = false;
    public static final boolean USE_DEBUG_TIMESTAMPS = true;

    /**
	 * Set current build and version to the preferences registry.
	 */
	public static void writeVersionToRegister()
	{
		CONFIG_PREFERENCES.put(DEBUG_VERSION, VERSION);
		// DEBUG is a constant false, so this always stores "release".
		CONFIG_PREFERENCES.put(DEBUG_BUILD, (DEBUG ? "debug" : "release"));
	}

	/**
	 * Return the build device as string
	 *
	 * @return device
	 */
	public static String getDevice() {
        return DEVICE;
    }

    /**
     * Return the version of the application.
     *
     * @return version
     */
    public static String getVersion() {
        return VERSION;
    }
}
