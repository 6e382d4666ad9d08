/*
 * Shows the stored Wi-Fi rules in an expandable list and lets the user add new ones. The entries
 * are one ArrayList shared with WifiListAdapter, so refreshList reloads it in place from the
 * database and then notifies the adapter. Adding starts from the options menu, which first needs a
 * profile id. It then goes through connectWifi, which turns Wi-Fi on if needed before
 * AddWifiDialog opens, and the dialog reports back through onActivityResult. Each refresh also
 * starts or stops GCMService's periodic check, depending on whether any entry is stored.
 */
package polis.app.volumcontrol.wifi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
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

import polis.app.volumcontrol.R;
import polis.app.volumcontrol.storage.DatabaseHelper;

public class WifiFragment extends Fragment {

    View rootView;
    ArrayList<WifiNetworkConfig> wifiEntries = new ArrayList<>();
    WifiListAdapter listAdapter;
    ExpandableListView listView;
    WifiManager wifiManager;
    public ProgressDialog progressDialog;

    // Turns Wi-Fi on if needed and waits for it; optionally opens the add dialog afterwards
    public void connectWifi(final boolean connect) {

        // When Wi-Fi is already on, the dialog opens at once; otherwise it opens only after a
        // background thread sees Wi-Fi enabled.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.setTitle(rootView.getContext().getString(R.string.wifi_connecting));
            progressDialog.show();


            new Thread(new Runnable() {
                public void run() {
                    // Polls until Wi-Fi reports enabled; the progress dialog cannot be cancelled
                    // meanwhile.
                    while (true) {
                        if (wifiManager.isWifiEnabled()) {
                            break;
                        }
                    }
                    // The fragment leaves its activity if that is destroyed during the wait;
                    // there is then no page left to update.
                    Activity activity = getActivity();
                    if (activity == null)
                        return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            refreshList();
                            listAdapter.refresh();
                            if (connect) {
                                showAddWifiDialog();
                            }
                        }
                    });

                }
            }).start();
        } else {
            if (connect) {
                showAddWifiDialog();
            }
        }

    }

    private void showAddWifiDialog() {
        DialogFragment newFragment = new AddWifiDialog();
        // Request code 3 is what onActivityResult checks; after saving, the dialog calls it
        // directly on this target.
        newFragment.setTargetFragment(this, 3);
        newFragment.show(getFragmentManager(), "DialogAddWiFi");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.wifi_fragment, container, false);

        wifiManager = (WifiManager) rootView.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Runs before listAdapter is set. Only the runnable queued on the UI thread uses it, and
        // that cannot run until this method has returned and freed the UI thread.
        connectWifi(false);

        listView = rootView.findViewById(R.id.wifiList);
        listAdapter = new WifiListAdapter(rootView.getContext(), wifiEntries, this);
        listView.setAdapter(listAdapter);

        listView.setGroupIndicator(null);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Starts at -1 so the first expanded group has no previous one; collapsing the
            // previous group on each expand keeps at most one group open.
            int lastExpandedGroup = -1;

            public void onGroupExpand(int groupPosition) {
                if (groupPosition != lastExpandedGroup) {
                    listView.collapseGroup(lastExpandedGroup);
                }
                lastExpandedGroup = groupPosition;
            }
        });
        TextView emptyText = rootView.findViewById(R.id.empty_text_wifi);
        listView.setEmptyView(emptyText);

        refreshList();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            if (resultCode == 999) {
                refreshList();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_add, menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != R.id.menu_add) {
            return super.onOptionsItemSelected(item);
        }
        DatabaseHelper databaseHelper = new DatabaseHelper(rootView.getContext());
        SharedPreferences preferences = rootView.getContext().getSharedPreferences("VolumeControl", Context.MODE_PRIVATE);
        // A stored id is tried first, then the database's last profile id. If neither exists, the
        // empty-list text tells the user to create a profile and no dialog opens.
        int pos = preferences.getInt("silentMode", -1);

        if (pos == -1) {
            pos = databaseHelper.getLastProfileId();
            if (pos == -1) {
                TextView emptyText = rootView.findViewById(R.id.empty_text_wifi);
                emptyText.setText(rootView.getContext().getString(R.string.create_profile_first));
            }
        }


        if (pos != -1) {
            connectWifi(true);
        }
        databaseHelper.close();

        return true;
    }

    public void refreshList() {
        DatabaseHelper databaseHelper = new DatabaseHelper(rootView.getContext());
        wifiEntries.clear();
        wifiEntries.addAll(databaseHelper.getWifiNetworks());
        databaseHelper.close();
        listAdapter.notifyDataSetChanged();
        // The periodic GCMService task is only needed while at least one network is stored;
        // scheduling again replaces the existing task rather than adding a second one.
        if (wifiEntries.size() > 0) {
            GCMService.schedulePeriodicTask(getContext().getApplicationContext());
        } else {
            GCMService.cancelPeriodicTask(getContext().getApplicationContext());
        }
    }

    public void onResume() {
        super.onResume();
        // Reloads the device's configured networks into the network spinners each time the page
        // comes back into view.
        listAdapter.refresh();
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

}
