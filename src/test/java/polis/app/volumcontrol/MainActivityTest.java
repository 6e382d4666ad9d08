/*
 * Starts MainActivity from its launcher intent under Robolectric, checks the four pager titles,
 * the toolbar title and the six drawer items, then draws the whole window into a PNG file.
 */
package polis.app.volumcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Native graphics mode makes window.draw paint real pixels into the bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    // The README's start command: opens MainActivity as the launcher does and saves what it shows.
    @Test
    public void startsFromLauncher() throws Exception {
        // The intent comes from the manifest's launcher entry, so the activity gets the action and
        // category a launcher tap would send.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("polis.app.volumcontrol");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        String[] titles = {"VOLUME", "PROFILES", "SCHEDULER", "WIFI"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i).toString());
        }
        assertEquals("Volume Control", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int id : new int[]{R.id.menu_volume, R.id.upgrade, R.id.translate, R.id.tell_a_friend, R.id.rate, R.id.info}) {
            assertTrue(drawer.findItem(id).isVisible());
        }

        View window = activity.getWindow().getDecorView();
        // setup() has already laid out the decor view; createBitmap throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist or
        // FileOutputStream throws; try-with-resources closes the file.
        try (FileOutputStream out = new FileOutputStream("target/main_activity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
