/*
 * Exercises the home-screen widget side under Robolectric: WidgetProvider showing stream levels
 * and ringer mode, its click targets opening ActivitySetVolumeStream and ActivitySetVolumeMode,
 * and its broadcasts starting and stopping ServiceVolumeObserver. It also checks that the observer
 * runs in the foreground and turns setting changes and ringer-mode broadcasts into widget update
 * broadcasts, how the mode activity cycles the ringer with and without notification policy access,
 * and how the stream card sets a volume, closes and keeps its dragged position. resourceOf reads
 * which drawable an ImageView shows, and widgetUpdatesSent counts update broadcasts sent to
 * WidgetProvider so far. setUp fetches the system services each test uses.
 */
package polis.app.volumcontrol.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import polis.app.volumcontrol.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application app;
    private AudioManager audio;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The shadow records the resource id the drawable was created from; a view that is not an
     * ImageView fails the cast.
     */
    private int resourceOf(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Counts every matching broadcast since the test began, so callers compare running totals such
     * as 1 then 2, not per-step counts.
     */
    private int widgetUpdatesSent() {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && WidgetProvider.class.getName().equals(sent.getComponent().getClassName())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aPlacedWidgetShowsTheLevelsAndModeAndItsBroadcastsStartAndStopTheObserver() {
        // Checks the manifest: the first receiver in this package for APPWIDGET_UPDATE must carry
        // provider meta-data pointing at widget_info.
        List<ResolveInfo> providers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(R.xml.widget_info, providers.get(0).activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));

        // The levels are set before the widget is created, so its first render must already show
        // them.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // createWidget builds a widget for WidgetProvider with layout widget_1 and runs its
        // update; getViewFor returns the view built from its RemoteViews.
        View widget = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_1));
        ProgressBar music = widget.findViewById(R.id.progress_bar_widget_music);
        assertEquals(11, music.getProgress());
        // The music bar's max must match the stream's maximum, 15 here, the same figure the stream
        // card shows as "7/15".
        assertEquals(15, music.getMax());
        assertEquals(R.drawable.ic_vibration_white_24dp, resourceOf(widget.findViewById(R.id.image_widget_mode)));

        // The click fires the widget's PendingIntent; the started activity tells which stream card
        // it asks for through the "StreamType" extra.
        widget.findViewById(R.id.image_widget_alarm).performClick();
        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySetVolumeStream.class.getName(), card.getComponent().getClassName());
        assertEquals("Alarm", card.getStringExtra("StreamType"));
        widget.findViewById(R.id.image_widget_mode).performClick();
        assertEquals(ActivitySetVolumeMode.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // An explicit update broadcast to the provider must start the observer service.
        app.sendBroadcast(new Intent(app, WidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServiceVolumeObserver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // removing the last widget stops the observer, and that broadcast does not start it again
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(app, WidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServiceVolumeObserver.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theObserverServiceRunsInTheForegroundAndTurnsChangesIntoWidgetUpdates() {
        // startCommand(0, 1) runs one start with no flags and start id 1, enough to enter the
        // foreground.
        ServiceController<ServiceVolumeObserver> service = Robolectric.buildService(ServiceVolumeObserver.class).create().startCommand(0, 1);
        // The foreground notification uses id 2 and names the current ringer mode, Normal by
        // default.
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Normal", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        // Setting the volume alone is not observed here; notifyChange on the system settings URI
        // is what fires the content observer and yields one update.
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, widgetUpdatesSent());
        // The ringer-mode broadcast is a second, separate trigger, taking the running total to 2.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, widgetUpdatesSent());

        // After destroy the content observer must be unregistered, and a further ringer broadcast
        // must send no update, leaving the total at 2.
        service.destroy();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, widgetUpdatesSent());
    }

    @Test
    public void theModeButtonCyclesSilentVibrateNormal() {
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // The observer is created first; the final check reads notification 2 and expects it to
        // name the mode left by the last step.
        Robolectric.buildService(ServiceVolumeObserver.class).create();
        int[] cycle = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL};
        for (int i = 0; i < cycle.length; i++) {
            Activity mode = Robolectric.buildActivity(ActivitySetVolumeMode.class).create().get();
            assertEquals(cycle[i], audio.getRingerMode());
            // The activity finishes at once after switching, with no screen of its own.
            assertTrue(mode.isFinishing());
            // One update per step, so after step i the running total is i + 1.
            assertEquals(i + 1, widgetUpdatesSent());
        }
        assertEquals("Normal", shadowOf(notifications).getNotification(2).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theModeButtonWithoutAccessOpensTheAccessScreenThenTheHelpPage() {
        // Without access the mode is left untouched and the activity stays open to ask for it.
        shadowOf(notifications).setNotificationPolicyAccessGranted(false);
        Activity mode = Robolectric.buildActivity(ActivitySetVolumeMode.class).create().get();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertFalse(mode.isFinishing());
        ShadowActivity.IntentForResult access = shadowOf(mode).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, access.intent.getAction());
        // The settings screen is started for a result with request code 60; the result is matched
        // back against this code.
        assertEquals(60, access.requestCode);

        // A cancelled result opens an ACTION_VIEW page and finishes, still without changing the
        // ringer mode.
        shadowOf(mode).receiveResult(access.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(mode).getNextStartedActivity().getAction());
        assertTrue(mode.isFinishing());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    /**
     * setup() runs the card through its full start-up; the "StreamType" extra selects which stream
     * it controls.
     */
    private ActivityController<ActivitySetVolumeStream> openCard(String streamType) {
        return Robolectric.buildActivity(ActivitySetVolumeStream.class,
                new Intent(app, ActivitySetVolumeStream.class).putExtra("StreamType", streamType)).setup();
    }

    @Test
    public void aStreamCardSetsItsStreamClosesOnAnOutsideTapAndKeepsWhereItWasDragged() {
        ActivitySetVolumeStream card = openCard("Music").get();
        assertEquals(app.getString(R.string.musicTitle), ((TextView) card.findViewById(R.id.streamText)).getText().toString());
        assertEquals(R.drawable.ic_music_note_white_24dp, resourceOf(card.findViewById(R.id.streamImage)));
        SeekBar slider = card.findViewById(R.id.streamSeekBar);
        // Calling the listener with fromUser true stands for a drag; it sets music to 7 and the
        // label to value over max.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 7, true);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("7/15", ((TextView) card.findViewById(R.id.streamValue)).getText().toString());

        View cardView = card.findViewById(R.id.card_view_stream_widget);
        // A press at y 100 then a move to y 400 drags the card down; the idle lets the new
        // position be saved.
        cardView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        cardView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The saved offset is read back from preferences; only its being positive is asserted, not
        // an exact figure.
        float kept = app.getSharedPreferences("VOLUMECONTROLFREE", 0).getFloat("widget_set_volume_y_coordinate", 0);
        assertTrue(kept > 0);
        // Tapping the layout around the card closes the activity.
        card.findViewById(R.id.layout_widget_set_stream).performClick();
        assertTrue(card.isFinishing());

        // A card for another stream still opens at the saved offset, so the position is shared
        // across streams; 0.5 allows rounding.
        ActivitySetVolumeStream reopened = openCard("Ring").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(kept, reopened.findViewById(R.id.card_view_stream_widget).getTranslationY(), 0.5);
    }

    @Test
    public void anUnknownStreamTypeShowsTheCardWithoutAStream() {
        // An unknown stream type leaves both labels empty but keeps the card open.
        ActivitySetVolumeStream card = openCard("Other").get();
        assertEquals("", ((TextView) card.findViewById(R.id.streamText)).getText().toString());
        assertEquals("", ((TextView) card.findViewById(R.id.streamValue)).getText().toString());
        assertFalse(card.isFinishing());
    }
}
