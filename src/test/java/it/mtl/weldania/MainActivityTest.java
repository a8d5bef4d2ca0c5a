/*
 * Drives MainActivity and SettingsActivity under Robolectric and checks what a user sees: the
 * start page, the first-run notification prompt, drawer navigation, the menu items, the back key,
 * link routing, deep links, token handling and the progress bar. setUp routes
 * FirebaseMessaging.getInstance to the `messaging` mock through a static mock that tearDown
 * closes, so every topic subscribe or unsubscribe can be verified. The helpers advance the main
 * looper or read shadow state, because Robolectric runs queued work only when told to.
 */
package it.mtl.weldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import it.mtl.weldania.assets.AnalyticsApplication;
import it.mtl.weldania.assets.MessagingService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import weldania.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every expected URL is built from this root. A URL that only starts with the same characters,
     * such as BASE + ".other.example/", names a different host and must not count as the site.
     */
    private static final String BASE = "https://weldania.newsportal.example";

    /**
     * getToken is stubbed in setUp to return an already completed task, so code that waits for a
     * token gets "token" at once.
     */
    private final FirebaseMessaging messaging = mock(FirebaseMessaging.class);
    /**
     * Scoped static mock; while it is open, FirebaseMessaging.getInstance returns `messaging` on
     * this thread.
     */
    private MockedStatic<FirebaseMessaging> firebaseMessaging;

    @Before
    public void setUp() {
        // FirebaseInitProvider's part, which Robolectric skips; topic calls go to a mock.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // Tasks.forResult gives a finished task, so success listeners run without any network.
        when(messaging.getToken()).thenReturn(Tasks.forResult("token"));
        // Must be registered before any activity is built, or the app would reach the real
        // getInstance.
        firebaseMessaging = mockStatic(FirebaseMessaging.class);
        firebaseMessaging.when(FirebaseMessaging::getInstance).thenReturn(messaging);
    }

    @After
    public void tearDown() {
        // Mockito allows one static mock per class per thread, so leaving this open makes the next
        // setUp's mockStatic throw.
        firebaseMessaging.close();
    }

    private static void idle() {
        // Runs everything posted to the main looper within one second of fake time, such as dialog
        // button handlers and toasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the drawer's slide to its end; Robolectric draws no frames, which would step it. */
    private static void settle(DrawerLayout drawer) {
        // 20 steps of 50 ms move the fake clock one second in all; computeScroll after each step
        // moves the drawer as a drawn frame would.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    private static String loaded(MainActivity activity) {
        // The URL of the last loadUrl call; reload and goBack leave it unchanged.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private static boolean prefPush() {
        // Falls back to false when the key was never written, so an unanswered prompt reads as
        // off.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("prefPushNotifications", false);
    }

    private static void click(AlertDialog dialog, int button) {
        // The idle afterwards lets the button's work, such as the topic call and the toast, finish
        // before the asserts.
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void startShowsActionBarWithToggleAndLoadsHome() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ActionBar bar = activity.getSupportActionBar();
        assertTrue(bar.isShowing());
        // The DISPLAY_HOME_AS_UP bit must be set for the home button the drawer toggle draws on.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(activity.drawerToggle.isDrawerIndicatorEnabled());
        assertEquals(BASE + "/", loaded(activity));
    }

    @Test
    public void firstRunAsksOnceAndStoresTheAnswer() {
        Robolectric.setupActivity(MainActivity.class);
        // On first run the latest dialog is the push prompt; the positive answer subscribes to
        // "global", stores true and shows a toast.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        verify(messaging).subscribeToTopic("global");
        assertTrue(prefPush());
        assertEquals("Notifiche abilitate", ShadowToast.getTextOfLatestToast());

        // A second launch adds no dialog, so the shown-dialog list still holds only the first
        // prompt.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void firstRunNoUnsubscribes() {
        Robolectric.setupActivity(MainActivity.class);
        // The negative answer unsubscribes, never subscribes and stores false.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        verify(messaging).unsubscribeFromTopic("global");
        verify(messaging, never()).subscribeToTopic("global");
        assertFalse(prefPush());
        assertEquals("Notifiche disabilitate", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerItemsLoadTheirPagesAndSettingsOpens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // items and paths pair by index, so item_1 loads "/cronaca/" and item_7 loads the home
        // page "/".
        int[] items = {R.id.navigation_item_1, R.id.navigation_item_2, R.id.navigation_item_3,
                R.id.navigation_item_4, R.id.navigation_item_5, R.id.navigation_item_6, R.id.navigation_item_7};
        String[] paths = {"/cronaca/", "/politica/", "/economia/", "/sport/", "/cultura/", "/contatti/", "/"};
        for (int i = 0; i < items.length; i++) {
            activity.drawerLayout.openDrawer(GravityCompat.START);
            settle(activity.drawerLayout);
            assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
            // Selecting an item must load its page and close the drawer; settle lets the close
            // finish before the check.
            activity.navigationView.getMenu().performIdentifierAction(items[i], 0);
            settle(activity.drawerLayout);
            assertEquals(BASE + paths[i], loaded(activity));
            assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        }
        // item_8 starts SettingsActivity instead of loading a page.
        activity.navigationView.getMenu().performIdentifierAction(R.id.navigation_item_8, 0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsCheckboxTogglesPush() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ListView list = settings.getListView();
        // Row 0 is the push checkbox; the first click turns it from the default false to true, the
        // second back to false.
        shadowOf(list).performItemClick(0);
        idle();
        assertTrue(prefPush());
        // Without a count, verify expects exactly one call, so the second click must not subscribe
        // again.
        verify(messaging).subscribeToTopic("global");
        assertEquals("Notifiche abilitate", ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(0);
        idle();
        assertFalse(prefPush());
        verify(messaging).unsubscribeFromTopic("global");
        assertEquals("Notifiche disabilitate", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsAndHomeTogglesDrawer() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Refresh reloads the current page once rather than loading a new URL.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        // The home item toggles the drawer: the first press opens it, the second closes it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(activity.drawerLayout);
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(activity.drawerLayout);
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void backWalksHistoryThenAsksToQuit() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the WebView has history, back is consumed and steps back once with no dialog.
        shadowOf(activity.webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        // With no history, back shows the "Esci" dialog; the negative button keeps the activity
        // and the positive one finishes it.
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Esci", shadowOf(quit).getTitle());
        click(quit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksGoOutsideToTheSiteOrToTheWebView() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Each of these schemes or share hosts must return true and start an ACTION_VIEW intent
        // with the same Uri, leaving the WebView on the home page.
        for (String url : new String[] {"whatsapp://send?text=x", "https://api.whatsapp.com/send", "tg:msg",
                "https://twitter.com/share", "https://www.facebook.com/sharer", "fb-messenger://share"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, url));
            Intent outside = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(Uri.parse(url), outside.getData());
            assertEquals(BASE + "/", loaded(activity));
        }

        // A site URL returns true because the client loads it into the WebView itself and records
        // one screen view.
        String article = BASE + "/sport/articolo/";
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, article));
        assertEquals(article, loaded(activity));
        Tracker tracker = ((AnalyticsApplication) activity.getApplication()).getDefaultTracker();
        assertEquals(1, tracker.hits.size());
        // The screen name is "weldania - " plus the URL; the tracker copies it into "&cd" and the
        // builder supplies "&t".
        assertEquals("weldania - " + article, tracker.hits.get(0).get("&cd"));
        assertEquals("screenview", tracker.hits.get(0).get("&t"));

        // false lets the WebView handle these itself: another host, a look-alike host and the
        // empty string start no intent and call no loadUrl.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, BASE + ".other.example/"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(article, loaded(activity));
    }

    @Test
    public void deepLinkOpensOnceAndOnlyOnTheSite() {
        String link = BASE + "/cronaca/notizia/";
        // The "link" extra on the starting intent is loaded in place of the home page.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("link", link);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        MainActivity activity = controller.get();
        assertEquals(link, loaded(activity));

        activity.webView.loadUrl(BASE + "/sport/");
        // Resuming again must not reload the link, so the page the user moved to stays.
        controller.pause().resume();
        assertEquals(BASE + "/sport/", loaded(activity));

        // A link off the site, including the look-alike host, is ignored and the current page
        // stays.
        controller.pause().newIntent(new Intent().putExtra("link", "https://other.example/")).resume();
        assertEquals(BASE + "/sport/", loaded(activity));
        controller.pause().newIntent(new Intent().putExtra("link", BASE + ".other.example/")).resume();
        assertEquals(BASE + "/sport/", loaded(activity));
        // A site link arriving by a new intent is loaded even though it equals the earlier one.
        controller.pause().newIntent(new Intent().putExtra("link", link)).resume();
        assertEquals(link, loaded(activity));
    }

    @Test
    public void newTokenIsStoredAndSubscribesWhileResumed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MessagingService service = Robolectric.setupService(MessagingService.class);
        // The token is written to "ah_firebase"/"regId"; with push off the resumed activity does
        // not subscribe.
        service.onNewToken("new-token");
        idle();
        assertEquals("new-token", RuntimeEnvironment.getApplication()
                .getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("regId", null));
        verify(messaging, never()).subscribeToTopic("global");

        // With push on, the next token makes the resumed activity subscribe once.
        PreferenceManager.getDefaultSharedPreferences(controller.get())
                .edit().putBoolean("prefPushNotifications", true).commit();
        service.onNewToken("next-token");
        idle();
        verify(messaging).subscribeToTopic("global");

        // After pause, a new token leaves the subscribe count at one.
        controller.pause();
        service.onNewToken("later-token");
        idle();
        verify(messaging).subscribeToTopic("global");
    }

    @Test
    public void progressBarFollowsThePageLoad() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Start shows the bar at 0; progress 40 keeps it visible and 100 hides it.
        client.onPageStarted(activity.webView, BASE + "/", null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(0, activity.progressBar.getProgress());
        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(40, activity.progressBar.getProgress());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        client.onPageStarted(activity.webView, BASE + "/", null);
        // onPageFinished hides the bar too, even if progress never reached 100.
        client.onPageFinished(activity.webView, BASE + "/");
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }
}
