/*
 * Builds the dialog for adding a stored Wi-Fi rule. One spinner lists the profiles read from the
 * database and the other lists the networks configured on the device; both lists are taken once
 * when the dialog is created. On Save, the chosen network entry gets the chosen profile id and is
 * inserted into the database. The target fragment is then told through onActivityResult so it can
 * reload its list. The caller must set a target fragment before showing the dialog, as
 * WifiFragment.showAddWifiDialog does with request code 3.
 */
package polis.app.volumcontrol.wifi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;

import polis.app.volumcontrol.R;
import polis.app.volumcontrol.storage.DatabaseHelper;
import polis.app.volumcontrol.profile.Profile;
import polis.app.volumcontrol.profile.ProfileSpinnerAdapter;

public class AddWifiDialog extends DialogFragment {
    private ArrayList<Profile> profiles = new ArrayList<>();
    private Spinner profileSpinner;
    /**
     * Holds the same entry objects as the network spinner's adapter, in the same sorted order, so
     * one spinner position indexes both lists alike.
     */
    private ArrayList<WifiNetworkConfig> wifiEntries = new ArrayList<>();
    private Spinner wifiSpinner;
    private View dialogView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_add_wifi, null);
        builder.setView(dialogView);

        DatabaseHelper db = new DatabaseHelper(dialogView.getContext());
        profiles.addAll(db.getProfiles());
        db.close();
        // 0xF0000000 is the same text colour WifiListAdapter uses for collapsed rows.
        ProfileSpinnerAdapter profileSpinnerAdapter = new ProfileSpinnerAdapter(dialogView.getContext(), profiles, 0xF0000000);
        profileSpinner = dialogView.findViewById(R.id.spinnerSelectProfileDlg);
        profileSpinner.setAdapter(profileSpinnerAdapter);
        profileSpinner.setSelection(0);
        profileSpinner.setFocusable(false);

        WifiSpinnerAdapter wifiSpinnerAdapter = new WifiSpinnerAdapter(dialogView.getContext());
        wifiSpinnerAdapter.setTextColor(0xF0000000);
        // Copied once here; the adapter is not reloaded while the dialog is open, so positions
        // keep matching between this list and the spinner.
        wifiEntries.addAll(wifiSpinnerAdapter.wifiEntries);
        wifiSpinner = dialogView.findViewById(R.id.spinnerSelectWiFiDlg);
        wifiSpinner.setAdapter(wifiSpinnerAdapter);
        wifiSpinner.setSelection(0);
        wifiSpinner.setFocusable(false);

        // Add action buttons
        builder.setTitle(R.string.add_wifi).setPositiveButton(R.string.button_Save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // With no network or no profile to choose, there is nothing to save.
                if (wifiEntries.isEmpty() || profiles.isEmpty())
                    return;
                DatabaseHelper db = new DatabaseHelper(dialogView.getContext());
                // The selected entry is changed in place: its profile id becomes the chosen
                // profile's, and its disconnect profile id is set to -1, meaning none yet.
                wifiEntries.get(wifiSpinner.getSelectedItemPosition()).setProfileId(profiles.get(profileSpinner.getSelectedItemPosition()).getId());
                wifiEntries.get(wifiSpinner.getSelectedItemPosition()).setDisconnectProfileId(-1);
                db.insertWifiNetwork(wifiEntries.get(wifiSpinner.getSelectedItemPosition()));
                db.close();
                // The target set by the caller receives result 999; WifiFragment reloads its list
                // on that code and then schedules or cancels the periodic check.
                getTargetFragment().onActivityResult(getTargetRequestCode(), 999, null);
            }
        }).setNegativeButton(R.string.button_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setInverseBackgroundForced(true);
        return builder.create();
    }
}
