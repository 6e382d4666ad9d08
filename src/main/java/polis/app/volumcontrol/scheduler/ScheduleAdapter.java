/*
 * Drives an expandable list where each stored schedule is one group with exactly one child row.
 * The group row shows the start time, which opens a TimePickerFragment whose callback re-times the
 * alarm through ScheduleAlarmScheduler, and a profile spinner; the child row holds seven day
 * toggles and a delete button. Every edit changes the ScheduleEntry held in the schedules list and
 * writes it straight to DatabaseHelper, so the list and the database stay in step. The schedules
 * list is the caller's own object, which refresh clears and refills from the database; the
 * constructor calls refresh first.
 */
package polis.app.volumcontrol.scheduler;

import android.content.Context;
import android.graphics.LightingColorFilter;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.Locale;

import polis.app.volumcontrol.R;
import polis.app.volumcontrol.storage.DatabaseHelper;
import polis.app.volumcontrol.storage.RepeatDays;
import polis.app.volumcontrol.profile.Profile;
import polis.app.volumcontrol.profile.ProfileSpinnerAdapter;

public class ScheduleAdapter extends BaseExpandableListAdapter {

	private Context context;
	private FragmentManager fragmentManager;
	/**
	 * Same list object the caller passed in; refresh and delete clear and refill it in place, so
	 * the caller sees the database contents.
	 */
	ArrayList<ScheduleEntry> schedules;
	/**
	 * Profiles offered by every group's spinner, reloaded by refresh.
	 */
	ArrayList<Profile> profiles;
	/**
	 * Rebuilt on each getGroupView call, so it only ever holds the adapter of the last group row
	 * bound.
	 */
	ProfileSpinnerAdapter profileSpinnerAdapter;

	/**
	 * Calls refresh before returning, so whatever the passed list held is replaced by the stored
	 * schedules.
	 */
	public ScheduleAdapter(Context context, FragmentManager fragmentManager, ArrayList<ScheduleEntry> schedules) {
		profiles = new ArrayList<Profile>();
		this.context = context;
		this.fragmentManager = fragmentManager;
		this.schedules = schedules;
		refresh();

	}

	/**
	 * Reloads profiles and schedules from the database, then notifies the list so every visible
	 * row is rebound from the new contents.
	 */
	public void refresh() {

		//Get the current profiles and scheduled times
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		profiles.clear();
		profiles.addAll(dbHelper.getProfiles());
		// Cleared and refilled rather than reassigned, which keeps the caller's reference pointing
		// at the live data.
		schedules.clear();
		schedules.addAll(dbHelper.getSchedules());
		
		notifyDataSetChanged();
		dbHelper.close();
	}

