/*
 * Advances the ringer mode one step on each launch: silent to vibrate, vibrate to normal, normal
 * to silent. On Android M and later, leaving or entering silent needs notification-policy access;
 * when it is missing, the mode is left alone, the settings screen is opened and the activity stays
 * open until onActivityResult. When the mode was changed or is unknown, WidgetProvider is told to
 * redraw and the activity closes. AudioPolicyHelper's notification is refreshed at the end of
 * every onCreate.
 */
package polis.app.volumcontrol.widget;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import polis.app.volumcontrol.AppLog;
import polis.app.volumcontrol.R;
import polis.app.volumcontrol.notification.AudioPolicyHelper;

public class ActivitySetVolumeMode extends Activity {
    /**
     * Uses request code 60, which onActivityResult matches to handle the return from the settings
     * screen.
     */
    private void requestDndAccess(){
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        startActivityForResult(intent, 60);
        AppLog.debug("ActivitySetVolumeMode!!!", "show grant DND mode permisson!!!!");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A grant does not change the mode here; the user has to launch the activity again. If
        // access is still missing, a help page is opened before closing.
        if (requestCode == 60){
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                if (!notificationManager.isNotificationPolicyAccessGranted()){
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://app-support.example/products/volume-manager/volume-control-faq/#do-not-disturbe"));
                    startActivity(intent);
                }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = mAudioManager.getRingerMode();
        // Stays false on the paths that request access, which keeps the activity open for the
        // result.
        boolean finish = false;
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        switch(ringerMode){
            case AudioManager.RINGER_MODE_SILENT:
                AppLog.debug("ActivitySetVolumeMode!!!", "set Vibrate");
                if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!notificationManager.isNotificationPolicyAccessGranted()) {
                            requestDndAccess();
                            break;
                        }
                    }
                }
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                finish = true;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                AppLog.debug("ActivitySetVolumeMode!!!", "set Normal");
                if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!notificationManager.isNotificationPolicyAccessGranted()) {
                            requestDndAccess();
                            break;
                        }
                    }
                }
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                finish = true;
                break;
            // Example: normal mode on API 23 without access skips setRingerMode, calls
            // requestDndAccess and breaks with finish still false.
            case AudioManager.RINGER_MODE_NORMAL:
                AppLog.debug("ActivitySetVolumeMode!!!", "set Silent");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        finish = true;
                        break;
                    }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    if (!notificationManager.isNotificationPolicyAccessGranted()) {
                        requestDndAccess();
                        break;
                    }
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                finish = true;
                break;
            // Unknown modes change nothing but still redraw the widget and close.
            default:
                finish = true;
                break;
        }

        if(finish) {
            // WidgetProvider.onUpdate redraws every instance of the provider it finds, so the id
            // array sent here does not pick which ones.
            Intent intentUpdate = new Intent(getApplicationContext(), WidgetProvider.class);
            intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] idArray = new int[]{R.layout.widget_1};
            intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray);
            sendBroadcast(intentUpdate);
            finish();
        }

        // Runs on every launch, including launches still waiting for the settings result.
        AudioPolicyHelper audioPolicyHelper = AudioPolicyHelper.getInstance();
        audioPolicyHelper.init(getApplicationContext());
        audioPolicyHelper.updateNotification();
    }
}
