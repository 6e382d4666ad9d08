/*
 * Draws the volume widget and keeps the observer service alive for it. Every instance gets six
 * progress bars with the current level of the ring, music, voice call, alarm, notification and
 * system streams. Each stream has an icon that opens ActivitySetVolumeStream for it, and a
 * ringer-mode icon opens ActivitySetVolumeMode. Redraws come from onUpdate, which
 * ServiceVolumeObserver and ActivitySetVolumeMode trigger through update broadcasts. The service
 * is started on enable and on each later broadcast, and stopped once the last instance is removed.
 */
package polis.app.volumcontrol.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.widget.RemoteViews;

import polis.app.volumcontrol.AppLog;
import polis.app.volumcontrol.R;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Rebuilds every instance from live AudioManager values rather than from the ids passed to
     * onUpdate, so any update broadcast redraws all of them.
     */
    private void updateWidgets(Context context, AppWidgetManager appWidgetManager) {
        AppLog.debug("WidgetProvider", " update");
        // The ComponentName of this class limits the lookup to this provider's instances; an empty
        // result draws nothing.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        for (int appWidgetId : ids){
            // A fresh RemoteViews for each instance; updateAppWidget replaces the whole view set,
            // so every bar, icon and click target is set again each time.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_1);
            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // stream ring
            remoteViews.setProgressBar(R.id.progress_bar_widget_ring,
                                        mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING),
                                        mAudioManager.getStreamVolume(AudioManager.STREAM_RING),
                                        false);
            Intent ringIntent = new Intent(context, ActivitySetVolumeStream.class);
            ringIntent.putExtra("StreamType", "Ring");
            // NEW_TASK is required to start an activity from the widget's non-activity context;
            // CLEAR_TOP removes any activities above an open instance.
            ringIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request codes 0 to 5 keep the six PendingIntents apart: intents that differ only in
            // extras would otherwise match one PendingIntent, and FLAG_UPDATE_CURRENT would
            // overwrite its StreamType with the last one set.
            PendingIntent ringPendingIntent = PendingIntent.getActivity(context, 0, ringIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The click target is the stream's icon, not its bar.
            remoteViews.setOnClickPendingIntent(R.id.image_widget_ring, ringPendingIntent);
            // stream media
            remoteViews.setProgressBar(R.id.progress_bar_widget_music,
                                        mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                                        mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                                        false);
            Intent mediaIntent  = new Intent(context, ActivitySetVolumeStream.class);
            mediaIntent.putExtra("StreamType", "Music");
            mediaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent musicPendingIntent = PendingIntent.getActivity(context, 1, mediaIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.image_widget_music, musicPendingIntent);
            // stream voice call
            remoteViews.setProgressBar(R.id.progress_bar_widget_voice_call,
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                    mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
                    false);
            Intent callIntent =  new Intent(context, ActivitySetVolumeStream.class);
            callIntent.putExtra("StreamType", "Voice");
            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent callPendingIntent = PendingIntent.getActivity(context, 2, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.image_widget_voice_call, callPendingIntent);
            // stream alarm
            remoteViews.setProgressBar(R.id.progress_bar_widget_alarm,
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                    mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM),
                    false);
            Intent alarmIntent = new Intent(context, ActivitySetVolumeStream.class);
            alarmIntent.putExtra("StreamType", "Alarm");
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent alarmPendingIntent = PendingIntent.getActivity(context, 3, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.image_widget_alarm, alarmPendingIntent);
            // stream notification
            remoteViews.setProgressBar(R.id.progress_bar_widget_notification,
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                    mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
                    false);
            Intent notificationIntent = new Intent(context, ActivitySetVolumeStream.class);
            notificationIntent.putExtra("StreamType", "Notification");
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, 4, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.image_widget_notification, notificationPendingIntent);
            // stream system
            remoteViews.setProgressBar(R.id.progress_bar_widget_system,
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM),
                    mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM),
                    false);
            Intent systemIntent = new Intent(context, ActivitySetVolumeStream.class);
            systemIntent.putExtra("StreamType", "System");
            systemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent systemPendingIntent = PendingIntent.getActivity(context, 5, systemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.image_widget_system, systemPendingIntent);
            // mode
            Intent modeIntent  =  new Intent(context, ActivitySetVolumeMode.class);
            // Code 7 is distinct from the stream codes; with flags 0 an existing matching
            // PendingIntent is reused unchanged, and this intent carries no extras that could go
            // stale.
            PendingIntent modePendingIntent = PendingIntent.getActivity(context, 7, modeIntent, 0);
            switch (mAudioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    remoteViews.setImageViewResource(R.id.image_widget_mode, R.drawable.ic_volume_off_white_24dp);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    remoteViews.setImageViewResource(R.id.image_widget_mode, R.drawable.ic_vibration_white_24dp);
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    remoteViews.setImageViewResource(R.id.image_widget_mode, R.drawable.ic_volume_up_white_24dp);
                    break;
                // An unknown mode leaves the icon given in the layout.
                default:
                    break;
            }
            remoteViews.setOnClickPendingIntent(R.id.image_widget_mode, modePendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Intent intent = new Intent(context.getApplicationContext(), ServiceVolumeObserver.class);
        // The last instance is gone, so the observer service is stopped.
        context.getApplicationContext().stopService(intent);

    }
    /**
     * Runs when the first instance is added. On O and later a background start must use
     * startForegroundService, which ServiceVolumeObserver.onCreate answers with startForeground.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        AppLog.debug("!!!WidgetProvider", " onEnabled");
        Intent intent = new Intent(context.getApplicationContext(), ServiceVolumeObserver.class);
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.O) {
            context.getApplicationContext().startForegroundService(intent);
        } else
            context.getApplicationContext().startService(intent);
    }
    @Override
    public void onReceive(Context context, Intent intent) {

        AppLog.debug("!!!WidgetProvider", " onReceive!!!");
        // Runs for every broadcast but the last instance's removal, so the observer service is
        // restarted on each widget event, not only on enable.
        super.onReceive(context, intent);
        // super.onReceive has already dispatched to onUpdate, onEnabled or onDisabled; only the
        // disabled case skips the start, since onDisabled has just stopped the service.
        if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction()))
            return;
        // An enable broadcast therefore requests the start twice, once here and once in onEnabled;
        // a running service gets onStartCommand again rather than a second instance.
        Intent intentObserve = new Intent(context.getApplicationContext(), ServiceVolumeObserver.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context.getApplicationContext().startForegroundService(intentObserve);
        } else {
            context.getApplicationContext().startService(intentObserve);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppLog.debug("!!!WidgetProvider", " onUpdate!!!");
        updateWidgets(context,appWidgetManager);
    }
}
