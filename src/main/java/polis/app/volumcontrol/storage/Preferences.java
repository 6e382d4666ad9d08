package polis.app.volumcontrol.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton class which handles reading/writing application preferences
 * stored in shared preferences
 * 
 */
public class Preferences {

	private static Preferences instance = null;

	// shared preferences name
	private static final String SHARED_PREFERENCES_NAME = "VOLUMECONTROLFREE";
	// shared preferences editor and shared preferences instances
	private SharedPreferences.Editor editor;
	private SharedPreferences preferences;
	// Date to show interstitial
    public static final String DATE_TO_SHOW_INTERSTITIAL = "date_to_show_interstitial";
	// program run count
	public static final String RUN_COUNT = "RunCount";
	// __wifi settings__
	// remember last used network id/ssid
	public static final String WIFI_NETWORK_ID = "wifi_network_id";
	public static final String WIFI_NETWORK_SSID = "wifi_network_ssid";
	// y coordinate used by the widget's set-volume action
	public static final String WIDGET_SET_VOLUME_Y_RATIO = "widget_set_volume_y_coordinate";
	// last used profile
	public static final String LAST_USED_PROFILE = "last_used_profile";
	public static final String MAKE_POINT = "point";

	public static final String IS_FIRST_RUN = "is_first_app_run";

	// constructor
	private Preferences() {
	}

	/**
	 * Lazily creates the single instance. The check is unsynchronized, and every getter and setter
	 * needs init() to have run first, or preferences and editor are still null.
	 */
	public static Preferences getInstance() {
		if (instance == null) {
			instance = new Preferences();
		}
		return instance;
	}

	/**
	 * Opens the private preferences file and keeps one editor that all setters share, so
	 * each apply or commit also writes any edits still pending on it.
	 */
	public void init(Context context) {
		preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

    /**
     * Uses apply(), which returns at once and writes in the background, unlike the setters that
     * call commit() and block until the write completes.
     */
    public void setDateToShowInterstitial(long interstitialShownOn) {
        editor.putLong(DATE_TO_SHOW_INTERSTITIAL, interstitialShownOn);
        editor.apply();
    }

	public void setWifiNetworkSsid(String ssid) {
		editor.putString(WIFI_NETWORK_SSID, ssid);
		editor.commit();
	}

	public void setPoint(boolean point) {
		editor.putBoolean(MAKE_POINT, point);
		editor.commit();
	}

	public int getRunCount() {
		return preferences.getInt(RUN_COUNT, 0);
	}

	public void setFirstAppRun(boolean firstAppRun) {
		editor.putBoolean(IS_FIRST_RUN, firstAppRun);
		editor.commit();
	}

	public void setRunCount(int runCount) {
		this.editor.putInt(RUN_COUNT, runCount);
		this.editor.commit();
	}

	public void setWifiNetworkId(int networkId) {
		editor.putInt(WIFI_NETWORK_ID, networkId);
		editor.commit();
	}

	public void setLastUsedProfile(String profile) {
		editor.putString(LAST_USED_PROFILE, profile);
		editor.commit();
	}

	public int getWifiNetworkId() {
		// Returns -1 when no network id was stored.
		return preferences.getInt(WIFI_NETWORK_ID, -1);
	}

	public String getWifiNetworkSsid() {
		return preferences.getString(WIFI_NETWORK_SSID, "");
	}

	public float getWidgetVolumeY() {
		return preferences.getFloat(WIDGET_SET_VOLUME_Y_RATIO, 0F);
	}

	public void setWidgetVolumeY(float volumeY) {
		editor.putFloat(WIDGET_SET_VOLUME_Y_RATIO, volumeY);
		editor.apply();
	}

	public boolean getPoint() {
		return preferences.getBoolean(MAKE_POINT, false);
	}

	public boolean isFirstAppRun() {
		// Returns true until setFirstAppRun(false) stores false under this key.
		return preferences.getBoolean(IS_FIRST_RUN, true);
	}

    public long getDateToShowInterstitial() {
        return preferences.getLong(DATE_TO_SHOW_INTERSTITIAL, 0L);
    }
}
