/*
 * Binds the stored Wi-Fi entries to an expandable list. Each group row has a profile spinner and a
 * network spinner, and its single child row has a spinner for the profile applied on disconnect
 * plus a delete button. The entries list is the one owned by WifiFragment, so changes made here
 * are seen there too. Every spinner change is written to the database at once through
 * updateWifiNetwork. One WifiSpinnerAdapter serves every group's network spinner, so the text
 * colour and any inserted entries set while binding one row carry over to the rows bound after it.
 */
package polis.app.volumcontrol.wifi;

import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;

import polis.app.volumcontrol.R;
import polis.app.volumcontrol.billing.BuyPremiumActivity;
import polis.app.volumcontrol.storage.DatabaseHelper;
import polis.app.volumcontrol.storage.Preferences;
import polis.app.volumcontrol.profile.Profile;
import polis.app.volumcontrol.profile.ProfileSpinnerAdapter;

public class WifiListAdapter extends BaseExpandableListAdapter {
    /**
     * Loaded once in the constructor; profiles created later do not show until a new adapter is
     * built.
     */
    private ArrayList<Profile> profiles = new ArrayList<>();
    /**
     * Same profiles as in profiles, each one position further on because of the placeholder at
     * index 0.
     */
    private ArrayList<Profile> childProfiles = new ArrayList<>();
    private Context context;
    private ArrayList<WifiNetworkConfig> wifiEntries;
    private WifiSpinnerAdapter spinnerAdapter;

    /**
     * Reads profiles from the database and configured networks from the device once; refresh later
     * reloads only the networks.
     */
    public WifiListAdapter(Context context, ArrayList<WifiNetworkConfig> wifiEntries, Fragment fragment) {
        this.context = context;
        this.wifiEntries = wifiEntries;
        DatabaseHelper db = new DatabaseHelper(context);
        profiles.addAll(db.getProfiles());
        db.close();
        spinnerAdapter = new WifiSpinnerAdapter(context);
        // A placeholder profile with id -1 sits first in the child list, so a disconnect profile
        // id of -1 (none) maps to position 0.
        Profile disconnectProfile = new Profile();
        disconnectProfile.setName("");
        disconnectProfile.setId(-1);
        childProfiles.add(disconnectProfile);
        childProfiles.addAll(profiles);
    }

