/*
 * Drives MainActivity and its companions under Robolectric: the drawer items and the back key, the
 * premium purchase and what it removes, the interstitial run rule, the intent extras that ask for
 * Do Not Disturb access or open the profiles page, and the analytics connector singleton.
 * Assertions read the app's own keys from the VOLUMECONTROLFREE preferences file. Started
 * activities are only recorded, so each flow is followed by building the recorded intent's
 * activity by hand. BillingClient's paid flag is static, so tearDown clears it after every test.
 */
package polis.app.volumcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.internal.MeasurementConfig;
import com.google.android.gms.measurement.internal.MeasurementHost;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.analytics.connector.AnalyticsConnectorImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import polis.app.volumcontrol.billing.BuyPremiumActivity;
import polis.app.volumcontrol.info.InfoActivity;
import polis.app.volumcontrol.notification.AudioPolicyHelper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    private SharedPreferences stored;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE; the keys read below ("point", "RunCount", "is_first_app_run",
        // "date_to_show_interstitial") are the ones the activities write.
        stored = app.getSharedPreferences("VOLUMECONTROLFREE", 0);
    }

    @After
    public void tearDown() {
        BillingClient.setPaid(false);
    }

    /**
     * Each call consumes the next recorded start: explicit intents are reported by class name and
     * implicit ones as "action data", the form the assertions compare with.
     */
    private String nextStarted() {
        Intent started = shadowOf(app).getNextStartedActivity();
        return started.getComponent() != null ? started.getComponent().getClassName() : started.getAction() + " " + started.getData();
    }

    // Robolectric draws no frames, so the drawer's slide is stepped here as drawing would step it.
    private void settle(DrawerLayout drawer) {
        // Fifty steps of 20 ms give one second of looper time; computeScroll advances the drawer's
        // pending slide at each step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void theDrawerItemsOpenTheirPagesAndCloseTheDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Menu items = main.navigationView.getMenu();

        // Opening without animation leaves the drawer open after one idle, so no settling is
        // needed here.
        drawer.openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // The upgrade item starts BuyPremiumActivity and closes the drawer with a slide, which
        // only finishes after settle.
        items.performIdentifierAction(R.id.upgrade, 0);
        settle(drawer);
        assertEquals(BuyPremiumActivity.class.getName(), nextStarted());
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        items.performIdentifierAction(R.id.translate, 0);
        // Translate first asks in a dialog; only its positive button starts the view intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW + " http://translate.vendor.example/projects/volume-control/", nextStarted());

        items.performIdentifierAction(R.id.tell_a_friend, 0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text sits in the chooser's wrapped EXTRA_INTENT and must end with the store
        // page address.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.endsWith("https://play.google.com/store/apps/details?id=polis.app.volumcontrol"));

        items.performIdentifierAction(R.id.rate, 0);
        // With activity checking off, Robolectric records the market-scheme intent even though
        // nothing resolves it.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=polis.app.volumcontrol", nextStarted());
        // where no store app answers, the web page opens
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=polis.app.volumcontrol"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities(true) a start that nothing resolves throws
        // ActivityNotFoundException, so the market intent fails and the app falls back to the web
        // intent that the registered browser answers; checking is switched off again afterwards.
        shadowOf(app).checkActivities(true);
        items.performIdentifierAction(R.id.rate, 0);
        assertEquals(web.getAction() + " " + web.getData(), nextStarted());
        shadowOf(app).checkActivities(false);

        items.performIdentifierAction(R.id.info, 0);
        assertEquals(InfoActivity.class.getName(), nextStarted());
        // InfoActivity is built separately, since the recorded start does not create it; idle lets
        // its fragment attach before it is looked up.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        InfoActivity.AboutFragment about = (InfoActivity.AboutFragment) info.getSupportFragmentManager().findFragmentById(R.id.info_content);
        assertEquals("1.0", about.findPreference("about").getSummary().toString());

        // back closes an open drawer first
        drawer.openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The first back only closes the open drawer and leaves the activity running; the second
        // finishes it.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void anUnpaidPurchaseChangesNothingAndAPaidOneRemovesAdsAndUpgrade() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertNotNull(main.interstitialAd);
        assertEquals(View.VISIBLE, main.adView.getVisibility());

        BuyPremiumActivity buy = Robolectric.buildActivity(BuyPremiumActivity.class).setup().get();
        buy.findViewById(R.id.buttonBuy).performClick();
        // With the paid flag false the purchase is refused: a toast, no "point" key, and the
        // screen stays open.
        assertEquals(app.getString(R.string.purchase_not_paid), ShadowToast.getTextOfLatestToast());
        assertFalse(stored.getBoolean("point", false));
        assertFalse(buy.isFinishing());

        // Once paid, the same click stores "point" as true and finishes the purchase screen.
        BillingClient.setPaid(true);
        buy.findViewById(R.id.buttonBuy).performClick();
        assertTrue(stored.getBoolean("point", false));
        assertTrue(buy.isFinishing());
        // The running MainActivity hides the banner and the upgrade item only after a pause/resume
        // cycle, so the test drives one; a freshly created one then builds no interstitial at all.
        controller.pause().resume();
        assertEquals(View.GONE, main.adView.getVisibility());
        assertFalse(main.menu.findItem(R.id.upgrade).isVisible());
        assertNull(Robolectric.buildActivity(MainActivity.class).setup().get().interstitialAd);
    }

    /**
     * One full start and destroy of MainActivity, counted by the app as one run.
     */
    private void run() {
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
    }

    @Test
    public void theInterstitialRuleNeedsFiveRunsAndADaySinceTheLastShow() {
        // The first run clears is_first_app_run and stores a positive timestamp in
        // date_to_show_interstitial.
        run();
        assertFalse(stored.getBoolean("is_first_app_run", true));
        long firstRun = stored.getLong("date_to_show_interstitial", 0);
        assertTrue(firstRun > 0);
        for (int i = 0; i < 5; i++) {
            run();
        }
        // six runs, but within a day of the first: nothing shows and the count goes on
        assertEquals(6, stored.getInt("RunCount", 0));
        assertEquals(firstRun, stored.getLong("date_to_show_interstitial", 0));

        // 2 × 24 × 3600 × 1000 = 172,800,000 ms, two days before now.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        // commit writes synchronously, so the next run reads count 3 and a date two days old.
        stored.edit().putLong("date_to_show_interstitial", twoDaysAgo).putInt("RunCount", 3).commit();
        run();
        // Run 4 is still below five, so only the count changes; run 5 meets both conditions, so
        // the count resets to 0 and the stored date moves forward.
        assertEquals(4, stored.getInt("RunCount", 0));
        run();
        assertEquals(0, stored.getInt("RunCount", 0));
        assertTrue(stored.getLong("date_to_show_interstitial", 0) > twoDaysAgo);
    }

    @Test
    public void theExtrasOpenTheAccessScreenOrTheProfilesPage() {
        // Access is denied first, so requestPolicyAccess leads on to the access screen.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(false);
        AudioPolicyHelper.getInstance().init(app);
        AudioPolicyHelper.getInstance().requestPolicyAccess(app);
        // The recorded intent carries askDoNotDisturbPermissions; MainActivity built from it
        // starts an activity for result with code 55.
        MainActivity asking = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult access = shadowOf(asking).getNextStartedActivityForResult();
        assertEquals(55, access.requestCode);
        // Returning cancelled from the access screen makes MainActivity start a VIEW intent.
        shadowOf(asking).receiveResult(access.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(asking).getNextStartedActivity().getAction());

        // The notification's content intent carries showProfiles, and MainActivity built from it
        // opens page 1, the profiles page.
        Intent tap = shadowOf(AudioPolicyHelper.getInstance().buildNotification(app).contentIntent).getSavedIntent();
        MainActivity profiles = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(1, ((ViewPager) profiles.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void theAnalyticsConnectorIsBuiltOnceAndFollowsTheDataCollectionDefault() {
        Subscriber subscriber = new Subscriber();
        // The first getInstance builds the connector; a second call with different FirebaseApp
        // arguments still returns that same object.
        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(new FirebaseApp(true, true), app, subscriber);
        assertSame(connector, AnalyticsConnectorImpl.getInstance(new FirebaseApp(true, false), app, new Subscriber()));
        AppMeasurement measurement = MeasurementHost.getInstance(app, MeasurementConfig.fromBundle(new Bundle())).getAppMeasurement();
        assertTrue(measurement.enabled);
        // Publishing a data collection default of false through the subscriber given at build time
        // turns measurement off.
        subscriber.publish(new Subscriber.Event(new DataCollectionDefaultChange(false)));
        assertFalse(measurement.enabled);
    }
}
