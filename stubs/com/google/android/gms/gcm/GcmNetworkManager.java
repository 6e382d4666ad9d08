// Stand-in for the GCM network manager, which no registry serves: a periodic task is a repeating
// AlarmManager alarm that starts the task's service every period; cancelling cancels that alarm.
package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class GcmNetworkManager {
    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    private PendingIntent taskIntent(String tag, Class<?> service) {
        // Tags of one service with equal hash codes share one alarm and replace each other.
        return PendingIntent.getService(context, tag.hashCode(), new Intent(context, service), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void schedule(PeriodicTask task) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long period = task.periodSeconds * 1000L;
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + period,
                period, taskIntent(task.tag, task.service));
    }

    public void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(taskIntent(tag, service));
    }
}
