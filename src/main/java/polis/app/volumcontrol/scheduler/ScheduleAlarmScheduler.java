/*
 * Registers and removes the daily AlarmManager alarms that fire BroadcastReceiverSetVolume for
 * each schedule. Each alarm's PendingIntent uses the schedule's row id as its request code and
 * carries a ScheduleID extra, so the cancel methods rebuild an equal intent to find the same
 * alarm. rescheduleAll and cancelAll read every schedule from the database; the upgrade and
 * time-change receivers call cancelAll, then rescheduleAll.
 */
package polis.app.volumcontrol.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import polis.app.volumcontrol.storage.DatabaseHelper;

public class ScheduleAlarmScheduler {

	private Context context;

	public ScheduleAlarmScheduler(Context context) {
		this.context = context;
	}

	public void rescheduleAll() {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		scheduleAll(dbHelper.getSchedules());
		dbHelper.close();		
	}

	public void scheduleAll(ArrayList<ScheduleEntry> schedules) {
		for (ScheduleEntry s : schedules) {
			scheduleAlarm(s);
		}		
	}
	public void scheduleAlarm(ScheduleEntry s) {
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent receiverIntent = new Intent(context, BroadcastReceiverSetVolume.class);
		receiverIntent.putExtra("ScheduleID", s.getRowId());
		// FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
		// replaces its extras instead of creating a second one.
		PendingIntent pendingIntent =  PendingIntent.getBroadcast(context, s.getRowId(), receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		//create a new date object set to the start time
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(s.getStartTime());
		
		//If the alarm time is before current time, schedule for the following day
		Calendar today = Calendar.getInstance();
		// Keeps the stored hour, minute and second but moves the date to today. Example: a start
		// time of 07:30 on an old date, with the clock at 09:00 today, becomes 07:30 today, which
		// is before now, so the first alarm is at 07:30 tomorrow.
		calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		if (calendar.before(today)) {
			//Set the schedule for the following day
			calendar.add(Calendar.DATE, 1);
		}

		// Repeats every day; the day-of-week filter is applied in the receiver when the alarm
		// fires.
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);		
	}	

	public void cancelAll() {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		cancelAlarms(dbHelper.getSchedules());
		dbHelper.close();			
	}

	public void cancelAlarms(ArrayList<ScheduleEntry> schedules) {
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);		
		for (ScheduleEntry s : schedules) {
			Intent receiverIntent = new Intent(context, BroadcastReceiverSetVolume.class);
			receiverIntent.putExtra("ScheduleID", s.getRowId());		
			// The same target class and request code as in scheduleAlarm yield a matching
			// PendingIntent, which is what AlarmManager.cancel needs to remove the alarm.
			PendingIntent pendingIntent =  PendingIntent.getBroadcast(context, s.getRowId(), receiverIntent, 0);
			alarmMgr.cancel(pendingIntent);
		}	
	}

	public void cancelAlarm(ScheduleEntry s) {
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);		
			Intent receiverIntent = new Intent(context, BroadcastReceiverSetVolume.class);
			receiverIntent.putExtra("ScheduleID", s.getRowId());		
			PendingIntent pendingIntent =  PendingIntent.getBroadcast(context, s.getRowId(), receiverIntent, 0);
			alarmMgr.cancel(pendingIntent);
	}	
}
