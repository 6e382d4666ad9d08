package polis.app.volumcontrol.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.e;
import android.support.v7.preference.g;
import android.view.MenuItem;

import polis.app.volumcontrol.R;

/**
 * Activity showing information about the app
 */
public class InfoActivity extends e {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Version name is looked up for this app's own package, so the lookup is not expected to
        // fail; on failure the about entry keeps its default summary.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_content);
        g().a(true);

        f().a().a(R.id.info_content, new AboutFragment()).c();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Closes the screen for the toolbar up arrow; the call still falls through to the
            // superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public static class AboutFragment extends g {

        @Override
        public void a(Bundle savedInstanceState) {
            super.a(savedInstanceState);
            d(R.xml.info_preferances);
            PackageManager manager = o().getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(
                        o().getApplicationContext().getPackageName(), 0);

                // Writes the version name as the summary of the preference with key "about"
                // defined in info_preferances.
                c().b("about").a(info.versionName);
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void a(Bundle savedInstanceState, String rootKey) {

        }
    }
}
