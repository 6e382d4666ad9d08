/*
 * Drives the scheduler page of MainActivity under Robolectric and checks that schedule rows in
 * DatabaseHelper and the alarms in the shadowed AlarmManager stay in step. The helpers open the
 * page, reach its ScheduleAdapter, list the pending alarms and read the "ScheduleID" extra that
 * ties an alarm back to its row. The tests cover adding, editing and deleting rows, adding after
 * the activity is re-created, firing an alarm on days inside and outside a row's day mask, and
 * system broadcasts that set every alarm again. Each test gets fresh fields from setUp and builds
 * its own activity.
 */
package polis.app.volumcontrol.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

import polis.app.volumcontrol.MainActivity;
import polis.app.volumcontrol.R;
import polis.app.volumcontrol.TestData;
import polis.app.volumcontrol.storage.DatabaseHelper;
import polis.app.volumcontrol.storage.RepeatDays;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    /**
     * Looked up again before each test; rows inserted through db are what the page and the alarm
     * receiver read, as the tests rely on.
     */
    private Application app;
    private DatabaseHelper db;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * setup() takes the activity through create, start and resume; page index 2 is the scheduler
     * page, selected without animation.
     */
    private MainActivity openSchedulerPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Idling the main looper runs the pending fragment work, so the list and its adapter exist
        // before callers look them up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The cast fails with ClassCastException if the list is bound to any other adapter type.
     */
    private ScheduleAdapter schedules(MainActivity main) {
        return (ScheduleAdapter) ((ExpandableListView) main.findViewById(R.id.scheduleList)).getExpandableListAdapter();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    /**
     * shadowOf exposes the Intent the alarm's PendingIntent was built from; getIntExtra returns 0
     * when the extra is missing.
     */
    private int scheduleId(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getIntExtra("ScheduleID", 0);
    }

    @Test
    public void addNeedsAProfileThenAddsAnEveryDayMidnightScheduleWithItsAlarm() {
        MainActivity main = openSchedulerPage();
        // With no profile in the database, add only shows the hint text and stores no row.
        shadowOf(main).clickMenuItem(R.id.menu_add);
        assertEquals(app.getString(R.string.create_profile_first),
                ((TextView) main.findViewById(R.id.empty_text_schedule)).getText().toString());
        assertTrue(db.getSchedules().isEmpty());

        TestData.insertProfile(db, "First", 1, AudioManager.RINGER_MODE_NORMAL);
        // The assertion below expects the profile returned last, so add picks "Last" over the
        // earlier "First".
        int last = TestData.insertProfile(db, "Last", 1, AudioManager.RINGER_MODE_NORMAL);
        shadowOf(main).clickMenuItem(R.id.menu_add);
        ScheduleEntry added = db.getSchedules().get(0);
        assertEquals(last, added.getProfileId());
        // 127 sets all seven low bits, every day; the next test clears Monday and gets 126, so
        // Monday is the bit worth 1.
        assertEquals(127, added.getDayMask());
        assertEquals(1, schedules(main).getGroupCount());
        // the alarm carries the new row's id, and midnight today is past, so it first fires tomorrow
        assertEquals(added.getRowId(), scheduleId(scheduled().get(0)));
        // Builds the next midnight: today at 00:00:00.000 plus one day.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DATE, 1);
        // Dividing both sides by 1000 compares whole seconds, so millisecond noise in either
        // calendar cannot fail the check.
        assertEquals(midnight.getTimeInMillis() / 1000, scheduled().get(0).triggerAtTime / 1000);
        // The alarm repeats once a day rather than firing a single time.
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled().get(0).interval);
    }

    @Test
    public void aRowSetsItsTimeDaysAndProfileAndDeleteCancelsItsAlarm() {
        TestData.insertProfile(db, "First", 1, AudioManager.RINGER_MODE_NORMAL);
        MainActivity main = openSchedulerPage();
        shadowOf(main).clickMenuItem(R.id.menu_add);
        ExpandableListView list = main.findViewById(R.id.scheduleList);

        // A null convertView makes the adapter inflate a fresh row for group 0, so its button
        // carries the adapter's click listener.
        View group = schedules(main).getGroupView(0, false, null, list);
        Button time = group.findViewById(R.id.buttonScheduleDuration);
        time.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The idle before this lets the click show its dialog; getLatestDialog then returns that
        // picker.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime only moves the picker; the positive button is what commits 23:59 to the row
        // and its alarm.
        picker.updateTime(23, 59);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("23:59", time.getText().toString());
        // Only the hour of the stored start time is checked; the minute is checked on the alarm's
        // trigger instead.
        Calendar stored = Calendar.getInstance();
        stored.setTimeInMillis(db.getSchedules().get(0).getStartTime());
        assertEquals(23, stored.get(Calendar.HOUR_OF_DAY));
        // Changing the time still leaves exactly one alarm, so the old one is replaced rather than
        // added to.
        assertEquals(1, scheduled().size());
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(scheduled().get(0).triggerAtTime);
        assertEquals(59, trigger.get(Calendar.MINUTE));
        // Whether 23:59 today has passed or not, the trigger must lie in the future.
        assertTrue(trigger.getTimeInMillis() > System.currentTimeMillis());

        // Day toggles live in the child view of group 0; clicking Monday on an every-day row turns
        // 127 into 126.
        schedules(main).getChildView(0, 0, true, null, list).findViewById(R.id.toggleButtonMonday).performClick();
        assertEquals(126, db.getSchedules().get(0).getDayMask());
        // removing a day that is not set keeps the mask
        RepeatDays days = new RepeatDays(126);
        days.removeDays(EnumSet.of(RepeatDays.Day.Monday));
        assertEquals(126, days.getBitmask());

        // a profile saved on the profiles page reaches the spinners, and choosing it is stored
        int second = TestData.insertProfile(db, "Second", 1, AudioManager.RINGER_MODE_NORMAL);
        // The profile was written straight to the database, so the page is refreshed before a new
        // group view is built and its spinner lists both profiles.
        main.refreshSchedulerFragment();
        Spinner spinner = schedules(main).getGroupView(0, false, null, list).findViewById(R.id.spinnerScheduleProfile);
        assertEquals(2, spinner.getAdapter().getCount());
        // Calling the listener directly stands for the user's choice; position 1 is "Second",
        // after "First".
        spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner, 1, 1);
        assertEquals(second, db.getSchedules().get(0).getProfileId());

        // Delete sits in the child view and must remove both the row and its pending alarm.
        schedules(main).getChildView(0, 0, true, null, list).findViewById(R.id.buttonDeleteSchedule).performClick();
        assertTrue(db.getSchedules().isEmpty());
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void aReCreatedActivityAddsToTheSchedulerPageItShows() {
        int profile = TestData.insertProfile(db, "Any", 1, AudioManager.RINGER_MODE_NORMAL);
        // Page 2 is shown before recreate(), so the new activity instance comes back on the
        // scheduler page.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // addSchedule on the re-created instance must reach the list that is now on screen, not
        // one held by the old instance.
        main.addSchedule(profile);
        assertEquals(1, schedules(main).getGroupCount());
    }

    @Test
    public void theFiredAlarmAppliesTheProfileOnlyOnADayInTheMask() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int profile = TestData.insertProfile(db, "Evening", 6, AudioManager.RINGER_MODE_NORMAL);
        // Holds only today's bit; for example, if today's bit is 4, the first row gets 127 - 4 =
        // 123, every day but today.
        RepeatDays today = new RepeatDays(0);
        today.addDays(EnumSet.of(today.getCurrentDay()));
        db.insertSchedule(new ScheduleEntry(profile, 0, 0, new RepeatDays(127 - today.getBitmask())));
        // rescheduleAll sets the alarm for the row; send() delivers its PendingIntent at once, and
        // the idle runs whatever receives it.
        new ScheduleAlarmScheduler(app).rescheduleAll();
        scheduled().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Today is outside the mask, so the profile's music level 6 is not applied and the volume
        // stays 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The row is updated without rescheduling; the second send still applies the profile, so
        // the firing path reads the current mask by the id in the alarm.
        ScheduleEntry entry = db.getSchedules().get(0);
        entry.setDayMask(today.getBitmask());
        db.updateSchedule(entry);
        scheduled().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void rebootTimeChangesAndUpgradesSetEveryAlarmAgain() {
        int profile = TestData.insertProfile(db, "Any", 1, AudioManager.RINGER_MODE_NORMAL);
        db.insertSchedule(new ScheduleEntry(profile, 0, 0, new RepeatDays(127)));
        // Start time 3600000 ms, one hour after midnight; two rows mean two alarms are expected
        // after each broadcast.
        db.insertSchedule(new ScheduleEntry(profile, 3600000, 0, new RepeatDays(127)));
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            new ScheduleAlarmScheduler(app).cancelAll();
            assertTrue(scheduled().isEmpty());
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            // The action is the assertion message, so a failure names the broadcast that did not
            // set the alarms again.
            assertEquals(action, 2, scheduled().size());
        }
    }
}
