/*
 * Responds to its broadcast by cancelling the alarm of each stored schedule, then registering a
 * fresh daily alarm for each one.
 */
package polis.app.volumcontrol.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastReceiverAppUpgrade extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ScheduleAlarmScheduler scheduler = new ScheduleAlarmScheduler(context);
		scheduler.cancelAll();
		scheduler.rescheduleAll();	
	}
}
