/*
 * Shows an about screen: the activity hosts a preference fragment whose "about" entry is given the
 * app's installed version name as its summary, and the toolbar's up arrow closes the screen.
 */
package polis.app.volumcontrol.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import android.view.MenuItem;

import polis.app.volumcontrol.R;

/**
 * Activity showing information about the app
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_content);
        // Enabling the up arrow is what makes the home item arrive in onOptionsItemSelected, where
        // it finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().beginTransaction().replace(R.id.info_content, new AboutFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The event is still handed to the superclass after finishing.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public static class AboutFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The screen is built from XML here in onCreate, so onCreatePreferences below is left
            // empty.
            addPreferencesFromResource(R.xml.info_preferances);
            PackageManager manager = getActivity().getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(
                        getActivity().getApplicationContext().getPackageName(), 0);

                // If the package lookup fails, the stack trace is printed and the summary keeps
                // whatever the XML set.
                getPreferenceScreen().findPreference("about").setSummary(info.versionName);
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }
    }
}
