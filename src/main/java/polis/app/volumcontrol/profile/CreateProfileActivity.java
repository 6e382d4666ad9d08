/*
 * Lets the user name a profile and stores the device's current volumes and ringer mode under that
 * name. The intent extra "ProfileId" chooses the mode: -1 creates a new profile, and a row id
 * edits that profile. When editing, the stored profile is first applied to the device, so the user
 * starts from its levels and adjusts them with the hardware controls. Saving then captures
 * whatever the device holds at that moment, writes it to the database, and returns result code 777
 * so the caller reloads.
 */
package polis.app.volumcontrol.profile;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import polis.app.volumcontrol.R;
import polis.app.volumcontrol.storage.DatabaseHelper;

/**
 *  Activity to create and edit profiles
 */
public class CreateProfileActivity extends AppCompatActivity {

    AudioManager audioManager;
    EditText nameField;
    Profile profile;
    /**
     * This is -1 for a new profile; otherwise it is the database row id being edited.
     */
    int profileId;


    /**
     * Persist the new or edited profile
     */
    private void saveProfile() {
        // An empty name keeps the screen open and shows a toast, so nothing is stored.
        if (nameField.getText().toString().length() > 0) {
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            if (profileId == -1) {
                profile = new Profile();
                // The volumes are read from the device at save time, not from any form field.
                profile.captureVolumes(audioManager);
                profile.setName(nameField.getText().toString());
                databaseHelper.insertProfile(profile);
            } else {
                // This reuses the profile loaded in onCreate, whose id was set there, so
                // updateProfile targets the same row.
                profile.captureVolumes(audioManager);
                profile.setName(nameField.getText().toString());
                databaseHelper.updateProfile(profile);
            }
            databaseHelper.close();
            // ProfileFragment.onActivityResult reloads its list only for this result code.
            setResult(777, new Intent());
            finish();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_enter_profile_name), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply extras; if the key is absent the value defaults to -1 and a new
        // profile is created.
        profileId = getIntent().getExtras().getInt("ProfileId", -1);

        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar_edit_profile);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView titleTextView = toolbar.findViewById(R.id.textTitleEditProfile);


        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        nameField = findViewById(R.id.editTextTitleEditProfile);

        if (profileId >= 0) {
            //Edit existing Profile
            titleTextView.setText(getString(R.string.profile_edit));
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            // The copy constructor does not copy the id, which is why it is set on the next line.
            profile = new Profile(databaseHelper.getProfile(profileId));
            databaseHelper.close();
            profile.setId(profileId);
            // This pushes the stored levels onto the device so that the later capture starts from
            // them.
            profile.apply(getApplicationContext());
            nameField.setText(profile.getName());
            nameField.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        else {
            //Add new Profile
            titleTextView.setText(getString(R.string.profile_add));
        }



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.menu_save: {
                // saveProfile finishes the activity only when a name was entered.
                saveProfile();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
