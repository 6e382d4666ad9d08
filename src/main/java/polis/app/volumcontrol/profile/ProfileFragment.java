/*
 * Shows the stored profiles in an expandable list that keeps at most one group open. The profiles
 * list is created once and shared with the adapter, so loads replace its contents in place. The
 * add menu item opens CreateProfileActivity with ProfileId -1, and the adapter's edit button opens
 * it with a row id, both using request code 1. A result of 777 reloads the list from the database
 * and asks MainActivity to refresh its scheduler fragment.
 */
package polis.app.volumcontrol.profile;

import android.content.Intent;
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

import polis.app.volumcontrol.MainActivity;
import polis.app.volumcontrol.R;
import polis.app.volumcontrol.storage.DatabaseHelper;

/**
 * Fragment for managing the profiles
 */
public class ProfileFragment extends Fragment {
    ExpandableListView listView;
    ProfileExpandableListAdapter adapter;
    /**
     * The adapter holds this same instance, so it must be filled in place rather than reassigned.
     */
    ArrayList<Profile> profiles = new ArrayList<Profile>();
    View rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        listView = rootView.findViewById(R.id.profilesList);
        adapter = new ProfileExpandableListAdapter(rootView.getContext(), getActivity(), profiles, this);
        listView.setAdapter(adapter);
        listView.setGroupIndicator(null);


        DatabaseHelper databaseHelper = new DatabaseHelper(rootView.getContext());
        // Clearing first prevents duplicates when the view is created again for the same fragment
        // instance.
        profiles.clear();
        profiles.addAll(databaseHelper.getProfiles());
        databaseHelper.close();
        adapter.notifyDataSetChanged();

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // This starts at -1, meaning no group has been expanded yet.
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                // Expanding group 4 after group 2 collapses group 2; re-expanding the same group
                // collapses nothing.
                if (groupPosition != previousGroup) {
                    listView.collapseGroup(previousGroup);
                }
                previousGroup = groupPosition;
            }
        });

        TextView emptyMsg = rootView.findViewById(R.id.empty_text_profile);
        // The empty text is shown whenever the list has no profiles.
        listView.setEmptyView(emptyMsg);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //After successfully saving a profile in CreateProfileActivity perform a refresh
        if (requestCode == 1) {
            if (resultCode == 777) {
                DatabaseHelper databaseHelper = new DatabaseHelper(rootView.getContext());
                profiles.clear();
                profiles.addAll(databaseHelper.getProfiles());
                databaseHelper.close();
                adapter.notifyDataSetChanged();
                ((MainActivity) getActivity()).refreshSchedulerFragment();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_add, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            // Add a new profile
            Intent intent = new Intent(rootView.getContext(), CreateProfileActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The value -1 tells CreateProfileActivity to create a new profile.
            intent.putExtra("ProfileId", -1);
            startActivityForResult(intent, 1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
