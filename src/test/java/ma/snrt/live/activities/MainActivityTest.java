/*
 * Drives MainActivity under Robolectric through its default labels and drawer entries, the TV and
 * radio tabs, language switching with a restart, the exit dialog, the banner image and ads, the
 * push-token receiver, channel indexes from notifications and the notification permission request.
 * Two SharedPreferences files are involved: "snrt" holds the language and "SNRTLIVE" holds whether
 * the TV tab is chosen. Later starts within the same test read what earlier ones stored. Ad
 * outcomes are read from log lines under the Ads tag. Activities the screen starts are taken from
 * the shadow's queue, one per call.
 */
package ma.snrt.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

import ma.snrt.live.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs the full create, start and resume sequence, so the screen is visible when returned.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A container counts as selected when its background is a ColorDrawable of
     * R.color.container_selected. Any other background type fails the cast.
     */
    private static boolean isSelected(MainActivity activity, int container) {
        int color = ((ColorDrawable) activity.findViewById(container).getBackground()).getColor();
        return color == ContextCompat.getColor(activity, R.color.container_selected);
    }

    /**
     * Builds the drawer row straight from the adapter, with no layout pass, and reads its label.
     */
    private static String drawerEntry(MainActivity activity, int position) {
        ListView drawer = activity.findViewById(R.id.navigation_list);
        View row = drawer.getAdapter().getView(position, null, drawer);
        return ((TextView) row.findViewById(R.id.nav_text)).getText().toString();
    }

    /**
     * Clicking a freshly built row starts the entry's screen. The intent is taken from the
     * started-activity queue, or is null if none was started.
     */
    private static Intent openDrawerEntry(MainActivity activity, int position) {
        ListView drawer = activity.findViewById(R.id.navigation_list);
        drawer.getAdapter().getView(position, null, drawer).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Counts Ads log lines that begin with "interstitial", whatever their outcome.
     */
    private static long interstitialRequests() {
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.startsWith("interstitial")).count();
    }

    @Test
    public void startsWithItsTabsAndDrawerEntries() {
        MainActivity activity = start();
        // These labels are the Arabic ones, matching the "ar" that the language test finds stored
        // after a first start.
        assertEquals("التلفزيون", text(activity, R.id.main_tv_text));
        assertEquals("الإذاعة", text(activity, R.id.main_radio_text));
        // The drawer list holds exactly two entries; the language choices are separate containers.
        assertEquals(2, ((ListView) activity.findViewById(R.id.navigation_list)).getAdapter().getCount());
        assertEquals("الشروط القانونية", drawerEntry(activity, 0));
        assertEquals("حول التطبيق", drawerEntry(activity, 1));
    }

    @Test
    public void aTabTapSwapsTheListAndTheColoursAndIsKeptForTheNextStart() {
        MainActivity activity = start();
        GridView grid = activity.findViewById(R.id.main_listview);
        // Kept so the tab tap can be shown to install a different adapter in the same grid.
        ListAdapter tvList = grid.getAdapter();
        assertTrue(isSelected(activity, R.id.main_tv_container));

        activity.findViewById(R.id.main_radio_container).performClick();

        assertNotSame(tvList, grid.getAdapter());
        assertTrue(isSelected(activity, R.id.main_radio_container));
        assertFalse(isSelected(activity, R.id.main_tv_container));
        assertEquals(ContextCompat.getColor(activity, R.color.container_text_selected),
                ((TextView) activity.findViewById(R.id.main_radio_text)).getCurrentTextColor());
        // The tap stores isTV=false. Its default of true makes the check fail if nothing was
        // stored.
        assertFalse(prefs("SNRTLIVE").getBoolean("isTV", true));
        // A new start reads the stored tab and opens with radio selected.
        assertTrue(isSelected(start(), R.id.main_radio_container));
    }

    @Test
    public void aLanguageEntryStoresItAndRestartsTheScreenInIt() {
        MainActivity activity = start();
        assertEquals("ar", prefs("snrt").getString("lang", null));

        activity.findViewById(R.id.navigation_francais_container).performClick();

        assertEquals("fr", prefs("snrt").getString("lang", null));
        // Choosing French finishes this screen and queues a new start flagged with lang_changed.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("lang_changed", false));
        // Clears the log so that the interstitial count below covers only the restarted screen.
        ShadowLog.clear();
        MainActivity french = start(restart);
        assertEquals(new Locale("fr", "FR"), Locale.getDefault());
        assertEquals("Télévision", text(french, R.id.main_tv_text));
        assertEquals("Mentions légales", drawerEntry(french, 0));
        assertTrue(isSelected(french, R.id.navigation_francais_container));
        // A start flagged with lang_changed makes no interstitial request, whereas a plain start
        // makes one in the ads test below.
        assertEquals(0, interstitialRequests());

        french.findViewById(R.id.navigation_arabe_container).performClick();
        assertEquals("ar", prefs("snrt").getString("lang", null));
        // Arabic is applied as ar-MA, while French is applied as fr-FR.
        assertEquals(new Locale("ar", "MA"), start(shadowOf(french).getNextStartedActivity()).getResources()
                .getConfiguration().locale);
    }

    @Test
    public void theDrawerEntriesOpenTheirPagesInTheStoredLanguage() {
        MainActivity activity = start();
        WebViewActivity terms = Robolectric.buildActivity(WebViewActivity.class, openDrawerEntry(activity, 0))
                .setup().get();
        // The page is an asset whose name ends in the stored language: "ar" after the first start
        // gives mentions_legales_ar.html.
        assertEquals("file:///android_asset/mentions_legales_ar.html",
                shadowOf(terms.<android.webkit.WebView>findViewById(R.id.webview)).getLastLoadedUrl());

        // Only the stored value changes, with no restart, yet the next entry opens the French
        // page.
        prefs("snrt").edit().putString("lang", "fr").commit();
        WebViewActivity about = Robolectric.buildActivity(WebViewActivity.class, openDrawerEntry(activity, 1))
                .setup().get();
        assertEquals("file:///android_asset/about_fr.html",
                shadowOf(about.<android.webkit.WebView>findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void backAsksToConfirmTheExit() {
        MainActivity activity = start();
        // Radio is chosen first so that the isTV check at the end shows a value restored on exit.
        activity.findViewById(R.id.main_radio_container).performClick();

        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        // The dialog is not cancelable, so back leaves it showing.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the main looper run the work the button queued before checking the dialog and the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Radio was chosen above, yet after the exit is confirmed, isTV reads true.
        assertTrue(prefs("SNRTLIVE").getBoolean("isTV", false));
    }

    @Test
    public void theBannerFallsBackToHomeImageWhenItCannotBeHad() throws InterruptedException {
        ImageView banner = start().findViewById(R.id.channel_image);
        // Polls for up to 200 rounds of 50 ms, about 10 seconds, idling the main looper each
        // round, until the banner has a drawable.
        for (int i = 0; i < 200 && banner.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The image must come from R.drawable.home_img, the fallback used when the banner cannot
        // be loaded.
        assertEquals(R.drawable.home_img, shadowOf(banner.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFailedBannerAdIsHiddenAndAFailedInterstitialLeavesTheScreen() {
        // Grants the notification permission up front, the opposite case to the last test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start();
        // The banner ad view is hidden once its load fails.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(1, interstitialRequests());
        assertFalse(activity.isFinishing());
        // A plain start makes exactly one interstitial request. After its failure the screen
        // neither finishes nor starts another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void thePushTokenIsLoggedWhileTheScreenLivesAndNotAfter() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The token arrives as a broadcast with this action and a "token" extra, and the screen
        // logs it under its class tag.
        Intent token = new Intent("com.huawei.codelabpush.ON_NEW_TOKEN").putExtra("token", "t-1");
        RuntimeEnvironment.getApplication().sendBroadcast(token);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(log -> log.msg.equals("hms push token : t-1")).count());

        // After destroy the same broadcast logs nothing more, so the count stays at 1.
        screen.destroy();
        RuntimeEnvironment.getApplication().sendBroadcast(token);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(log -> log.msg.startsWith("hms push token")).count());
    }

    @Test
    public void aNotificationsChannelIndexReachesTheRadioScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A channel_index extra on the starting intent makes the screen open RadioDetailActivity
        // with that index.
        MainActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("channel_index", 2));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadioDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("channel_index", -1));

        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // A running screen forwards an index that arrives through onNewIntent in the same way.
        running.newIntent(new Intent().putExtra("channel_index", 1));
        assertEquals(1, shadowOf(running.get()).getNextStartedActivity().getIntExtra("channel_index", -1));
    }

    @Test
    public void asksForTheNotificationPermissionWhenItLacksIt() {
        MainActivity activity = start();
        // Without the permission granted, the screen requests POST_NOTIFICATIONS with request code
        // 2000.
        assertEquals(2000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
