/*
 * Shows the stored schedules in an expandable list and adds new ones from the options menu. One
 * list, entries, is handed to the adapter once and refilled in place from
 * DatabaseHelper.getSchedules after every change, followed by notifyDataSetChanged. Adding a
 * schedule needs an existing profile: the menu handler asks the database for the last profile id
 * and, on -1, shows a hint in the empty view instead. After an insert, every listed schedule is
 * passed to ScheduleAlarmScheduler.
 */
package polis.app.volumcontrol.scheduler;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import polis.app.volumcontrol.AppLog;
import polis.app.volumcontrol.R;
import polis.app.volumcontrol.storage.DatabaseHelper;
import polis.app.volumcontrol.storage.RepeatDays;

public class ScheduleFragment extends Fragment {
    View rootView;
    ArrayList<ScheduleEntry> entries = new ArrayList<>();
    public ScheduleAdapter adapter;
    ExpandableListView scheduleList;

    public ScheduleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, so the add item would not appear.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.scheduler_fragment, container, false);
        scheduleList = rootView.findViewById(R.id.scheduleList);
        adapter = new ScheduleAdapter(rootView.getContext(), getFragmentManager(), entries);
        scheduleList.setAdapter(adapter);
        scheduleList.setGroupIndicator(null);
        // keep only one group expanded at a time
        scheduleList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Last expanded group; -1 until the first expansion.
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != previousGroup)
                    scheduleList.collapseGroup(previousGroup);
                previousGroup = groupPosition;
            }
        });

        TextView empty = rootView.findViewById(R.id.empty_text_schedule);
        // The empty text shows while the list has no entries, and it also carries the
        // create-profile hint set in onOptionsItemSelected.
        scheduleList.setEmptyView(empty);

        // Must run after the adapter is created, since reloadSchedules notifies and refreshes it.
        reloadSchedules();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.menu_add) {
            // create schedule
            DatabaseHelper db = new DatabaseHelper(rootView.getContext());
            // -1 means there is no profile to attach a schedule to.
            int profileId = db.getLastProfileId();
            AppLog.debug("SchedulerFragment", "Add new Profile: profileId = " + String.valueOf(profileId));
            if (profileId != -1) {
                addSchedule(profileId);
            }
            else {
                TextView empty = rootView.findViewById(R.id.empty_text_schedule);
                empty.setText(rootView.getContext().getString(R.string.create_profile_first));
            }
            db.close();
            // The add item is reported as handled whether or not a schedule was created.
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Adds a schedule for the profile with the page's defaults, every day from 00:00, and sets its
     * alarm.
     */
    public void addSchedule(int profileId) {
        DatabaseHelper db = new DatabaseHelper(rootView.getContext());
        // 127 is binary 1111111, seven bits set.
        RepeatDays repeats = new RepeatDays(127);
        // Today's date in the default time zone, moved to 00:00:00; milliseconds are not cleared,
        // so the start keeps the current millisecond of the clock.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        ScheduleEntry entry = new ScheduleEntry(profileId, calendar.getTimeInMillis(), 0, repeats);
        db.insertSchedule(entry);
        // Reloads the whole list rather than appending entry, so the rows carry what the database
        // stored.
        entries.clear();
        entries.addAll(db.getSchedules());
        adapter.notifyDataSetChanged();

        Context context = getActivity().getApplicationContext();
        // Every listed schedule is scheduled again, not only the new one.
        ScheduleAlarmScheduler scheduleAlarmScheduler = new ScheduleAlarmScheduler(context);
        // The alarms are set from the entries read back above, which carry the row ids the
        // database assigned.
        scheduleAlarmScheduler.scheduleAll(entries);
        db.close();
    }

    public void reloadSchedules() {
        DatabaseHelper db = new DatabaseHelper(rootView.getContext());
        entries.clear();
        entries.addAll(db.getSchedules());
        adapter.notifyDataSetChanged();
        db.close();
        adapter.refresh();
    }
}
