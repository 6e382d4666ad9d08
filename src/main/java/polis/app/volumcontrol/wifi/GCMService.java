/*
 * Runs as a periodic Google Play services task that applies volume profiles when the device joins
 * or leaves a stored Wi-Fi network. On each run, onRunTask checks the Wi-Fi connection. When
 * connected it hands the current SSID to applyWifiProfiles, and when not it calls
 * applyDisconnectedProfile. The network id and SSID last matched are kept in Preferences, so the
 * connect profile is not reapplied on each run while the same network stays connected, and the
 * disconnect profile is applied once per loss. WifiFragment.refreshList schedules the task when
 * any network is stored and cancels it when none is.
 */
package polis.app.volumcontrol.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;

import java.util.ArrayList;
import java.util.List;

import polis.app.volumcontrol.AppLog;
import polis.app.volumcontrol.storage.DatabaseHelper;
import polis.app.volumcontrol.storage.Preferences;
import polis.app.volumcontrol.profile.Profile;

public class GCMService extends GcmTaskService {

    /**
     * Matches entries by SSID, not by network id; wifiId is passed in but not read here. A
     * disconnect profile id of -1 means none.
     */
    private void applyWifiProfiles(Context context, int wifiId, String ssid, boolean connected) {

        Preferences preferences = Preferences.getInstance();
        preferences.init(context);
        DatabaseHelper dbHelper = new DatabaseHelper(context);

        List<WifiNetworkConfig> wifiNetworks = new ArrayList<>();
        wifiNetworks.addAll(dbHelper.getWifiNetworks());

        for (WifiNetworkConfig wifiNetworkConfig : wifiNetworks) {
            if (ssid.contentEquals(wifiNetworkConfig.getSsid())) {
                if (connected) {
                    // Comparing with the remembered network id keeps the profile from being
                    // reapplied every minute while the same network stays connected; the id and
                    // SSID saved below are what applyDisconnectedProfile later reads.
                    if (wifiNetworkConfig.getNetworkId() != preferences.getWifiNetworkId()) {
                        new Profile(dbHelper.getProfile(wifiNetworkConfig.getProfileId())).apply(context);
                        AppLog.debug("GCMService", "wifi id: " + String.valueOf(wifiNetworkConfig.getNetworkId()));
                        AppLog.debug("GCMService", "wifi SSID: " + wifiNetworkConfig.getSsid());
                        AppLog.debug("GCMService",  "Volume Set!!!!");

                        preferences.setWifiNetworkId(wifiNetworkConfig.getNetworkId());
                        preferences.setWifiNetworkSsid(wifiNetworkConfig.getSsid());
                    }
                } else {
                    // A disconnect profile id of -1 means none was chosen, so the volume is left
                    // as it is.
                    if (wifiNetworkConfig.getDisconnectProfileId() != -1) {
                        new Profile(dbHelper.getProfile(wifiNetworkConfig.getDisconnectProfileId())).apply(context);
                        AppLog.debug("GCMService", "!!!disconnected wifi id: " + String.valueOf(wifiNetworkConfig.getNetworkId()));
                        AppLog.debug("GCMService", "!!!disconnected wifi SSID:" + wifiNetworkConfig.getSsid());
                        AppLog.debug("GCMService",  "!!! disconnected Volume Set!!!!");
                    }
                }
            }
        }
        dbHelper.close();
    }

    public static void schedulePeriodicTask(Context context) {

        try {
            // Runs about once a minute: the period is 60 seconds, and a flex of 59 lets the
            // scheduler pick almost any moment within each period. setUpdateCurrent replaces an
            // earlier task with the same tag, so calling this on every list refresh does not stack
            // tasks, and setPersisted keeps it across reboots.
            PeriodicTask task = new PeriodicTask.Builder()
                    .setService(GCMService.class)
                    .setPeriod(60L)
                    .setFlex(59L)
                    .setTag("gsm_repeat_wifi_conection")
                    .setPersisted(true)
                    .setUpdateCurrent(true)
                    .setRequiredNetwork(2)
                    .build();
            GcmNetworkManager.getInstance(context).schedule(task);
            AppLog.debug("GCMService", "repeating wifi task scheduled!!!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelPeriodicTask(Context context) {
        // Uses the same tag as schedulePeriodicTask; the two must stay equal for the cancel to
        // find the task.
        GcmNetworkManager.getInstance(context).cancelTask("gsm_repeat_wifi_conection", GCMService.class);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        AppLog.debug("GCMService", "WiFi repeated connection task");
        // Stays 0, GcmNetworkManager.RESULT_SUCCESS, on every path, so no run asks to be
        // rescheduled.
        int result = 0;
        ConnectivityManager connManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String status = "";
        if (mWifi.isConnected()) {
            WifiInfo wifiInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            if (wifiInfo != null) {
                int wifiId = wifiInfo.getNetworkId();
                // getNetworkId gives -1 when no configured network is associated, so no profile
                // lookup is done then.
                if (wifiId >= 0) {
                    String ssid = wifiInfo.getSSID();
                    // The platform reports the SSID in double quotes, e.g. "Home"; stripping them
                    // gives Home, the same form WifiSpinnerAdapter stores.
                    ssid = ssid.replace("\"", "");
                    applyWifiProfiles(getApplicationContext(), wifiId, ssid, true);
                    AppLog.debug("GCMService", "!!!Connected to wifi spot: " + ssid);
                }
            }
            status = "wifi_connected!!!";
        } else {
            applyDisconnectedProfile(getApplicationContext());
            status = "lost_connection!!!";
        }
        AppLog.debug("GCMService", status);
        return result;
    }

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
    }

    void applyDisconnectedProfile(Context context) {

        Preferences preferences = Preferences.getInstance();
        preferences.init(context);

        String ssid = preferences.getWifiNetworkSsid();
        Integer wifiId = preferences.getWifiNetworkId();

        // -1 means no connected network is remembered. Resetting it after the first disconnect run
        // makes later runs without Wi-Fi skip the disconnect profile.
        if (wifiId != -1) {
            applyWifiProfiles(context, wifiId, ssid, false);
            preferences.setWifiNetworkId(-1);
        }
    }
}
