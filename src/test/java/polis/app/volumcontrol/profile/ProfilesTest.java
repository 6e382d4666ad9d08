/*
 * Exercises the profiles page of MainActivity: add and edit go through CreateProfileActivity,
 * which saves the device's current volumes and ringer mode under a name; Set applies a profile;
 * Delete removes it with its schedules, Wi-Fi links and alarms; and the row buttons add a schedule
 * or start the Wi-Fi page's add flow. Profiles are seeded through a separate DatabaseHelper before
 * MainActivity opens with showProfiles. Results from CreateProfileActivity are handed back by
 * hand, since Robolectric does not route them between activities it builds separately.
 */
package polis.app.volumcontrol.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import polis.app.volumcontrol.MainActivity;
import polis.app.volumcontrol.R;
import polis.app.volumcontrol.TestData;
import polis.app.volumcontrol.scheduler.ScheduleAlarmScheduler;
import polis.app.volumcontrol.scheduler.ScheduleEntry;
import polis.app.volumcontrol.storage.DatabaseHelper;
import polis.app.volumcontrol.storage.RepeatDays;
import polis.app.volumcontrol.wifi.WifiNetworkConfig;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private Application app;
    private AudioManager audio;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A helper on the application context opens the same database the activity uses, so
        // inserts here are listed by the page and its changes can be read back.
        db = new DatabaseHelper(app);
    }

    private MainActivity openProfilesPage() {
        // showProfiles makes MainActivity open pager page 1; idle lets the page's fragment build
        // its list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("showProfiles", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private ExpandableListView list(MainActivity main, int id) {
        return main.findViewById(id);
    }

    private ProfileExpandableListAdapter profiles(MainActivity main) {
        return (ProfileExpandableListAdapter) list(main, R.id.profilesList).getExpandableListAdapter();
    }

    /**
     * Builds the child row of the given group, which holds the edit, delete and add buttons.
     */
    private View row(MainActivity main, int group) {
        return profiles(main).getChildView(group, 0, true, null, list(main, R.id.profilesList));
    }

    /**
     * The Set button sits in the header view of group 0, not in its child row.
     */
    private void clickSet(MainActivity main) {
        profiles(main).getGroupView(0, false, null, list(main, R.id.profilesList))
                .findViewById(R.id.buttonSetProfile).performClick();
    }

    private CreateProfileActivity openRequested(MainActivity main) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Started from a fragment, so the upper 16 bits hold the fragment index and the low bits
        // hold request code 1.
        assertEquals(1, started.requestCode & 0xffff);
        return Robolectric.buildActivity(CreateProfileActivity.class, started.intent).setup().get();
    }

    private void returnResult(MainActivity main, CreateProfileActivity create) {
        // Passes the child's result code and data to MainActivity's result handling under the
        // original request.
        shadowOf(main).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
    }

    @Test
    public void addSavesTheDeviceStateUnderANameAndListsItSorted() {
        TestData.insertProfile(db, "Work", 1, AudioManager.RINGER_MODE_NORMAL);
        MainActivity main = openProfilesPage();
        // The device state changes after the page is open, and this is what the new profile must
        // capture.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        shadowOf(main).clickMenuItem(R.id.menu_add);
        CreateProfileActivity create = openRequested(main);
        shadowOf(create).clickMenuItem(R.id.menu_save);
        // Saving with an empty name only shows a toast and keeps the editor open.
        assertEquals(app.getString(R.string.toast_enter_profile_name), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        ((EditText) create.findViewById(R.id.editTextTitleEditProfile)).setText("Home");
        shadowOf(create).clickMenuItem(R.id.menu_save);
        assertTrue(create.isFinishing());
        returnResult(main, create);
        // Two profiles now, with Home before Work at index 0, so the list is sorted by name.
        assertEquals(2, profiles(main).getGroupCount());
        Profile home = profiles(main).getProfile(0);
        assertEquals("Home", home.getName());
        assertEquals(8, home.getMusicVolume());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, home.getRingerMode());
    }

    @Test
    public void editAppliesTheProfileAndSavesTheDeviceStateUnderTheNewName() {
        int id = TestData.insertProfile(db, "Quiet", 3, AudioManager.RINGER_MODE_NORMAL);
        MainActivity main = openProfilesPage();
        row(main, 0).findViewById(R.id.buttonProfileEdit).performClick();
        CreateProfileActivity edit = openRequested(main);
        // Opening the editor already applied the profile, setting music to its 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        EditText name = edit.findViewById(R.id.editTextTitleEditProfile);
        assertEquals("Quiet", name.getText().toString());

        // A device change made while the editor is open ends up in the saved profile under the new
        // name, both in the database and in the list.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        name.setText("Calm");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        returnResult(main, edit);
        assertEquals("Calm", db.getProfile(id).getName());
        assertEquals(10, db.getProfile(id).getMusicVolume());
        assertEquals("Calm", profiles(main).getProfile(0).getName());
    }

    @Test
    public void setAppliesTheProfileAndKeepsItAsLastUsed() {
        TestData.insertProfile(db, "Loud", 12, AudioManager.RINGER_MODE_VIBRATE);
        MainActivity main = openProfilesPage();
        clickSet(main);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // Set applies music 12 and vibrate, and stores the profile's name as last_used_profile.
        assertEquals("Loud", app.getSharedPreferences("VOLUMECONTROLFREE", 0).getString("last_used_profile", null));
    }

    @Test
    @Config(shadows = TestData.NoVibratorAudioManager.class)
    public void setWithoutAccessAppliesTheVolumesButNotSilentAndAsksForAccess() {
        // The shadow refuses ring volume changes into or out of silent without access, and access
        // is denied here.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(false);
        TestData.insertProfile(db, "Mute", 2, AudioManager.RINGER_MODE_SILENT);
        MainActivity main = openProfilesPage();
        clickSet(main);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Music 2 is applied but the mode stays normal, and the app instead starts MainActivity to
        // ask for access.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), ask.getComponent().getClassName());
        MainActivity asking = Robolectric.buildActivity(MainActivity.class, ask).setup().get();
        ShadowActivity.IntentForResult access = shadowOf(asking).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, access.intent.getAction());
        // The asking MainActivity opens the Do Not Disturb access settings itself, so code 55
        // needs no mask.
        assertEquals(55, access.requestCode);
    }

    @Test
    public void deleteRemovesAnUnusedProfileAtOnceAndAUsedOneWithItsDependentsAfterAsking() {
        TestData.insertProfile(db, "A", 1, AudioManager.RINGER_MODE_NORMAL);
        int used = TestData.insertProfile(db, "B", 1, AudioManager.RINGER_MODE_NORMAL);
        // B is used by a schedule at 00:00 with day mask 127 (seven low bits set); rescheduleAll
        // then registers its alarm.
        db.insertSchedule(new ScheduleEntry(used, 0, 0, new RepeatDays(127)));
        new ScheduleAlarmScheduler(app).rescheduleAll();
        WifiNetworkConfig wifi = new WifiNetworkConfig(1, "Net");
        wifi.setProfileId(used);
        wifi.setDisconnectProfileId(-1);
        db.insertWifiNetwork(wifi);
        MainActivity main = openProfilesPage();

        row(main, 0).findViewById(R.id.buttonProfileDelete).performClick();
        // A is in no schedule or Wi-Fi entry, so it is deleted without a dialog, and B moves to
        // group 0.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, profiles(main).getGroupCount());

        row(main, 0).findViewById(R.id.buttonProfileDelete).performClick();
        assertEquals(1, db.getProfiles().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.getProfiles().isEmpty());
        assertTrue(db.getSchedules().isEmpty());
        assertTrue(db.getWifiNetworks().isEmpty());
        // Confirming also removes B's schedule and Wi-Fi entry, cancels its alarm and empties the
        // scheduler page's list.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(0, list(main, R.id.scheduleList).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void rowAddButtonsAddAScheduleAndOpenTheWifiPagesAddFlow() {
        int id = TestData.insertProfile(db, "Home", 1, AudioManager.RINGER_MODE_NORMAL);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs in quotes; the profile row later shows the name without
        // them.
        config.SSID = "\"Net\"";
        wifiManager.addNetwork(config);
        MainActivity main = openProfilesPage();

        row(main, 0).findViewById(R.id.buttonAddScheduler).performClick();
        // The add-schedule button stores a schedule for this profile with mask 127 at 00:00, shows
        // it in the row and the scheduler list, and sets an alarm whose intent carries the
        // schedule's row id as ScheduleID.
        ScheduleEntry added = db.getSchedulesForProfile(id).get(0);
        assertEquals(127, added.getDayMask());
        assertEquals("00:00", ((TextView) row(main, 0).findViewById(R.id.textProfileSceduler)).getText().toString());
        assertEquals(1, list(main, R.id.scheduleList).getExpandableListAdapter().getGroupCount());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(added.getRowId(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getIntExtra("ScheduleID", 0));

        // The Wi-Fi button switches the pager to page 3 and opens a dialog there; its positive
        // button adds the configured network.
        row(main, 0).findViewById(R.id.buttonAddWiFi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(3, pager.getCurrentItem());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(main, R.id.wifiList).getExpandableListAdapter().getGroupCount());
        // Back on the profiles page, the rebuilt row shows the linked network's name.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Net", ((TextView) row(main, 0).findViewById(R.id.textProfileWiFi)).getText().toString());
    }
}