    public void refresh() {
        // Reloading drops entries inserted for missing networks; they come back when their rows
        // are bound again.
        spinnerAdapter.reloadNetworks();
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public Object getChild(int groupPosition, int childPosition) {
        // Each group has exactly one child, so the child is the group's own entry and
        // childPosition is not needed.
        return wifiEntries.get(groupPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder holder;
        // Only a newly inflated view gets a new holder; a recycled view reuses the holder in its
        // tag, and all spinner state below is set again on every call.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.wifi_item_child, null);
            holder = new ChildViewHolder();
            holder.profileSpinner = convertView.findViewById(R.id.spinnerWiFiProfileDisconnect);
            convertView.setTag(holder);
            holder.profileSpinner.setTag(wifiEntries.get(groupPosition));
        } else {
            holder = (ChildViewHolder) convertView
                    .getTag();
        }
        // If no profile id matches, e.g. the profile was deleted, the empty first item is shown.
        int i = 0;
        for (Profile profile : childProfiles) {
            if (profile.getId() == wifiEntries.get(groupPosition).getDisconnectProfileId()) {
                break;
            }
            i++;
        }
        if (i == childProfiles.size()) i = 0;

        Preferences preferences = Preferences.getInstance();
        preferences.init(context);

        ProfileSpinnerAdapter profileSpinnerAdapter = new ProfileSpinnerAdapter(context, childProfiles, 0xFFCBD8DE);
        holder.profileSpinner.getBackground().setColorFilter(new LightingColorFilter(0x00000000, 0x002FB1E8));

        holder.profileSpinner.setFocusable(false);
        // When preferences.getPoint() is false, this method gives the spinner no adapter, and a
        // touch release opens BuyPremiumActivity instead.
        if (preferences.getPoint()) {
            holder.profileSpinner.setAdapter(profileSpinnerAdapter);
            holder.profileSpinner.setSelection(i);

            holder.profileSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Profile profile = (Profile) adapterView.getItemAtPosition(i);
                    // Picking the placeholder stores -1, which GCMService reads as no disconnect
                    // profile.
                    wifiEntries.get(groupPosition).setDisconnectProfileId(profile.getId());
                    DatabaseHelper db = new DatabaseHelper(view.getContext());
                    db.updateWifiNetwork(wifiEntries.get(groupPosition));
                    db.close();
                }

                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            holder.profileSpinner.setOnTouchListener(new Spinner.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Starting an activity from the application context needs a new task;
                        // returning false lets the spinner handle the touch as usual.
                        context.getApplicationContext().startActivity(new Intent(context.getApplicationContext(), BuyPremiumActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    return false;
                }
            });
        }
        ImageButton buttonDelete = convertView
                .findViewById(R.id.buttonDeleteWiFi);
        buttonDelete.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View view) {
                DatabaseHelper db = new DatabaseHelper(view.getContext());
                // The list is reloaded from the database rather than the item just being removed,
                // so positions follow the stored order again.
                db.deleteWifiNetwork(wifiEntries.get(groupPosition));
                wifiEntries.clear();
                wifiEntries.addAll(db.getWifiNetworks());
                db.close();
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    public Object getGroup(int groupPosition) {
        return wifiEntries.get(groupPosition);
    }

    public int getGroupCount() {
        return wifiEntries.size();
    }

    public long getGroupId(int groupPosition) {
        return wifiEntries.get(groupPosition).getId();
    }

    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        int color = android.R.color.white;
        // Background colours cycle by position: pos is reduced while above 5, so 7 becomes 2
        // (grey2) and 6 becomes 1 (grey1), while 0, 5 and 10 match no case and stay white. This
        // colour is only used when the row is collapsed.
        int pos = groupPosition;
        while (pos > 5) pos = pos - 5;
        GroupViewHolder holder;
        switch (pos) {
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
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.wifi_item, null);
            holder = new GroupViewHolder();
            holder.profileSpinner = convertView.findViewById(R.id.spinnerWiFiProfile);
            holder.wifiSpinner = convertView.findViewById(R.id.spinnerWiFi);
            convertView.setTag(holder);
            holder.profileSpinner.setTag(wifiEntries.get(groupPosition));
        } else {
            holder = (GroupViewHolder) convertView
                    .getTag();
        }
        // If no profile id matches, the first profile is shown.
        int i = 0;
        for (Profile profile : profiles) {
            if (profile.getId() == wifiEntries.get(groupPosition).getProfileId()) {
                break;
            }
            i++;
        }
        if (i == profiles.size()) i = 0;
        // Collapsed rows get the dark colour and expanded rows the light one. The light value
        // 0xFFFFFFF0 is also what WifiSpinnerAdapter.getView compares against to set its item
        // background.
        int profileTextColor = 0xF0000000;
        if (isExpanded) {
            profileTextColor = 0xFFFFFFF0;
        }
        // A new ProfileSpinnerAdapter is made on each bind because the text colour depends on the
        // expanded state.
        ProfileSpinnerAdapter profileSpinnerAdapter = new ProfileSpinnerAdapter(context, profiles, profileTextColor);
        holder.profileSpinner.setAdapter(profileSpinnerAdapter);
        holder.profileSpinner.setSelection(i);
        holder.profileSpinner.setFocusable(false);
        holder.profileSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Profile profile = (Profile) adapterView.getItemAtPosition(i);
                // This is the profile GCMService applies when the device connects to this entry's
                // SSID.
                wifiEntries.get(groupPosition).setProfileId(profile.getId());
                DatabaseHelper db = new DatabaseHelper(view.getContext());
                db.updateWifiNetwork(wifiEntries.get(groupPosition));
                db.close();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Sets the colour on the shared adapter, so it holds for every network spinner until the
        // next group bind.
        spinnerAdapter.setTextColor(profileTextColor);
        // Matches by network id, not by SSID.
        int j = 0;
        for (WifiNetworkConfig wifiNetworkConfig : spinnerAdapter.wifiEntries) {
            if (wifiNetworkConfig.getNetworkId() == wifiEntries.get(groupPosition).getNetworkId()) {
                break;
            }
            j++;
        }
        // A stored network that is no longer configured on the device is shown highlighted at the top
        if (j >= spinnerAdapter.wifiEntries.size()) {
            wifiEntries.get(groupPosition).notConfigured = true;
            // On a later bind the inserted object itself matches by network id, so it is not
            // inserted twice; it leaves the list when reloadNetworks runs.
            spinnerAdapter.wifiEntries.add(0, wifiEntries.get(groupPosition));
            j = 0;
        }
        holder.wifiSpinner.setAdapter(spinnerAdapter);
        holder.wifiSpinner.setSelection(j);
        holder.wifiSpinner.setFocusable(false);
        holder.wifiSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                WifiNetworkConfig wifiNetworkConfig = (WifiNetworkConfig) adapterView.getItemAtPosition(i);
                // Once an entry that was no longer on the device is moved to a network that is,
                // the flag is cleared and the list is reloaded from the device, which drops the
                // inserted entry; every row is bound again to find its network in the new list.
                if (wifiEntries.get(groupPosition).notConfigured && (!wifiNetworkConfig.notConfigured)) {
                    wifiEntries.get(groupPosition).notConfigured = false;
                    spinnerAdapter.reloadNetworks();
                    notifyDataSetChanged();
                }
                // The SSID is saved along with the id because GCMService matches entries by SSID.
                wifiEntries.get(groupPosition).setNetworkId(wifiNetworkConfig.getNetworkId());
                wifiEntries.get(groupPosition).setSsid(wifiNetworkConfig.getSsid());

