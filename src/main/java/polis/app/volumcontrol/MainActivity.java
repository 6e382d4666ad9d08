/*
 * Main screen: a toolbar and navigation drawer above a ViewPager of four pages for volume control,
 * profiles, scheduler and WiFi. onCreate reads intent extras that can open the Do Not Disturb
 * access settings or jump to the profiles page. A banner and an interstitial ad are loaded only
 * while preferences.getPoint() is false. The same flag hides the upgrade entry and, in onDestroy,
 * decides whether run counting and the interstitial happen at all. Public methods reach the
 * scheduler and WiFi pages through the fragments the pager adapter holds.
 */
package polis.app.volumcontrol;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.material.navigation.NavigationView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import polis.app.volumcontrol.billing.BuyPremiumActivity;
import polis.app.volumcontrol.control.FragmentVolumeControl;
import polis.app.volumcontrol.info.InfoActivity;
import polis.app.volumcontrol.profile.ProfileFragment;
import polis.app.volumcontrol.scheduler.ScheduleFragment;
import polis.app.volumcontrol.storage.Preferences;
import polis.app.volumcontrol.wifi.WifiFragment;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    InterstitialAd interstitialAd;

    Menu menu;

    AdView adView;

    Preferences preferences;

    NavigationView navigationView;

    MainPagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * Set by MainPagerAdapter's constructor, so it holds the page the pager actually shows,
     * including one restored after re-creation.
     */
    ScheduleFragment schedulerFragment;
    FirebaseAnalytics analytics;


    /**
     * The result parameter is the request code; onCreate passes 55, which onActivityResult
     * matches.
     */
    private void requestDoNotDisturbAccess(int result){
        Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        startActivityForResult(intent, result);

    }

    private void loadInterstitialAd(){
        AdRequest adRequestInt = new AdRequest.Builder().
                build();

        interstitialAd.loadAd(adRequestInt);

    }
    /**
     * Only hides; nothing here shows the banner again if getPoint() later returns false.
     */
    private void hideAdsIfPremium(){
        if (preferences.getPoint()) {
            adView.setVisibility(LinearLayout.GONE);
        }
    }

    // at most once a day, and only after five runs
    private boolean isTimeToShowInterstitialAd(){

        AppLog.debug("MainActivity", "inside isTimeToShowInterstitialAd() !!!");
        // On the very first run the stored date is set to now, so the first interstitial needs a
        // full day to pass as well as five runs.
        if (preferences.isFirstAppRun()){
            preferences.setDateToShowInterstitial(Calendar.getInstance().getTimeInMillis());
            preferences.setFirstAppRun(false);
        }

        Calendar dateToShowIntCal = Calendar.getInstance();
        dateToShowIntCal.setTimeInMillis(preferences.getDateToShowInterstitial());

        Calendar periodCal = Calendar.getInstance();

        // periodCal is now moved one day earlier, so the stored date must be more than a day old.
        periodCal.add(Calendar.DAY_OF_MONTH, -1);

        // The count is incremented and saved on every call, whether or not the ad turns out to be
        // due.
        int runCount = preferences.getRunCount();
        runCount++;
        preferences.setRunCount(runCount);

        // Example: a stored count of 4 becomes 5 and the stored date is 30 hours old, so this
        // returns true and resets both; with the date only 10 hours old it returns false and keeps
        // 5, so the next call reaches 6.
        if (dateToShowIntCal.before(periodCal) && runCount >= 5){
                preferences.setRunCount(0);
                preferences.setDateToShowInterstitial(Calendar.getInstance().getTimeInMillis());
                AppLog.debug("MainActivity", "Show Interstitials!!!");

                return true;
        }
        else{
            AppLog.debug("MainActivity", "RunCounter = "+String.valueOf(runCount)+"!!!");
            AppLog.debug("MainActivity", "lastDateCal.before(calendarPeriod) = " +String.valueOf(dateToShowIntCal.before(periodCal))+"!!!");
            return false;
        }

    }

    /**
     * Yes opens the translation project page in a browser; No only closes the dialog.
     */
    private void showTranslationDialog(){
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.add_translation));
        alert.setMessage(getString(R.string.help_translate));
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://translate.vendor.example/projects/volume-control/"));
                startActivity(i);
            }
        });
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.create().show();
    }



    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.menu_volume) {

        } else if (id == R.id.upgrade) {
            Intent intent = new Intent(MainActivity.this, BuyPremiumActivity.class);
            startActivity(intent);

        } else if (id == R.id.translate) {
            showTranslationDialog();
        } else if (id == R.id.tell_a_friend){
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The chooser lets the user pick which app sends the text with this package's store
            // link.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.check_out_call_recorder_app_at)+": https://play.google.com/store/apps/details?id=" + getPackageName());
            shareIntent.setType("text/plain");
            shareIntent = Intent.createChooser(shareIntent, getApplicationContext().getString(R.string.tell_a_friend));
            startActivity(shareIntent);
        } else if (id == R.id.rate) {
            String packageName = getPackageName();
            // Tries the store app's market URI first; if no activity handles it, startActivity
            // throws ActivityNotFoundException and the same details page opens over http instead.
            try {
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                startActivity(goToMarket);
            }
        } else if (id == R.id.info) {
            Intent intent = new Intent(MainActivity.this, InfoActivity.class);
            startActivity(intent);
        }

        // The drawer closes for every item, and returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Checks the volume entry in the drawer and resets the toolbar title; onCreate calls it after
     * setSupportActionBar has installed the toolbar.
     */
    public void selectDefaultNavigationItem() {
        navigationView.setCheckedItem(R.id.menu_volume);

        getSupportActionBar().setTitle(getString(R.string.app_name));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 55 is the request code sent when onCreate asks for Do Not Disturb access. On API 23 and
        // above, if access is still not granted when the settings screen returns, a help web page
        // opens in the browser.
        if (requestCode == 55){
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!notificationManager.isNotificationPolicyAccessGranted()){
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://www.vendor.example/products/volume-manager/volume-control-faq/#do-not-disturbe"));
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        analytics = FirebaseAnalytics.getInstance(this);
        // Preferences is initialized with the application context before super.onCreate, which
        // re-attaches restored fragments, so it is set up before any of them are created again.
        preferences = Preferences.getInstance();
        preferences.init(getApplicationContext());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        Intent intent = getIntent();

        // The Do Not Disturb request starts before the layout is built; its result comes back to
        // onActivityResult under code 55.
        boolean askDoNotDisturb = intent.getBooleanExtra("askDoNotDisturbPermissions", false);
        if (askDoNotDisturb){
            requestDoNotDisturbAccess(55);
        }
        // open the profiles page when requested
        boolean showProfiles = intent.getBooleanExtra("showProfiles", false);


        // The ads SDK is initialized on every create, but banner and interstitial requests are
        // made only when getPoint() is false.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        adView = this.findViewById(R.id.adView);

        if (!preferences.getPoint()) {

            AdRequest adRequest = new AdRequest.Builder().
                    build();

            // Start loading the banner ad
            adView.loadAd(adRequest);

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            loadInterstitialAd();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        menu = navigationView.getMenu();

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);

        // ViewPager raises any limit below 1 to 1, so one neighbouring page on each side is still
        // kept alive.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(pagerAdapter);
        if (showProfiles)
        {
            viewPager.setCurrentItem(1,true);
        }

        // The upgrade entry is hidden while getPoint() is true; onResume repeats this so the menu
        // follows the stored value whenever the activity comes back.
        menu.findItem(R.id.upgrade).setVisible(!preferences.getPoint());

        selectDefaultNavigationItem();
    }

    @Override
    public void onDestroy() {
        if (!preferences.getPoint()) {
            adView.destroy();

            // Called before the isLoaded test, so every destroy counts as a run even when no ad is
            // ready.
            boolean showInterstitialAd = isTimeToShowInterstitialAd();
            // When the ad is due but not loaded, it is skipped, yet isTimeToShowInterstitialAd has
            // already reset the count and date, so the next chance is again a day and five runs
            // away.
            if (interstitialAd.isLoaded() && showInterstitialAd) {
                interstitialAd.show();
            }

            AppLog.debug("MainActivity", "mInterstitialAd.isLoaded() = "+interstitialAd.isLoaded()+"!!!");
            AppLog.debug("MainActivity", "onDestroy!!!");
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only under the same getPoint() test that made onCreate load the banner.
        if (!preferences.getPoint()) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        hideAdsIfPremium();
        menu.findItem(R.id.upgrade).setVisible(!preferences.getPoint());
    }

    /**
     * Both scheduler methods forward to the fragment the pager adapter stored, so they need
     * onCreate to have built the adapter first.
     */
    public void refreshSchedulerFragment() {
        schedulerFragment.reloadSchedules();
    }

    public void addSchedule(int profileId) {
        schedulerFragment.addSchedule(profileId);
    }

    // Opens the WiFi page, then its own add flow: WiFi on, then the add dialog.
    public void addWifi() {
        // Page 3 is WifiFragment in the adapter's list; false switches pages without a scroll
        // animation.
        viewPager.setCurrentItem(3, false);
        ((WifiFragment) pagerAdapter.fragments.get(3)).connectWifi(true);
    }

    /**
     * Holds the four pages in a fixed list built once in the constructor; getItem returns these
     * instances instead of creating new ones. Being an inner class, its constructor also sets the
     * activity's schedulerFragment field.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        public ArrayList<androidx.fragment.app.Fragment> fragments = new ArrayList<>();

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);

            fragments.add(new FragmentVolumeControl());
            fragments.add(new ProfileFragment());
            schedulerFragment = new ScheduleFragment();
            fragments.add(schedulerFragment);
            fragments.add(new WifiFragment());
            // After the activity is re-created, the manager has restored the pages under the
            // pager's tags and the pager shows those, so the list and the field take them.
            for (int i = 0; i < fragments.size(); i++) {
                androidx.fragment.app.Fragment restored = fm.findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
                if (restored != null)
                    fragments.set(i, restored);
            }
            schedulerFragment = (ScheduleFragment) fragments.get(2);

        }

        @Override
        public androidx.fragment.app.Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.volume).toUpperCase(l);
                case 1:
                    return getString(R.string.profiles).toUpperCase(l);
                case 2:
                    return getString(R.string.scheduler).toUpperCase(l);
                case 3:
                    return getString(R.string.wifi).toUpperCase(l);
                case 4:
                    return getString(R.string.location).toUpperCase(l);
            }
            return null;
        }

    }
}