	/**
	 * Every group has a single child, and that child stands for the same schedule, so
	 * childPosition is ignored.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {				
		return schedules.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Builds or recycles the child row of day toggles and the delete button. Listeners are
	 * attached only when a row is first inflated; they find their schedule through view tags,
	 * which are reset on every call so a recycled row acts on the schedule it now shows.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		//Get the view holder
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.schedule_item_child, null);                
			holder = new ViewHolder();
			// Final copy of the holder so the anonymous listeners below can capture it.
			final ViewHolder newHolder = holder;
			holder.monday = convertView.findViewById(R.id.toggleButtonMonday);
			// Text is the same on and off, so the day name stays visible and only the checked
			// state shows whether the day is selected.
			holder.monday.setTextOn(RepeatDays.getDayName(Calendar.MONDAY));
			holder.monday.setTextOff(RepeatDays.getDayName(Calendar.MONDAY));
			holder.monday.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DatabaseHelper dbHelper = new DatabaseHelper(context);

					// The tag, not groupPosition, names the schedule, because this listener
					// outlives the first position the row was built for.
					ScheduleEntry schedule = (ScheduleEntry)newHolder.monday.getTag();
					int mask = schedule.getDayMask();
					RepeatDays r = new RepeatDays(mask);

					// The toggle has already flipped its state when onClick runs, so isChecked is
					// the new value: checked adds Monday to the mask, unchecked removes it.
					if (((ToggleButton) view).isChecked()) {
						r.addDays(EnumSet.of(RepeatDays.Day.Monday));
					}
					else {
						r.removeDays(EnumSet.of(RepeatDays.Day.Monday));
					}
					// The tagged entry is the same object held in schedules, so the list sees the
					// new mask before the database write.
					schedule.setDayMask(r.getBitmask());
					// No alarm is rescheduled here; BroadcastReceiverSetVolume reads the day mask
					// from the database each time the alarm fires.
					dbHelper.updateSchedule(schedule);
					dbHelper.close();

				}
			});

			holder.tuesday = convertView.findViewById(R.id.toggleButtonTuesday);
			holder.tuesday.setTextOn(RepeatDays.getDayName(Calendar.TUESDAY));
			holder.tuesday.setTextOff(RepeatDays.getDayName(Calendar.TUESDAY));
			holder.tuesday.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DatabaseHelper dbHelper = new DatabaseHelper(context);

					ScheduleEntry schedule = (ScheduleEntry)newHolder.tuesday.getTag();
					int mask = schedule.getDayMask();
					RepeatDays r = new RepeatDays(mask);

					if (((ToggleButton) view).isChecked()) {
						r.addDays(EnumSet.of(RepeatDays.Day.Tuesday));
					}
					else {
						r.removeDays(EnumSet.of(RepeatDays.Day.Tuesday));
					}
					schedule.setDayMask(r.getBitmask());
					dbHelper.updateSchedule(schedule);
					dbHelper.close();

				}
			});

			holder.wednesday = convertView.findViewById(R.id.toggleButtonWednesday);
			holder.wednesday.setTextOn(RepeatDays.getDayName(Calendar.WEDNESDAY));
			holder.wednesday.setTextOff(RepeatDays.getDayName(Calendar.WEDNESDAY));
			holder.wednesday.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DatabaseHelper dbHelper = new DatabaseHelper(context);

					ScheduleEntry schedule = (ScheduleEntry)newHolder.wednesday.getTag();
					int mask = schedule.getDayMask();
					RepeatDays r = new RepeatDays(mask);

					if (((ToggleButton) view).isChecked()) {
						r.addDays(EnumSet.of(RepeatDays.Day.Wednesday));
					}
					else {
						r.removeDays(EnumSet.of(RepeatDays.Day.Wednesday));
					}
					schedule.setDayMask(r.getBitmask());
					dbHelper.updateSchedule(schedule);
					dbHelper.close();


				}
			});

			holder.thursday = convertView.findViewById(R.id.toggleButtonThursday);
			holder.thursday.setTextOn(RepeatDays.getDayName(Calendar.THURSDAY));
			holder.thursday.setTextOff(RepeatDays.getDayName(Calendar.THURSDAY));
			holder.thursday.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DatabaseHelper dbHelper = new DatabaseHelper(context);

					ScheduleEntry schedule = (ScheduleEntry)newHolder.thursday.getTag();
					int mask = schedule.getDayMask();
					RepeatDays r = new RepeatDays(mask);

					if (((ToggleButton) view).isChecked()) {
						r.addDays(EnumSet.of(RepeatDays.Day.Thursday));
					}
					else {
						r.removeDays(EnumSet.of(RepeatDays.Day.Thursday));
					}
					schedule.setDayMask(r.getBitmask());
					dbHelper.updateSchedule(schedule);
					dbHelper.close();


				}
			});

			holder.friday = convertView.findViewById(R.id.toggleButtonFriday);
			holder.friday.setTextOn(RepeatDays.getDayName(Calendar.FRIDAY));
			holder.friday.setTextOff(RepeatDays.getDayName(Calendar.FRIDAY));
			holder.friday.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DatabaseHelper dbHelper = new DatabaseHelper(context);

					ScheduleEntry schedule = (ScheduleEntry)newHolder.friday.getTag();
					int mask = schedule.getDayMask();
					RepeatDays r = new RepeatDays(mask);

					if (((ToggleButton) view).isChecked()) {
						r.addDays(EnumSet.of(RepeatDays.Day.Friday));
					}
					else {
						r.removeDays(EnumSet.of(RepeatDays.Day.Friday));
					}
					schedule.setDayMask(r.getBitmask());
					dbHelper.updateSchedule(schedule);
					dbHelper.close();


				}
			});           

			holder.saturday = convertView.findViewById(R.id.toggleButtonSaturday);
			holder.saturday.setTextOn(RepeatDays.getDayName(Calendar.SATURDAY));
			holder.saturday.setTextOff(RepeatDays.getDayName(Calendar.SATURDAY));
			holder.saturday.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DatabaseHelper dbHelper = new DatabaseHelper(context);

					ScheduleEntry schedule = (ScheduleEntry)newHolder.saturday.getTag();
					int mask = schedule.getDayMask();
					RepeatDays r = new RepeatDays(mask);

					if (((ToggleButton) view).isChecked()) {
						r.addDays(EnumSet.of(RepeatDays.Day.Saturday));
					}
					else {
						r.removeDays(EnumSet.of(RepeatDays.Day.Saturday));
					}
					schedule.setDayMask(r.getBitmask());
					dbHelper.updateSchedule(schedule);
					dbHelper.close();
				}
			});        

			// Sunday follows the same pattern as the other days; RepeatDays.getDayName takes the
			// java.util.Calendar day constant.
			holder.sunday = convertView.findViewById(R.id.toggleButtonSunday);
			holder.sunday.setTextOn(RepeatDays.getDayName(Calendar.SUNDAY));
			holder.sunday.setTextOff(RepeatDays.getDayName(Calendar.SUNDAY));
			holder.sunday.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DatabaseHelper dbHelper = new DatabaseHelper(context);

					ScheduleEntry schedule = (ScheduleEntry)newHolder.sunday.getTag();
					int mask = schedule.getDayMask();
					RepeatDays r = new RepeatDays(mask);

					if (((ToggleButton) view).isChecked()) {
						r.addDays(EnumSet.of(RepeatDays.Day.Sunday));
					}
					else {
						r.removeDays(EnumSet.of(RepeatDays.Day.Sunday));
					}
					schedule.setDayMask(r.getBitmask());
					dbHelper.updateSchedule(schedule);
					dbHelper.close();
				}
			});        

			holder.deleteButton = convertView.findViewById(R.id.buttonDeleteSchedule);
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The schedule to delete comes from the tag set at the end of each bind, not
					// from groupPosition.
					ScheduleEntry s = (ScheduleEntry) newHolder.deleteButton.getTag();

					DatabaseHelper dbHelper = new DatabaseHelper(view.getContext());

					// Only the database row is removed here; the list is then rebuilt from what
					// remains in the database.
					dbHelper.deleteSchedule(s);
					schedules.clear();
					schedules.remove(s);
					schedules.addAll(dbHelper.getSchedules());
					dbHelper.close();
					// Rebinds the list so the deleted group disappears.
					notifyDataSetChanged();

				}
			});

			// The holder rides on the row so a recycled convertView skips inflation and listener
			// setup.
			convertView.setTag(holder);
			holder.monday.setTag(schedules.get(groupPosition));
			holder.tuesday.setTag(schedules.get(groupPosition));
			holder.wednesday.setTag(schedules.get(groupPosition));
			holder.thursday.setTag(schedules.get(groupPosition));
			holder.friday.setTag(schedules.get(groupPosition));
			holder.saturday.setTag(schedules.get(groupPosition));
			holder.sunday.setTag(schedules.get(groupPosition));

		}
		else
		{                
			// Recycled row: reuse its holder and only retarget the tags to this group's schedule.
			holder = ((ViewHolder)convertView.getTag());
			holder.monday.setTag(schedules.get(groupPosition));
			holder.tuesday.setTag(schedules.get(groupPosition));
			holder.wednesday.setTag(schedules.get(groupPosition));
			holder.thursday.setTag(schedules.get(groupPosition));
			holder.friday.setTag(schedules.get(groupPosition));
			holder.saturday.setTag(schedules.get(groupPosition));
			holder.sunday.setTag(schedules.get(groupPosition));
		}                

		// Set once for both branches, since the delete listener reads this tag at click time.
		holder.deleteButton.setTag(schedules.get(groupPosition));

		// Decodes the stored bitmask into a day set used to restore each toggle below.
		RepeatDays rd = new RepeatDays(schedules.get(groupPosition).getDayMask());

		// setChecked does not trigger the click listeners, so restoring the states here writes
		// nothing to the database.
		if (rd.getDays().contains(RepeatDays.Day.Monday)) {
			holder.monday.setChecked(true);
		}
		else {
			holder.monday.setChecked(false);
		}

		if (rd.getDays().contains(RepeatDays.Day.Tuesday)) {
			holder.tuesday.setChecked(true);
		}
		else {
			holder.tuesday.setChecked(false);
		}

		if (rd.getDays().contains(RepeatDays.Day.Wednesday)) {
			holder.wednesday.setChecked(true);
		}
		else {
			holder.wednesday.setChecked(false);
		}

		if (rd.getDays().contains(RepeatDays.Day.Thursday)) {
			holder.thursday.setChecked(true);
		}
		else {
			holder.thursday.setChecked(false);
		}

		if (rd.getDays().contains(RepeatDays.Day.Friday)) {
			holder.friday.setChecked(true);
		}
		else {
			holder.friday.setChecked(false);
		}

		if (rd.getDays().contains(RepeatDays.Day.Saturday)) {
			holder.saturday.setChecked(true);
		}
		else {
			holder.saturday.setChecked(false);
		}

		if (rd.getDays().contains(RepeatDays.Day.Sunday)) {
			holder.sunday.setChecked(true);
		}
		else {
			holder.sunday.setChecked(false);
		}
		return convertView;
	}       

	/**
	 * Caches a child row's views so findViewById runs once per inflated row.
	 */
	static class ViewHolder {
		protected ToggleButton monday;
		protected ToggleButton tuesday;
		protected ToggleButton wednesday;
		protected ToggleButton thursday;
		protected ToggleButton friday;
		protected ToggleButton saturday;
		protected ToggleButton sunday;
		protected ImageButton deleteButton;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Exactly one child row per schedule, holding its day toggles and delete button.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return schedules.get(groupPosition);		
	}

