/*
 * Hosts a news site in a WebView with a navigation drawer, a push-topic opt-in and analytics.
 * onCreate builds baseUrl from the network string resource, opens the page of drawer item 7
 * through loadPage, sets up the drawer and, on first run only, asks whether to join the "global"
 * topic. loadPage installs the WebView settings and clients; drawer items and same-site links
 * later call loadUrl directly and depend on those clients. The prefPushNotifications preference,
 * shared with SettingsActivity, controls topic subscription in the broadcast receiver that
 * onResume registers and onPause removes. onResume also opens a "link" extra from the current
 * intent when it lies under baseUrl.
 */
package it.mtl.weldania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import weldania.R;

import it.mtl.weldania.assets.AnalyticsApplication;

public class MainActivity extends AppCompatActivity {

    /**
     * Alias of this, used by the WebView callbacks to switch the window's indeterminate progress
     * indicator on and off.
     */
    public final Activity activity = this;

    public WebView webView;
    public ProgressBar progressBar;

    /**
     * Set from the application's default tracker each time a same-site link is opened in
     * shouldOverrideUrlLoading.
     */
    public Tracker tracker;

    public FirebaseAnalytics analytics;

    public String logTag = "MainActivity";

    public TextView regIdText;
    public TextView pushMessageText;

    public BroadcastReceiver registrationReceiver;

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public ActionBarDrawerToggle drawerToggle;

