/*
 * Runs when a schedule alarm fires: it loads the schedule named by the ScheduleID extra and
 * applies that schedule's profile only if today is in its repeat-day mask.
 */
package polis.app.volumcontrol.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import polis.app.volumcontrol.storage.DatabaseHelper;
import polis.app.volumcontrol.storage.RepeatDays;
import polis.app.volumcontrol.profile.Profile;

public class BroadcastReceiverSetVolume extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();		
		// Nothing happens without extras or with a ScheduleID of zero or less; 0 is also the value
		// read when the extra is absent.
		if (extras != null && extras.getInt("ScheduleID",0) > 0) {
			int scheduleId = extras.getInt("ScheduleID",0);
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			ScheduleEntry s = new ScheduleEntry(dbHelper.getSchedule(scheduleId));
			RepeatDays workdays = new RepeatDays(s.getDayMask());
			if (workdays.getDays().contains(workdays.getCurrentDay())) {
				Profile profile = new Profile(dbHelper.getProfile(s.getProfileId()));
				profile.apply(context.getApplicationContext());
			}
			dbHelper.close();
		}
	}
}
