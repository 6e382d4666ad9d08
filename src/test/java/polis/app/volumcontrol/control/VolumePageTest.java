/*
 * Checks the volume page of MainActivity against Robolectric's AudioManager: seek bars and ringer
 * radios write to the device, outside changes flow back through the settings observer and the
 * ringer broadcast, silent waits for Do Not Disturb access, and a refused ring change leaves the
 * page as it was. setUp sets ring volume 5 before creating the activity, so the page reads it at
 * start. The last test drives AudioVolumeObserver alone to show that it reports only streams whose
 * volume moved.
 */
package polis.app.volumcontrol.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.SeekBar;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import polis.app.volumcontrol.AudioVolumeObserver;
import polis.app.volumcontrol.MainActivity;
import polis.app.volumcontrol.R;
import polis.app.volumcontrol.TestData;
import polis.app.volumcontrol.widget.ServiceVolumeObserver;

@RunWith(RobolectricTestRunner.class)
public class VolumePageTest {
    private Application app;
    private AudioManager audio;
    private NotificationManager notifications;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Set before setup, so "5/7" below comes from the initial read; 7 is the shadow's ring
        // maximum.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * setProgress moves the bar, then the listener is called directly with fromUser true, as a
     * finger drag would call it.
     */
    private void drag(int seekBarId, int value) {
        SeekBar bar = activity.findViewById(seekBarId);
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value, true);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    private boolean checked(int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    private String notificationText() {
        return shadowOf(notifications).getNotification(2).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void slidersAndRadiosSetTheDeviceAndFollowIt() {
        assertEquals("5/7", text(R.id.ringValue));
        assertEquals("0/15", text(R.id.musicValue));
        assertTrue(checked(R.id.radioNormal));

        drag(R.id.musicSeekBar, 9);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("9/15", text(R.id.musicValue));

        activity.findViewById(R.id.radioVibrate).performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertFalse(enabled(R.id.ringSeekBar));
        assertFalse(enabled(R.id.notificationSeekBar));
        assertFalse(enabled(R.id.systemSeekBar));
        assertTrue(enabled(R.id.musicSeekBar));

        // silent with Do Not Disturb access applies at once, and the notification follows
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // Creating ServiceVolumeObserver posts the ringer notification; updateNotification only
        // reposts one already shown, so it must exist before silent is chosen.
        Robolectric.buildService(ServiceVolumeObserver.class).create();
        assertEquals("Vibrate", notificationText());
        activity.findViewById(R.id.radioSilent).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals("Silent", notificationText());

        // changes made outside the page reach it, also after the pager re-created its view
        ViewPager pager = activity.findViewById(R.id.pager);
        // ViewPager keeps one page on each side, so moving to page 3 destroys page 0's view and
        // returning rebuilds it; the checks below prove the new view is wired up.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
        // notifyChange on Settings.System wakes the volume observer and the broadcast wakes the
        // ringer receiver; idle delivers both.
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6/7", text(R.id.alarmValue));
        assertTrue(checked(R.id.radioNormal));
    }

    @Test
    public void silentWithoutAccessAsksForItAndAppliesOnlyOnceGranted() {
        shadowOf(notifications).setNotificationPolicyAccessGranted(false);
        activity.findViewById(R.id.radioSilent).performClick();
        // Without access the mode stays normal; the page sends the user to the access settings
        // instead.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, request.intent.getAction());
        // The request was started from a fragment, so FragmentActivity puts the fragment index in
        // the high 16 bits; the mask keeps the page's code 33.
        assertEquals(33, request.requestCode & 0xffff);

        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // Granting access and then returning RESULT_OK applies the silent mode that was asked for.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void ringDraggedToZeroReReadsTheMode() {
        // the device leaves normal when ring reaches 0; no broadcast has arrived yet
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // The radio and the disabled notification bar show that the page re-read the mode itself
        // after the drag.
        drag(R.id.ringSeekBar, 0);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(checked(R.id.radioVibrate));
        assertFalse(enabled(R.id.notificationSeekBar));
    }

    @Test
    @Config(shadows = TestData.NoVibratorAudioManager.class)
    public void ringDraggedToSilentWithoutAccessKeepsTheVolume() {
        // In NoVibratorAudioManager a ring change from normal to 0 throws: the mode is not silent
        // and index > 0 is false, so both sides match, and access is missing.
        shadowOf(notifications).setNotificationPolicyAccessGranted(false);
        drag(R.id.ringSeekBar, 0);
        // The device, the bar and its label all stay at 5, so the page puts the bar back after the
        // refused set.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.ringSeekBar)).getProgress());
        assertEquals("5/7", text(R.id.ringValue));
    }

    @Test
    public void observerReportsOnlyTheStreamsThatChanged() {
        List<Integer> reported = new ArrayList<>();
        AudioVolumeObserver observer = new AudioVolumeObserver(app);
        // The ringer callback is ignored; the volume callback collects stream ids.
        observer.start(mode -> { }, reported::addAll);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 2, 0);
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Both changes arrive as one batch after a single notifyChange, system before music, so
        // that order is asserted too.
        assertEquals(Arrays.asList(AudioManager.STREAM_SYSTEM, AudioManager.STREAM_MUSIC), reported);

        reported.clear();
        // A second notify with no volume changed reports nothing, since the observer compares
        // against the values it last saw.
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reported.isEmpty());
        observer.stop();
        observer.unregisterRingerReceiver();
    }
}