    /**
     * Resource value that names the subdomain; empty until onCreate reads it, as are baseUrl and
     * the path fields below.
     */
    public String network = "";
    /**
     * Scheme plus host with no trailing slash; every URL check and every drawer URL is built from
     * it.
     */
    public String baseUrl = "";
    /**
     * Paths appended to baseUrl for drawer items 1 to 7; item 7's path also gives the first page
     * loaded.
     */
    public String navigationUrl1 = "";
    public String navigationUrl2 = "";
    public String navigationUrl3 = "";
    public String navigationUrl4 = "";
    public String navigationUrl5 = "";
    public String navigationUrl6 = "";
    public String navigationUrl7 = "";
    /**
     * Holds "true" or "false" once onCreate appends the stored boolean to the empty string.
     */
    public String pushPreference = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Asks for the messaging registration token asynchronously; the callback returns early
        // when the task did not succeed.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                    }
                });

        // Window features must be requested before content is added, so this comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be set before loadPage below, which logs an analytics event through it.
        analytics = FirebaseAnalytics.getInstance(this);

        // View Component LOAD
        regIdText = findViewById(R.id.txt_reg_id);
        pushMessageText = findViewById(R.id.txt_push_message);

        // Load ProgressBar
        activity.setProgressBarIndeterminateVisibility(false);
        progressBar = findViewById(R.id.progressBar);
        // The progress values reported by onProgressChanged run from 0 to 100, so a max of 100
        // maps them directly.
        progressBar.setMax(100);

        // Carica i dati dal file strings.xml

        network = getString(R.string.network);
        baseUrl = "https://" + network + ".newsportal.example";
        navigationUrl1 = getString(R.string.navigation_url_item_1);
        navigationUrl2 = getString(R.string.navigation_url_item_2);
        navigationUrl3 = getString(R.string.navigation_url_item_3);
        navigationUrl4 = getString(R.string.navigation_url_item_4);
        navigationUrl5 = getString(R.string.navigation_url_item_5);
        navigationUrl6 = getString(R.string.navigation_url_item_6);
        navigationUrl7 = getString(R.string.navigation_url_item_7);

        // Load webview
        webView = findViewById(R.id.webView1);

        // Load touchableUrl
        String url = baseUrl + navigationUrl7;
        // url is built from baseUrl, so this check passes and item 7's page loads; the call also
        // installs the WebView clients that the drawer items rely on.
        if (url != null && !url.isEmpty() && url.startsWith(baseUrl)) {
            loadPage(url);
        }

        /**
         * Setup the DrawerLayout and NavigationView
         */
        setupDrawer();

        /** CheckPreferences */
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        pushPreference += prefs.getBoolean("prefPushNotifications", false);

        /** Broadcast Reseiver */

        registrationReceiver = new BroadcastReceiver() {
            // Both actions take the same path: subscribe if the user opted in, then read the
            // stored registration id again.
            @Override
            public void onReceive(Context context, Intent intent) {

                // Subscribes only while prefPushNotifications is on, so an opt-out stays in force.
                if (intent.getAction().equals("registrationComplete")) {
                    if (prefs.getBoolean("prefPushNotifications", false))
                        FirebaseMessaging.getInstance().subscribeToTopic("global");
                    loadRegistrationId();
                } else if (intent.getAction().equals("pushNotification")) {
                    if (prefs.getBoolean("prefPushNotifications", false))
                        FirebaseMessaging.getInstance().subscribeToTopic("global");
                    loadRegistrationId();
                }
            }
        };

        loadRegistrationId();

        /** Prompt Message */
        if (prefs.getBoolean("firstRun", true)) {
            // The flag is cleared with a synchronous commit before the dialog shows, so the prompt
            // appears only once even if it is dismissed without an answer; prefPushNotifications
            // then keeps its false default.
            prefs.edit().putBoolean("firstRun", false).commit();
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.push_alert_title);
            builder.setMessage(R.string.push_alert_question);
            // Yes subscribes and stores true under the key that the receiver and the settings
            // checkbox both read.
            builder.setPositiveButton(R.string.push_alert_si, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    prefs.edit().putBoolean("prefPushNotifications", true).commit();
                    Toast.makeText(getApplicationContext(), "Notifiche abilitate", Toast.LENGTH_LONG).show();
                }
            });
            // No unsubscribes and stores false, which also keeps the receiver from subscribing
            // again.
            builder.setNegativeButton(R.string.push_alert_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("global");

                    prefs.edit().putBoolean("prefPushNotifications", false).commit();
                    Toast.makeText(getApplicationContext(), "Notifiche disabilitate", Toast.LENGTH_LONG).show();
                }
            });
            builder.setIcon(R.drawable.alert_caution);
            // create the alert dialog and show it
            builder.show();
        }
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history; only at its start does it ask before
        // finishing. Both paths return true, so the system does not close the activity itself.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_caution)
                        .setTitle(R.string.quit)
                        .setMessage(R.string.really_quit)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }

                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the next onResume read the "link" extra of the newest
        // intent instead of the launch intent.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        // Unregistering removes both filters added in onResume, so the receiver only runs between
        // resume and pause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on every resume, once per action, and paired with the removal in
        // onPause.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(registrationReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(registrationReceiver,
                new IntentFilter("pushNotification"));
        Intent intent = getIntent();
        String touchableUrl = intent.getStringExtra("link");
        // Only links on the site's own host are opened.
        if (touchableUrl != null && !touchableUrl.isEmpty() && touchableUrl.startsWith(baseUrl + "/")) {
            loadPage(touchableUrl);
        }
        // Clearing the extra stops the same link from loading again on each later resume; the
        // empty string fails the check above.
        intent.putExtra("link", "");

    }

    /*** reads the stored registration id */

    public final void loadRegistrationId() {
        // Reads the "regId" entry, null when absent, from the private "ah_firebase" preferences
        // file.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        pref.getString("regId", null);
    }

    public final void setupDrawer() {
        // Get a reference to the ActionBar
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Lets get a reference to our DrawerLayout
        drawerLayout = findViewById(R.id.drawerLayout);

        // Initialize the {@link ActionBarDrawerToggle}.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.hello_world, R.string.hello_world);

        // Add the ActionBarDrawerToggle as a {@link DrawerLayout.DrawerListener}.
        // This will handle the animation of our drawer icon when we toggle it open or closed by touch
        drawerLayout.setDrawerListener(drawerToggle);

        // Get a reference to the NavigationView
        navigationView = findViewById(R.id.navigation_view);

        // Set listener NavigationView
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Items 1 to 7 load baseUrl plus their path straight into the WebView,
                        // through the clients loadPage installed, and close the drawer; item 8
                        // opens SettingsActivity and leaves the drawer open. Other ids do nothing.
                        switch (menuItem.getItemId()) {
                            case R.id.navigation_item_1:
                                webView.loadUrl(baseUrl + navigationUrl1);
                                drawerLayout.closeDrawer(navigationView);
                                break;
                            case R.id.navigation_item_2:
                                webView.loadUrl(baseUrl + navigationUrl2);
                                drawerLayout.closeDrawer(navigationView);
                                break;
                            case R.id.navigation_item_3:
                                webView.loadUrl(baseUrl + navigationUrl3);
                                drawerLayout.closeDrawer(navigationView);
                                break;
                            case R.id.navigation_item_4:
                                webView.loadUrl(baseUrl + navigationUrl4);
                                drawerLayout.closeDrawer(navigationView);
                                break;
                            case R.id.navigation_item_5:
                                webView.loadUrl(baseUrl + navigationUrl5);
                                drawerLayout.closeDrawer(navigationView);
                                break;
                            case R.id.navigation_item_6:
                                webView.loadUrl(baseUrl + navigationUrl6);
                                drawerLayout.closeDrawer(navigationView);
                                break;
                            case R.id.navigation_item_7:
                                webView.loadUrl(baseUrl + navigationUrl7);
                                drawerLayout.closeDrawer(navigationView);
                                break;
                            case R.id.navigation_item_8:
                                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                                startActivity(intent);
                                break;
                        }
                        // Returning false leaves no item marked as selected in the drawer.
                        return false;
                    }
                });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the change so the drawer toggle can update its indicator for the new
        // configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the indicator to the drawer's open or closed state after saved state has been
        // restored.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle handles the home button, opening or closing the drawer, before any other menu
        // id is checked.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();

        // Refresh reloads the current page and is reported as handled; any other id goes to the
        // superclass.
        if (id == R.id.action_refresh) {
            webView.reload();
        }
        if (id == R.id.action_refresh)
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Logs url as a SELECT_CONTENT analytics event, applies the settings, replaces both WebView
     * clients and then loads url only if it starts with baseUrl. All of this runs on each call, so
     * the clients installed last govern every later load; the result is always true.
     */
    public final boolean loadPage(final String url) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, url);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        // Imposta il settings della webview
        WebSettings webSettings = webView.getSettings();

        webSettings.setSaveFormData(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowContentAccess(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);

        // Runs in whatever page is shown at the time, before url starts loading, and logs the
        // returned string under the tag "LogName".
        webView.evaluateJavascript("(function() { return 'this is evaluateJavascript'; })();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d("LogName", s);  // prints: this is evaluateJavascript
                    }
                });

        // Impostazioni aggiuntive
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Crea un caricamento progressbar
        webView.setWebChromeClient(new WebChromeClient() {
            // Progress arrives as 0 to 100; at 100 the bar and the window indicator are hidden, as
            // onPageFinished also does.
            public void onProgressChanged(WebView view, int progress) {
                Log.v(logTag, progress + "% completato");
                progressBar.setProgress(progress);
                super.onProgressChanged(view, progress);

                if (progress == 100) {
                    activity.setProgressBarIndeterminateVisibility(false);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // Fai caricare il web client in webview
        webView.setWebViewClient(new WebViewClient() {

            // Hides both indicators; onPageStarted shows them again for the next load.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                activity.setProgressBarIndeterminateVisibility(false);
                progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Resets the bar to 0 and shows it, undoing the hiding done when the previous page
                // finished.
                progressBar.setProgress(0);
                activity.setProgressBarIndeterminateVisibility(true); // Apporta modifiche sull'ActionBar
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning false lets the WebView load the URL itself.
                if (url == null || url.isEmpty()) {
                    return false;
                }
                Uri uri = Uri.parse(url);
                // The non-short-circuit | runs every prefix test and gives the same result as ||.
                // Matching links, such as messaging or social share links, go to another app
                // through ACTION_VIEW and never load in the WebView.
                boolean toExternalApp = url.startsWith("whatsapp://") | url.startsWith("https://api.whatsapp.com/") |
                        url.startsWith("tg:") | url.startsWith("https://twitter.com/") |
                        url.startsWith("https://www.facebook.com") | url.startsWith("fb-messenger:");

                if (toExternalApp) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                    return true;
                }

                if (url.startsWith(baseUrl + "/")) {
                    webView.loadUrl(url);
                    AnalyticsApplication application = (AnalyticsApplication) getApplication();
                    tracker = application.getDefaultTracker();
                    tracker.setScreenName(network + " - " + url);
                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                    return true;

                }
                // Any other URL also opens inside the WebView, without a screen view.
                return false;
            }
        });

        // A url outside baseUrl is not loaded, though the settings and clients above are still
        // applied.
        if (url != null && !url.isEmpty() && url.startsWith(baseUrl)) {
            webView.loadUrl(url);
        }

        return true;
    }

}