                DatabaseHelper db = new DatabaseHelper(view.getContext());
                db.updateWifiNetwork(wifiEntries.get(groupPosition));
                db.close();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Both branches set every visual property, since a recycled view may carry either state.
        if (isExpanded) {
            ((ImageView) convertView.findViewById(R.id.expandable_list_group_indicator))
                    .setImageResource(R.drawable.bu_collapse_active);
            convertView.findViewById(R.id.relativeLayoutWiFiItem)
                    .setBackgroundResource(R.drawable.bg_cell_press);
            // A LightingColorFilter with multiplier 0 replaces the background's colour channels
            // with those of the added value, tinting the spinner; collapsed rows use 0xFF6B6B6B
            // instead.
            convertView.findViewById(R.id.spinnerWiFiProfile).getBackground().setColorFilter(new LightingColorFilter(0x00000000, 0x002FB1E8));
            convertView.findViewById(R.id.spinnerWiFi).getBackground().setColorFilter(new LightingColorFilter(0x00000000, 0x002FB1E8));
        } else {
            ((ImageView) convertView.findViewById(R.id.expandable_list_group_indicator))
                    .setImageResource(R.drawable.bu_expand_default);
            convertView.findViewById(R.id.relativeLayoutWiFiItem)
                    .setBackgroundResource(color);
            convertView.findViewById(R.id.spinnerWiFiProfile).getBackground().setColorFilter(new LightingColorFilter(0x00000000, 0xFF6B6B6B));
            convertView.findViewById(R.id.spinnerWiFi).getBackground().setColorFilter(new LightingColorFilter(0x00000000, 0xFF6B6B6B));
        }

        return convertView;
    }

    /**
     * Ids are the entries' row ids, so they stay when entries are deleted.
     */
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the two group spinners in the row view's tag, so recycled views skip findViewById.
     */
    static class GroupViewHolder {
        protected Spinner profileSpinner;
        protected Spinner wifiSpinner;
    }

    /**
     * Caches the child row's disconnect spinner the same way.
     */
    static class ChildViewHolder {
        protected Spinner profileSpinner;
    }

}
