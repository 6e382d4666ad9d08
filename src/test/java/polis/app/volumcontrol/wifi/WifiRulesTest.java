/*
 * Tests the Wi-Fi page of MainActivity and GCMService, the background check that applies a profile
 * when a stored network connects and another when it is lost. setUp registers two configured
 * networks in the shadowed WifiManager, Zeta first and then Alpha, so ids and names sort in
 * opposite orders. Helpers write entries straight to the database, find the page's fragment, test
 * whether the check alarm is pending, pick spinner items, set the shadowed connection state and
 * run one check. LateWifiManager keeps Wi-Fi off on demand so a test can leave the page while a
 * worker thread still waits for it. Tests cover the page turning Wi-Fi on, adding through the
 * dialog, rows whose network or profile is gone, editing and deleting rows, and the
 * once-per-change firing of the check.
 */
package polis.app.volumcontrol.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import polis.app.volumcontrol.MainActivity;
import polis.app.volumcontrol.R;
import polis.app.volumcontrol.TestData;
import polis.app.volumcontrol.billing.BuyPremiumActivity;
import polis.app.volumcontrol.storage.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {
    private Application app;
    private DatabaseHelper db;
    private WifiManager wifiManager;
    private AudioManager audio;
    private int alpha;
    private int zeta;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Zeta is added before Alpha, so the dialog listing Alpha first shows that it sorts by
        // name, not by id.
        zeta = addNetwork("Zeta");
        alpha = addNetwork("Alpha");
    }

    private int addNetwork(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // Configured SSIDs are held in double quotes, while entries and assertions use the bare
        // name such as "Alpha".
        config.SSID = "\"" + ssid + "\"";
        return wifiManager.addNetwork(config);
    }

    /**
     * A disconnect profile of -1 means none; the add dialog stores -1 itself when no disconnect
     * profile is chosen.
     */
    private void insertEntry(int networkId, String ssid, int profile, int disconnectProfile) {
        WifiNetworkConfig entry = new WifiNetworkConfig(networkId, ssid);
        entry.setProfileId(profile);
        entry.setDisconnectProfileId(disconnectProfile);
        db.insertWifiNetwork(entry);
    }

    private MainActivity openWifiPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Returns null if no WifiFragment is attached yet, so callers open the page first.
     */
    private WifiFragment page(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WifiFragment) {
                return (WifiFragment) fragment;
            }
        }
        return null;
    }

    /**
     * True when any alarm is pending; in these tests only the Wi-Fi check sets one.
     */
    private boolean checkScheduled() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).getNextScheduledAlarm() != null;
    }

    /**
     * Calling the listener directly changes what is stored but not the spinner's own selected
     * position.
     */
    private void select(Spinner spinner, int position) {
        spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner, position, position);
    }

    @Test
    public void thePageTurnsWifiOnAndListsTheEntries() throws Exception {
        // With Wi-Fi off, opening the page shows a progress dialog while another thread waits for
        // Wi-Fi to come on.
        wifiManager.setWifiEnabled(false);
        MainActivity main = openWifiPage();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Polls up to 100 times 10 ms, about one second, idling the main looper so the dismiss
        // posted from the worker can run.
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        assertTrue(wifiManager.isWifiEnabled());
        ExpandableListView list = main.findViewById(R.id.wifiList);
        // With no stored entries the list is empty and the empty-state text is shown.
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_text_wifi).getVisibility());
    }

    // Wi-Fi that stays off until the test turns it on; it keeps the thread that waits for it
    @Implements(WifiManager.class)
    public static class LateWifiManager extends ShadowWifiManager {
        /**
         * Static so the test can reach them through the shadow class, and volatile because the
         * worker writes and the test thread reads them.
         */
        static volatile boolean on;
        static volatile Thread waiting;

        @Implementation
        protected boolean isWifiEnabled() {
            // Only a caller off the main thread is recorded, which is the worker that waits for
            // Wi-Fi.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                waiting = Thread.currentThread();
            }
            return on;
        }
    }

    @Test
    @Config(shadows = LateWifiManager.class)
    public void leavingWhileWifiTurnsOnEndsTheWaitQuietly() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to about 5000 ms for the worker to make its first isWifiEnabled call.
        for (int i = 0; i < 5000 && LateWifiManager.waiting == null; i++) {
            Thread.sleep(1);
        }
        Throwable[] failure = new Throwable[1];
        // Captures any exception the worker throws after the page is gone; the final null check
        // requires that there is none.
        LateWifiManager.waiting.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
        // The page is destroyed before Wi-Fi turns on, so the worker's wait ends with no activity
        // left; join waits up to 5000 ms for it.
        controller.destroy();
        LateWifiManager.on = true;
        LateWifiManager.waiting.join(5000);
        assertNull(failure[0]);
    }

    @Test
    public void addNeedsAProfileThenStoresTheChosenNetworkAndSchedulesTheCheck() {
        MainActivity main = openWifiPage();
        // Without profiles, add shows only the hint and opens no dialog.
        shadowOf(main).clickMenuItem(R.id.menu_add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.create_profile_first),
                ((TextView) main.findViewById(R.id.empty_text_wifi)).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        int home = TestData.insertProfile(db, "Home", 1, AudioManager.RINGER_MODE_NORMAL);
        TestData.insertProfile(db, "Work", 1, AudioManager.RINGER_MODE_NORMAL);
        shadowOf(main).clickMenuItem(R.id.menu_add);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner networks = dialog.findViewById(R.id.spinnerSelectWiFiDlg);
        // Alpha comes first although Zeta was added first, so the dialog sorts networks by name.
        assertEquals("Alpha", ((WifiNetworkConfig) networks.getAdapter().getItem(0)).getSsid());
        assertEquals("Zeta", ((WifiNetworkConfig) networks.getAdapter().getItem(1)).getSsid());
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.spinnerSelectProfileDlg)).getAdapter().getCount());
        // Saving with the defaults stores the first network, Alpha, with the first profile, Home.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        WifiNetworkConfig stored = db.getWifiNetworks().get(0);
        assertEquals("Alpha", stored.getSsid());
        assertEquals(alpha, stored.getNetworkId());
        assertEquals(home, stored.getProfileId());
        // No disconnect profile is chosen in the dialog, so -1 is stored.
        assertEquals(-1, stored.getDisconnectProfileId());
        assertEquals(1, ((ExpandableListView) main.findViewById(R.id.wifiList)).getExpandableListAdapter().getGroupCount());
        // Saving an entry schedules the periodic check; deleting the only entry and refreshing
        // cancels it again.
        assertTrue(checkScheduled());

        db.deleteWifiNetwork(stored);
        page(main).refreshList();
        assertFalse(checkScheduled());

        // with no network on the device, saving stores nothing
        wifiManager.removeNetwork(alpha);
        wifiManager.removeNetwork(zeta);
        shadowOf(main).clickMenuItem(R.id.menu_add);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.getWifiNetworks().isEmpty());
    }

    @Test
    public void rowsWhoseProfilesAreGoneShowTheFirstChoice() {
        TestData.insertProfile(db, "Home", 1, AudioManager.RINGER_MODE_NORMAL);
        int lost = TestData.insertProfile(db, "Lost", 1, AudioManager.RINGER_MODE_NORMAL);
        // Profile 99 was never inserted, and "Lost" is deleted next, so neither stored profile can
        // be found.
        insertEntry(alpha, "Alpha", 99, lost);
        db.deleteProfile(db.getProfile(lost));
        // The "point" flag is set true here as in the editing test, where without it touching the
        // disconnect spinner opens BuyPremiumActivity instead.
        app.getSharedPreferences("VOLUMECONTROLFREE", 0).edit().putBoolean("point", true).commit();
        MainActivity main = openWifiPage();
        ExpandableListView list = main.findViewById(R.id.wifiList);
        // After expanding, list child 0 is the group row and child 1 its detail row.
        list.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Both spinners fall back to position 0 when their stored profile no longer exists.
        assertEquals(0, ((Spinner) list.getChildAt(0).findViewById(R.id.spinnerWiFiProfile)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) list.getChildAt(1).findViewById(R.id.spinnerWiFiProfileDisconnect)).getSelectedItemPosition());
    }

    @Test
    public void movingAGoneNetworkKeepsTheOtherRowsOnTheirNetworks() {
        int home = TestData.insertProfile(db, "Home", 1, AudioManager.RINGER_MODE_NORMAL);
        // Network id 99 is not on the device, so this row's spinner puts "Gone" at position 0,
        // then Alpha at 1 and Zeta at 2.
        insertEntry(99, "Gone", home, -1);
        insertEntry(zeta, "Zeta", home, -1);
        MainActivity main = openWifiPage();
        ExpandableListView list = main.findViewById(R.id.wifiList);
        Spinner gone = list.getChildAt(0).findViewById(R.id.spinnerWiFi);
        // Moves the gone row to Alpha; the Zeta row, whose view comes after it, must still show
        // Zeta.
        select(gone, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner other = list.getChildAt(1).findViewById(R.id.spinnerWiFi);
        assertEquals("Zeta", ((WifiNetworkConfig) other.getSelectedItem()).getSsid());
    }

    @Test
    public void rowsStoreTheirChoicesAndTheDisconnectProfileNeedsPremium() {
        int home = TestData.insertProfile(db, "Home", 1, AudioManager.RINGER_MODE_NORMAL);
        int work = TestData.insertProfile(db, "Work", 1, AudioManager.RINGER_MODE_NORMAL);
        insertEntry(99, "Gone", home, -1);
        MainActivity main = openWifiPage();
        ExpandableListView list = main.findViewById(R.id.wifiList);
        WifiListAdapter rows = (WifiListAdapter) list.getExpandableListAdapter();

        // a stored network no longer on the device shows highlighted at the top
        Spinner network = rows.getGroupView(0, false, null, list).findViewById(R.id.spinnerWiFi);
        assertEquals(0, network.getSelectedItemPosition());
        TextView top = network.getAdapter().getDropDownView(0, null, network).findViewById(R.id.spinner_text);
        assertEquals("Gone", top.getText().toString());
        // The missing network is drawn in a highlight colour that sets it apart from networks on
        // the device.
        assertEquals(0xFFFF5550, top.getCurrentTextColor());
        // Position 2 is Zeta after Gone and Alpha; both its SSID and its network id are stored.
        select(network, 2);
        assertEquals("Zeta", db.getWifiNetworks().get(0).getSsid());
        assertEquals(zeta, db.getWifiNetworks().get(0).getNetworkId());
        // Position 1 in the connect spinner is Work, after Home.
        select((Spinner) rows.getGroupView(0, false, null, list).findViewById(R.id.spinnerWiFiProfile), 1);
        assertEquals(work, db.getWifiNetworks().get(0).getProfileId());

        Spinner disconnect = rows.getChildView(0, 0, true, null, list).findViewById(R.id.spinnerWiFiProfileDisconnect);
        // Without the "point" flag, lifting a finger on the disconnect spinner opens
        // BuyPremiumActivity instead of the choices.
        disconnect.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(BuyPremiumActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.getSharedPreferences("VOLUMECONTROLFREE", 0).edit().putBoolean("point", true).commit();
        // A fresh child view is built after the flag is set, so it is bound with the new state.
        disconnect = rows.getChildView(0, 0, true, null, list).findViewById(R.id.spinnerWiFiProfileDisconnect);
        // Position 1 stores Home, the first profile, so in this spinner the profiles sit one place
        // later than in the connect spinner.
        select(disconnect, 1);
        assertEquals(home, db.getWifiNetworks().get(0).getDisconnectProfileId());

        // Delete removes the entry from the database and the group from the adapter.
        rows.getChildView(0, 0, true, null, list).findViewById(R.id.buttonDeleteWiFi).performClick();
        assertTrue(db.getWifiNetworks().isEmpty());
        assertEquals(0, rows.getGroupCount());
    }

    /**
     * A null ssid marks Wi-Fi disconnected and leaves the last connection info as it was; only the
     * network state changes.
     */
    private void connect(String ssid, int networkId) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = ssid != null;
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        if (connected) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setNetworkId(networkId);
            shadowOf(wifiManager).setConnectionInfo(info);
        }
    }

    // runs the periodic check as the stand-in's alarm starts it, then reports and resets the music volume
    private int check() {
        GCMService.schedulePeriodicTask(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The saved intent of the pending alarm must target GCMService; the service is then
        // started with that same intent.
        Intent start = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(GCMService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(GCMService.class, start).create().startCommand(0, 1);
        int music = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        return music;
    }

    @Test
    public void thePeriodicCheckAppliesTheProfilesOncePerConnectionAndLoss() {
        int connected = TestData.insertProfile(db, "Connected", 5, AudioManager.RINGER_MODE_NORMAL);
        int lost = TestData.insertProfile(db, "Lost", 9, AudioManager.RINGER_MODE_NORMAL);
        insertEntry(alpha, "Alpha", connected, lost);
        insertEntry(zeta, "Zeta", connected, -1);

        connect("Alpha", alpha);
        // The first check on Alpha applies 5; an unchanged second check applies nothing, so a
        // profile is applied once per change.
        assertEquals(5, check());
        assertEquals(0, check());
        connect(null, -1);
        // Losing Alpha applies its disconnect profile once: 9, then 0.
        assertEquals(9, check());
        assertEquals(0, check());

        connect("Zeta", zeta);
        assertEquals(5, check());
        connect(null, -1);
        // Zeta has no disconnect profile (-1), so losing it applies nothing.
        assertEquals(0, check());

        connect("Other", 7);
        // A network with no stored entry applies nothing.
        assertEquals(0, check());
    }
}
