package polis.app.volumcontrol.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import polis.app.volumcontrol.MainActivity;
import polis.app.volumcontrol.R;

/**
 * Singleton that keeps the ongoing ringer mode notification (id 2) up to date and asks for Do Not
 * Disturb access through MainActivity.
 */
public class AudioPolicyHelper {

    private static AudioPolicyHelper instance = null;
    private static final String CHANNEL_ID = "ringer_mode";
    /**
     * updateNotification finds the posted notification by this id, so every post must use it.
     */
    public static final int NOTIFICATION_ID = 2;
    private Context context;

    private AudioPolicyHelper() {
    }

    public static AudioPolicyHelper getInstance() {
        if (instance == null) {
            instance = new AudioPolicyHelper();
        }
        return instance;
    }

    /**
     * Must run before updateNotification, which uses the stored context. Only the application
     * context is kept, so the singleton holds no activity.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Shows the current ringer mode as text and icon; a tap opens MainActivity on its profiles page.
     */
    public Notification buildNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // These defaults cover RINGER_MODE_NORMAL and any mode value not matched below.
        int text = R.string.mode_normal;
        int icon = R.drawable.ic_volume_up_white_24dp;
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                text = R.string.mode_silent;
                icon = R.drawable.ic_volume_off_white_24dp;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                text = R.string.mode_vibrate;
                icon = R.drawable.ic_vibration_white_24dp;
                break;
        }
        Intent intent = new Intent(context, MainActivity.class);
        // MainActivity reads this extra and opens its pager on the profiles page, index 1.
        intent.putExtra("showProfiles", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Notification.Builder builder;
        // Android O and later post nothing without a channel. Creating a channel whose id already
        // exists does not add a second one, so this can run on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Ongoing, so it cannot be swiped away and stays until cancelled.
        return builder.setSmallIcon(icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(text))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Posts the notification again with the current mode, only while it is shown.
     */
    public void updateNotification() {
        // getActiveNotifications exists from API 23 (M), so on older devices the notification is
        // not refreshed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Re-posting only when this id is already showing means a ringer mode change never brings
        // up a notification that was not posted.
        for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
            if (shown.getId() == NOTIFICATION_ID) {
                notificationManager.notify(NOTIFICATION_ID, buildNotification(context));
                return;
            }
        }
    }

    // called right after a profile set the ringer mode
    public void applyPolicy() {
        updateNotification();
    }

    // called right after the volume page set the ringer mode
    public void applyRingerPolicy() {
        updateNotification();
    }

    /**
     * Opens MainActivity, which opens the Do Not Disturb access screen.
     */
    public void requestPolicyAccess(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // Needed because the context may be an application or service context, which cannot start
        // an activity in an existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // MainActivity then starts the Do Not Disturb access settings for a result; tests see
        // request code 55.
        intent.putExtra("askDoNotDisturbPermissions", true);
        context.startActivity(intent);
    }
}
