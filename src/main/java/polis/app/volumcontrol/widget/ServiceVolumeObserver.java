/*
 * Keeps an AudioVolumeObserver running while the widget exists and turns each ringer mode or
 * stream volume change into an update broadcast to WidgetProvider. onCreate builds the observer
 * once and, on Android O and later, enters the foreground with AudioPolicyHelper's notification.
 * onStartCommand starts observing, and onDestroy leaves the foreground and stops the observer and
 * its ringer receiver.
 */
package polis.app.volumcontrol.widget;

import android.app.Notification;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;

import polis.app.volumcontrol.AppLog;
import polis.app.volumcontrol.AudioVolumeObserver;
import polis.app.volumcontrol.R;
import polis.app.volumcontrol.notification.AudioPolicyHelper;

public class ServiceVolumeObserver extends Service {
    private AudioVolumeObserver audioVolumeObserver = null;
    private AudioPolicyHelper audioPolicyHelper;
    public ServiceVolumeObserver() {
    }

    /**
     * Started only, never bound; returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        if (audioVolumeObserver == null)
            audioVolumeObserver = new AudioVolumeObserver(getApplicationContext());

        // A service launched with startForegroundService, as WidgetProvider does on O, must call
        // startForeground soon after starting, or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioPolicyHelper = AudioPolicyHelper.getInstance();
            audioPolicyHelper.init(getApplicationContext());
            Notification notification = audioPolicyHelper.buildNotification(getApplicationContext());
            startForeground(AudioPolicyHelper.NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestroy() {
        AppLog.debug("!!!ServiceVolumeObserve", "onDestroy");
        stopForeground(true);
        audioVolumeObserver.stop();
        audioVolumeObserver.unregisterRingerReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on each start request, and WidgetProvider sends one on every broadcast it receives,
        // so start is called repeatedly on the same observer.
        audioVolumeObserver.start(new AudioVolumeObserver.OnRingerModeChangeListener() {
            @Override
            public void onRingerModeChanged(int mode) {
                Intent intentUpdate = new Intent(getApplicationContext(), WidgetProvider.class);
                intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] idArray = new int[]{R.layout.widget_1};
                intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray);
                sendBroadcast(intentUpdate);
                AppLog.debug("!!!ServiceVolumeObserve", "onAudioModeVolumeChanged");
            }
        }, new AudioVolumeObserver.OnVolumesChangeListener(){

                    @Override
                    public void onVolumesChanged(ArrayList<Integer> streams) {
                        // Both listeners send the same full redraw; the list of changed streams is
                        // not used.
                        Intent intentUpdate = new Intent(getApplicationContext(), WidgetProvider.class);
                        intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        int[] idArray = new int[]{R.layout.widget_1};
                        intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray);
                        sendBroadcast(intentUpdate);
                        AppLog.debug("!!!ServiceVolumeObserve", "onAudioStreamVolumeChanged");
                    }
                }

        );
        // After the system kills the process, the service is recreated and onStartCommand is
        // called again with a null intent, which is not read here.
        return START_STICKY;
    }
}