	@Override
	public int getGroupCount() {
		return schedules.size();
	}

	@Override
	public long getGroupId(int index) {                
		// The database row id serves as the group id, which is what backs hasStableIds returning
		// true.
		return schedules.get(index).getRowId();
	}

	/**
	 * Binds a schedule's header row: background colour by position, start-time button, profile
	 * spinner and expanded or collapsed styling. Listeners here are set on every call and capture
	 * groupPosition, so each replaces the one from the row's previous binding.
	 */
	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {        

		int myListAlternatingColor;
		int group = groupPosition;

		// Folds the position into 1..5, and 0 stays 0: position 7 gives 2 and grey2, position 10
		// gives 5 and white, position 6 gives 1 and grey1.
		while (group > 5) {
			group = group - 5;
		}

		switch (group) {
		case 1:
			myListAlternatingColor = R.color.grey1;
			break;
		case 2:
			myListAlternatingColor = R.color.grey2;
			break;
		case 3:
			myListAlternatingColor = R.color.grey3;
			break;
		case 4:
			myListAlternatingColor = R.color.grey4;
			break;
		// Positions that fold to 0 or 5 get white, so positions 0, 5, 10 and so on are white and
		// the four in between run through the greys.
		default:
			myListAlternatingColor = android.R.color.white;
		}

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.schedule_item, null);

		}

		Button b = convertView.findViewById(R.id.buttonScheduleDuration);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Runs when the picker's time is set; it moves this group's alarm and stored start
				// time to the picked time.
				TimeSetCallback callback = new TimeSetCallback() {

					@Override
					public void setTime(int hour, int minute) {
						//Remove old alarm
						ScheduleAlarmScheduler scheduler = new ScheduleAlarmScheduler(view.getContext());
						// The old alarm is found by the schedule's row id, so it is cancelled
						// regardless of the old start time.
						scheduler.cancelAlarm(schedules.get(groupPosition));		
						
						// Today's date with the picked hour and minute; the date part does not
						// matter because scheduleAlarm moves the time onto today or tomorrow.
						GregorianCalendar calendar = new GregorianCalendar();
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						calendar.set(Calendar.SECOND, 0);
                        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

                        //Set the local schedule start time
						schedules.get(groupPosition).setStartTime(calendar.getTimeInMillis());
						((Button)view).setText(timeFormatter.format(calendar.getTime()));

						//Update time in database
						DatabaseHelper dbHelper = new DatabaseHelper(view.getContext());
						dbHelper.updateSchedule(schedules.get(groupPosition));
						// Registers the repeating alarm at the new time; if that time has already
						// passed today, the first alarm is tomorrow.
						scheduler.scheduleAlarm(schedules.get(groupPosition));

						dbHelper.close();
					}

				};
				// The dialog is shown without blocking; the callback above runs only once the user
				// sets a time.
				TimePickerFragment timePickerFragment = new TimePickerFragment();
				timePickerFragment.setCallback(callback);
				timePickerFragment.show(fragmentManager, "timePickerDialog");
			}

		});
		// Shows the stored start time on the button in 24-hour HH:mm form.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(schedules.get(groupPosition).getStartTime());
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
        b.setText(timeFormatter.format(calendar.getTime()));

		//Profile spinner
		int spinnerPosition = 0;
		// Counts profiles up to the one whose id matches the schedule's profile id; that count is
		// used as the spinner selection.
		for (Profile p : profiles) {
			if (p.getId() == schedules.get(groupPosition).getProfileId()) {
				break;
			}
			spinnerPosition++;
		}
		// Light text on the highlighted expanded row, dark text on a collapsed one, matching the
		// duration button colours set below.
		int spinnerTextColor;
		if (isExpanded) {
			spinnerTextColor = 0xFFFFFFF0;
		} 
		else {
			spinnerTextColor = 0xF0000000;
		}
		profileSpinnerAdapter = new ProfileSpinnerAdapter(context, profiles, spinnerTextColor);		
		Spinner s = convertView.findViewById(R.id.spinnerScheduleProfile);
		s.setAdapter(profileSpinnerAdapter);
		s.setSelection(spinnerPosition);
		// Not focusable, so the row itself keeps the click that expands or collapses the group.
		s.setFocusable(false);
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				Profile p = (Profile)parent.getItemAtPosition(position);
				
				// Changing only the profile id needs no alarm change, since the receiver loads the
				// profile from the database when the alarm fires.
				schedules.get(groupPosition).setProfileId(p.getId());
				DatabaseHelper dbHelper = new DatabaseHelper(view.getContext());
				dbHelper.updateSchedule(schedules.get(groupPosition));
				dbHelper.close();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Expanded rows get the collapse icon, the pressed-cell background and light text;
		// collapsed rows get the expand icon and the alternating colour from above.
		if (isExpanded) {
			((ImageView)convertView.findViewById(R.id.scheduler_group_indicator)).setImageResource(R.drawable.bu_collapse_active);
			convertView.findViewById(R.id.relativeLayoutScheduleItem).setBackgroundResource(R.drawable.bg_cell_press);
			((Button)convertView.findViewById(R.id.buttonScheduleDuration)).setTextColor(0xFFFFFFF0);			
			// A LightingColorFilter with a zero multiplier drops the drawable's own colour and
			// leaves only the added RGB value, giving a flat tint.
			convertView.findViewById(R.id.buttonScheduleDuration).getBackground().setColorFilter(new LightingColorFilter (0x000000, 0x2FB1E8));
			convertView.findViewById(R.id.spinnerScheduleProfile).getBackground().setColorFilter(new LightingColorFilter (0x000000, 0x2FB1E8));

		}
		else {
			((ImageView)convertView.findViewById(R.id.scheduler_group_indicator)).setImageResource(R.drawable.bu_expand_default);
			convertView.findViewById(R.id.relativeLayoutScheduleItem).setBackgroundResource(myListAlternatingColor);
			((Button)convertView.findViewById(R.id.buttonScheduleDuration)).setTextColor(0xF0000000);
			convertView.findViewById(R.id.buttonScheduleDuration).getBackground().setColorFilter(new LightingColorFilter (0x000000, 0xFFCCCCCC));
			convertView.findViewById(R.id.spinnerScheduleProfile).getBackground().setColorFilter(new LightingColorFilter (0x000000, 0xFFCCCCCC));
		}
		return convertView;
	}       

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {                
		return true;
	}

	@Override
	public boolean hasStableIds() {                
		// Holds because getGroupId returns the database row id and getChildId returns the child
		// position.
		return true;
	}

	/**
	 * Passed to TimePickerFragment, which calls setTime with the hour (0-23) and the minute the
	 * user picked.
	 */
	public interface TimeSetCallback {
		public void setTime(int hour, int minute);
	}
}
