/*
 * On each broadcast it receives, creates a ScheduleAlarmScheduler with the incoming context and
 * asks it to reschedule all schedules; it keeps no state between broadcasts.
 */
package polis.app.volumcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import polis.app.volumcontrol.scheduler.ScheduleAlarmScheduler;

public class BroadcastReceiverAfterReboot extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

        AppLog.debug("After Reboot!!!", "!!!!!!!!!!!!!!!!!!");
        ScheduleAlarmScheduler scheduleAlarmScheduler = new ScheduleAlarmScheduler(context);
        scheduleAlarmScheduler.rescheduleAll();
    }
}
