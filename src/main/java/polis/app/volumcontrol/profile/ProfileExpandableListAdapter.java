/*
 * Backs the profile list. Each profile is a group row with a button that applies it, and each
 * group has exactly one child row. That child shows the profile's schedule and Wi-Fi descriptions,
 * read fresh from the database, and offers delete, edit, add-schedule and add-Wi-Fi buttons. The
 * profiles list is the same instance ProfileFragment fills, so removals here change the fragment's
 * data directly. The activity is cast to MainActivity for schedule, Wi-Fi and refresh calls. Edit
 * is started through the fragment with request code 1, so the fragment's onActivityResult reloads
 * the list.
 */
package polis.app.volumcontrol.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import polis.app.volumcontrol.MainActivity;
import polis.app.volumcontrol.R;
import polis.app.volumcontrol.scheduler.ScheduleEntry;
import polis.app.volumcontrol.storage.DatabaseHelper;
import polis.app.volumcontrol.wifi.WifiNetworkConfig;

public class ProfileExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * This must be a MainActivity, because the child row's buttons cast it.
     */
    private FragmentActivity activity;
    /**
     * This list is shared with ProfileFragment and is modified in place by delete.
     */
    private ArrayList<Profile> profiles;
    private Fragment fragment;

    public ProfileExpandableListAdapter(Context context, FragmentActivity activity, ArrayList<Profile> profiles, Fragment fragment) {
        this.context = context;
        this.activity = activity;
        this.profiles = profiles;
        this.fragment = fragment;
    }

    public Profile getProfile(int index) {
        return profiles.get(index);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The single child describes its group's profile, so the profile itself is returned.
        return profiles.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // There is only one child, so this is always 0.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater;
            infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new view is inflated only when no recycled view is offered.
            convertView = infalInflater.inflate(R.layout.profile_item_child, null);
        }
        // The database is queried on every bind, so the descriptions reflect the current schedules
        // and Wi-Fi links for the profile's id.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        String scheduleDescription = databaseHelper.getScheduleDescription(profiles.get(groupPosition).getId());
        String wifiDescription = databaseHelper.getWifiDescription(profiles.get(groupPosition).getId());
        databaseHelper.close();

        ((TextView) convertView.findViewById(R.id.textProfileSceduler)).setText(scheduleDescription);
        ((TextView) convertView.findViewById(R.id.textProfileWiFi)).setText(wifiDescription);


        // Listeners are reattached on every bind, so a recycled view acts on the group position it
        // was last bound to.
        convertView.findViewById(R.id.buttonProfileDelete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatabaseHelper databaseHelper = new DatabaseHelper(v.getContext());
                ArrayList<ScheduleEntry> schedules = new ArrayList<ScheduleEntry>();
                ArrayList<WifiNetworkConfig> wifis = new ArrayList<WifiNetworkConfig>();
                // The linked entries are collected first to decide whether a confirmation is
                // needed.
                schedules.addAll(databaseHelper.getSchedulesForProfile(profiles.get(groupPosition).getId()));
                wifis.addAll(databaseHelper.getWifiNetworksForProfile(profiles.get(groupPosition).getId()));

                // Profiles with any schedule or Wi-Fi link ask for confirmation; profiles with
                // none are deleted at once.
                if (schedules.size() > 0 || wifis.size() > 0) {
                    // The activity is the dialog's context and, cast, the MainActivity that
                    // refreshes the scheduler.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.dialog_delete_profile_title).setMessage(R.string.dialog_delete_profile_message);

                    builder.setNegativeButton(R.string.button_Cancel, new DialogInterface.OnClickListener() {


                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
                    builder.setPositiveButton(R.string.dialog_button_OK, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // The linked schedules and Wi-Fi entries are deleted before the
                            // profile row, and then the profile is removed from the shared list.
                            for (ScheduleEntry scheduler : schedules) {
                                databaseHelper.deleteSchedule(scheduler);
                            }
                            for (WifiNetworkConfig wifi : wifis) {
                                databaseHelper.deleteWifiNetwork(wifi);
                            }

                            databaseHelper.deleteProfile(profiles.get(groupPosition));
                            // This removes by the position captured at bind time, then redraws the
                            // list.
                            profiles.remove(groupPosition);
                            notifyDataSetChanged();

                            ((MainActivity) activity).refreshSchedulerFragment();
                        }
                    });
                    builder.create().show();
                } else {
                    // This takes the same deletion path without a dialog, because nothing
                    // references the profile.
                    databaseHelper.deleteProfile(profiles.get(groupPosition));
                    profiles.remove(groupPosition);
                    notifyDataSetChanged();
                    ((MainActivity) activity).refreshSchedulerFragment();
                }
                databaseHelper.close();
            }
        });
        convertView.findViewById(R.id.buttonAddScheduler).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) activity).addSchedule(profiles.get(groupPosition).getId());
                // The profile's row id tells MainActivity which profile the new schedule belongs
                // to.
                notifyDataSetChanged();
            }
        });
        convertView.findViewById(R.id.buttonProfileEdit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CreateProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("ProfileId", profiles.get(groupPosition).getId());
                // The activity is started from the fragment, so the result reaches
                // ProfileFragment.onActivityResult with request code 1.
                fragment.startActivityForResult(intent, 1);
            }
        });
        convertView.findViewById(R.id.buttonAddWiFi).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) activity).addWifi();
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {

        return getProfile(groupPosition);
    }

    @Override
    public int getGroupCount() {

        return profiles.size();
    }

    @Override
    public long getGroupId(int groupPosition) {

        // Ids are the profiles' row ids, so they stay with their profile after a deletion.
        return profiles.get(groupPosition).getId();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Only groups in the 1–4 band get a grey; the rest stay white.
        int color;
        int rowIndex = groupPosition;
        // Positions above 5 are reduced by 5 until they are 5 or less. For example, 7 becomes 2
        // (grey2), 10 becomes 5 (white), and 11 becomes 6 and then 1 (grey1).
        while (rowIndex > 5) {
            rowIndex -= 5;
        }
        color = android.R.color.white;
        switch (rowIndex) {

            case 1:
                color = R.color.grey1;
                break;
            case 2:
                color = R.color.grey2;
                break;
            case 3:
                color = R.color.grey3;
                break;
            case 4:
                color = R.color.grey4;
                break;

        }
        Profile profile = (Profile) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.profile_item, null);
        }
        TextView tv = convertView.findViewById(R.id.textProfileTitle);
        tv.setText(profile.getName());
        // Expanded rows show the collapse icon, the pressed background and light text; collapsed
        // rows show the banded color and dark text.
        if (isExpanded) {
            ((ImageView) convertView.findViewById(R.id.profile_group_indicator)).setImageResource(R.drawable.bu_collapse_active);
            convertView.findViewById(R.id.relativeLayoutProfileItem).setBackgroundResource(R.drawable.bg_cell_press);
            ((TextView) convertView.findViewById(R.id.textProfileTitle)).setTextColor(0xfffffff0);
        } else {
            ((ImageView) convertView.findViewById(R.id.profile_group_indicator)).setImageResource(R.drawable.bu_expand_default);
            convertView.findViewById(R.id.relativeLayoutProfileItem).setBackgroundResource(color);
            ((TextView) convertView.findViewById(R.id.textProfileTitle)).setTextColor(0xf0000000);
        }

        convertView.findViewById(R.id.buttonSetProfile).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // This applies the profile to the device, which may ask for Do Not Disturb access
                // instead of changing the ringer mode.
                profiles.get(groupPosition).apply(view.getContext());
            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {

        // This holds because group ids are the profiles' database row ids.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }


}
