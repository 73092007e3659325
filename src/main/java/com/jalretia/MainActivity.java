/*
 * Hosts the banking web app in a WebViewA3 and connects it to native features. onCreate stores the
 * application context and a weak activity reference in static fields, builds the web view and the
 * helper services, and registers them and this activity as JavaScript interfaces. Page script then
 * calls the @JavascriptInterface methods here, which post UI work back to the main thread and
 * reply by evaluating page functions. Permission results, activity results, view intents and
 * download-complete broadcasts are routed by request code or download id to the matching service
 * or back into the page. Static helpers such as sendWidgetUpdate and getStoredContext depend on
 * onCreate having run first.
 */
package com.jalretia;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import apptentive.com.android.feedback.Apptentive;
import apptentive.com.android.feedback.ApptentiveActivityInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.hsfcu.banking.R;
import com.jalretia.GPay.CardTokenizer;
import com.jalretia.GPay.CardTokenizerFactory;
import com.jalretia.GPay.VisaSdkConfigComplete;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlinx.coroutines.CoroutineScopeKt;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the swipe layout's refresh listener, the activity provider for the feedback
 * library, and the callback target that PermissionsPrompt reports grants and denials to.
 */
public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, ApptentiveActivityInfo, PermissionPromptCallbackInterface {

    private static String LOG_TAG                 = "MainActivityTag";
    /**
     * Application context captured in onCreate. Static methods that use it, such as
     * sendWidgetUpdate, hasQuickBalanceWidget and getStoredContext, get a null context if called
     * before any instance has been created.
     */
    private static Context appContext;
    /**
     * Held weakly so the static field does not keep a destroyed activity alive.
     * initActivityReference refreshes it in onCreate and onResume, so it points at the newest
     * created or resumed instance and may give null after collection.
     */
    public static WeakReference                 activityRef;
    /**
     * Portrait-oriented window size in pixels and the display density, filled by measureWindow.
     * Zero means not yet measured, and setupSwipeRefresh uses that as its cue to measure.
     */
    public static int    mWindowHeight  = 0;
    public static int    mWindowWidth   = 0;
    public static float  mScreenDensity = 0;
    /**
     * Push token handed in by setFirebaseToken. It stays empty until a token arrives, and
     * registerVendorPushId copies whatever it holds at that moment into the page.
     */
    private static String vendorPushId        = "";
    private static Boolean pushRegistered     = false;
    private static int     launchCount        = 0;


    private ProgressBar progressBar;
    private WebViewA3 webView;
    private SwipeRefreshLayout swipeRefresh;
    BiometricAuth biometricAuth;
    private WidgetAuthService widgetAuthService;
    private LocationService locationService;
    private CheckImageCaptureService checkImageCaptureService;
    private ThreatMetrixService threatMetrixService;
    private ApptentiveService apptentiveService;
    private CardTokenizer cardTokenizer;
    /**
     * Set by the first parse in setMobileAppConfig that succeeds, so card tokenizer setup runs
     * only once per activity instance.
     */
    private boolean mobileConfigApplied = false;
    private ContactService contactService;

    /**
     * Download ids handed in through putDownloadId, each mapped to its flag. downloadReceiver uses
     * the flag to choose between opening the finished file and showing a toast, and removes each
     * id once it is handled.
     */
    Map<Long, Boolean> downloadIds = new HashMap<>();

    /**
     * Shows the notification disclosure prompt unless it has already been declined three times.
     * Request code 107 ties the prompt to the case 107 branch of onRequestPermissionsResult, and
     * this activity receives the grant and denial callbacks. The prompt goes through runOnUiThread
     * because callers include bridge methods that run off the UI thread. It needs activityRef,
     * which onCreate sets; any exception is only logged.
     */
    private void promptForNotificationPermission() {
        try {
            int promptCount = BankingApplication.getPermissionPromptCount(Manifest.permission.POST_NOTIFICATIONS);
            // onPermissionDenied and the denied branch of case 107 raise this count, and
            // promptForPermission forces it to 3 once the permission is held. Reaching 3 silences
            // all later prompts.
            if (promptCount >= 3) {
                return;
            }

            PermissionsPrompt permissionsPrompt = new PermissionsPrompt(
                    (Activity) activityRef.get(),
                    this.getStoredContext().getString(R.string.prominent_disclosure_title_post_notification),
                    this.getStoredContext().getString(R.string.prominent_disclosure_post_notification),
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    107,
                    this);

            this.runOnUiThread(() -> showPermissionPrompt(permissionsPrompt));
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * Sends a broadcast to QuickBalanceWidget with a package-scoped action and the refreshNoCache
     * extra. The intent names the receiver class, so it is delivered only to that component. It
     * uses the static appContext, so onCreate must have run first.
     */
    public static void sendWidgetUpdate(boolean refreshNoCache) {
        Intent intent = new Intent(appContext, QuickBalanceWidget.class);
        intent.setAction(appContext.getPackageName() + ".APPWIDGET_UPDATE");
        intent.putExtra("refreshNoCache", refreshNoCache);
        appContext.sendBroadcast(intent);
    }

    /**
     * Creates the wallet card tokenizer from the walletProvider and walletProviderClientId config
     * keys, exposes it to the page as the wallet object, and initialises it with the client id.
     * Missing keys default to empty. An empty provider, an existing tokenizer, or a config already
     * marked complete ends the call with no change. The body is synchronized on the class, so two
     * concurrent config calls cannot both pass the null check and create two tokenizers. Any
     * exception, including one from init, is logged and swallowed.
     */
    private void configureCardTokenizer (JSONObject configJSON) {
        //prepare for visa wallet
        try {
            synchronized (MainActivity.class) {
                String walletProvider         = "";
                String walletProviderClientId = "";

                if (configJSON.has("walletProvider")) {
                    walletProvider = configJSON.getString("walletProvider");
                }
                if (configJSON.has("walletProviderClientId")) {
                    walletProviderClientId = configJSON.getString("walletProviderClientId");
                }

                if (walletProvider == null || walletProvider.length() == 0) {
                    return;
                }

                VisaSdkConfigComplete v = VisaSdkConfigComplete.getInstance();
                long theadX = Thread.currentThread().getId();
                Log.debug(LOG_TAG, "RAM2-" + theadX + "-setCardTokenizerConfig: v.completed: " + v.completed);

                // Prevents repeat setup. cardTokenizer is kept for the life of this instance and
                // also serves onActivityResult codes 200 and 201.
                if (cardTokenizer != null || v.completed) {
                    return;
                }
                cardTokenizer = CardTokenizerFactory.createInstance(walletProvider, walletProviderClientId);
                if (cardTokenizer == null) {
                    return;
                }

                // Expose the wallet to the web view
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Run through webView.post because this path is reached from the
                        // JavaScript bridge thread and WebView calls belong on the UI thread. Page
                        // script can see an injected object only after the next page load.
                        webView.addJavascriptInterface(cardTokenizer, "wallet");
                    }
                });
                // init runs at once on the calling thread, possibly before the posted interface
                // registration has taken place.
                Bundle options = new Bundle();
                options.putSerializable("WALLET_PROVIDER_CLIENT_ID", walletProviderClientId);
                cardTokenizer.init(options);
            }
        } catch (Exception ex) {
            Log.exception(LOG_TAG, "Got an exception from setWalletConfig()" + ex.getMessage(), ex);
        }
    }

    /**
     * Asks for the banking site URL, prefilled from the pref_url preference. OK saves the text
     * with commit, which writes synchronously, so the value is stored before the page load is
     * posted. Cancel leaves the preference unchanged. onCreate shows this dialog only when
     * BankingApplication.getBaseUrl() is empty.
     */
    private void showUrlDialog() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        final String myUrl = settings.getString("pref_url", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Enter the URL for the banking site:");

        // Inflated against the content view so its layout params resolve, but not attached to it,
        // because the dialog takes ownership of the view through setView.
        View viewInflated = LayoutInflater.from(getApplicationContext()).inflate(R.layout.fragment_set_url, findViewById(android.R.id.content), false);
        // Set up the input
        final EditText inputURL = viewInflated.findViewById(R.id.url);
        inputURL.setText(myUrl);
        builder.setView(viewInflated);


        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                //get user input from the 'inputURL' EditText
                final String url = inputURL.getText().toString();
                //get default preferences
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("pref_url", url);
                editor.commit();

                dialogInterface.dismiss();
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(url);
                    }
                });

            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Delivers the file-chooser result to the callback the web view stored in filePathCallback. It
     * is a field initialiser because registerForActivityResult must be called before the activity
     * is started.
     */
    ActivityResultLauncher fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent intent = result.getData();
                    Uri[] results = null;

                    // Check that the response is a good one
                    if (webView.filePathCallback == null) {
                        // No callback is pending, so there is nothing to answer.
                        return;
                    }

                    // Sources are tried in order and the first non-null one wins: the returned
                    // data URI, then cameraPhotoPath, then cameraPhotoUri. A cancelled or failed
                    // result leaves results null.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        String dataString = null;
                        if (intent != null) {
                            dataString = intent.getDataString();
                        }
                        if (dataString != null) {
                            results = new Uri[] { Uri.parse(dataString) };
                        }
                        // If there is no data, then we may have taken a photo
                        if (results == null) {
                            if (webView.cameraPhotoPath != null) {
                                results = new Uri[]{Uri.parse(webView.cameraPhotoPath)};
                            }
                        }
                        if (results == null) {
                            if (webView.cameraPhotoUri != null) {
                                results = new Uri[]{webView.cameraPhotoUri};
                            }
                        }
                    }
                    // The callback is always answered, with null for a cancel, so the page's file
                    // input is never left waiting. It is then cleared so a new chooser can be
                    // handled.
                    webView.filePathCallback.onReceiveValue(results);
                    webView.filePathCallback = null;
                }
            });

    boolean unusedFlag = false;
    /**
     * Handles the system download-complete broadcast for ids registered through putDownloadId and
     * ignores every other download. For a true flag it reads the download's row and, if the status
     * is successful, opens the local file with its media type. For a false flag it only shows a
     * toast. Both handled paths then call the page's clearSpinner(). Example: putDownloadId(42,
     * true) followed by a successful finish of download 42 opens the file and clears the spinner;
     * a later broadcast for 42 is ignored because the id was removed.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            try {
                String filename = "";
                String mimeType = "";
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (!downloadIds.containsKey(downloadId)) {
                    Log.info(LOG_TAG, "Ignoring download not in our downloadId list: " + downloadId);
                    return;
                }
                // remove both returns the stored flag and drops the id, so each download is
                // handled only once.
                if (downloadIds.remove(downloadId)) {
                    Bundle extras = intent.getExtras();
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
                    DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = manager.query(query);
                    // A missing row or an unsuccessful status leaves filename and mimeType empty.
                    // openFile then throws on the empty name and only logs it.
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            filename = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                            mimeType = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
                        }
                    }
                    Log.info(LOG_TAG, "onDownloadComplete() Filename: " + filename + ", MediaType: " + mimeType);
                    c.close();
                    openFile(filename, mimeType);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                }

                // evaluateJavascript is posted to the web view's thread so the page call is queued
                // behind the current work.
                webView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        webView.evaluateJavascript("clearSpinner()", null);
                    }
                });
            } catch (Exception x) {
                Log.exception(LOG_TAG, x.getMessage(), x);
            }
        }
    };

    /**
     * Registers the default high-importance channel, with lights and vibration, using ids and text
     * from string resources. Calling it on every onCreate does no harm, because creating a channel
     * whose id already exists does not reset the user's settings for it. NotificationChannel needs
     * API 26, and any exception is logged.
     */
    private void createNotificationChannel () {
        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String id = getString(R.string.default_notification_channel_id);
            String name = getString(R.string.default_notification_channel_name);
            String description = getString(R.string.channel_description);
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this channel.
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // Vibrator timing pattern in milliseconds: a 100 ms delay first, then alternating on
            // and off durations.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            mNotificationManager.createNotificationChannel(mChannel);
        } catch (Exception x) {
            Log.exception(LOG_TAG, x.getMessage(), x);
        }
    }

    /**
     * Static so the messaging service can hand over a token without an activity instance. The
     * token itself is never written to the log.
     */
    public static void setFirebaseToken(String newToken) {
        vendorPushId = newToken;
        Log.info(LOG_TAG, "new Firebase Token: ** redacted **");
    }


    /**
     * Makes this activity the refresh listener and sets the pull distance to the smaller of 60% of
     * the window height and 210 density-independent pixels, or to 200 pixels when neither value is
     * known. Example: a height of 2400 px and a density of 2.75 give min(1440, 577.5), so 577 px.
     */
    private void setupSwipeRefresh()
    {
        // measureWindow runs here only if the earlier call in onCreate left the height at zero.
        if (mWindowHeight == 0) {
            measureWindow();
        }

        swipeRefresh = findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(this);
        int mDistanceToTriggerSync = (mWindowHeight > 0 || mScreenDensity > 0) ? (int) Math.min(mWindowHeight * 0.6f, mScreenDensity * 210) : 200;

        Log.debug(LOG_TAG, "mWindowHeight: " + mWindowHeight + ", mScreenDensity: " + mScreenDensity);

        Log.debug(LOG_TAG, "mDistanceToTriggerSync: " + mDistanceToTriggerSync);
        swipeRefresh.setDistanceToTriggerSync(mDistanceToTriggerSync);
    }

    /**
     * Asks for confirmation before leaving the dashboard. Yes loads the logged-out page and then
     * calls the framework's back handling directly through MainActivity.super, which skips the URL
     * routing in this class's onBackPressed.
     */
    private void confirmLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        // Set title
        builder.setTitle(getString(R.string.logout_prompt_title));

        // Set dialog message
        builder.setMessage(getString(R.string.logout_prompt_message));

        // Set positive button
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String url = BankingApplication.getBaseUrl() + "/logged-out?logout=1";
                webView.loadUrl(url);

                MainActivity.super.onBackPressed();
            }
        });

        // Set negative button
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Close dialog
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Returns the application context saved in onCreate. It is null before the first onCreate.
     */
    public static Context getStoredContext() {
        return appContext;
    }

    /**
     * Returns a random UUID that is created on the first call and kept in default preferences
     * under DeviceId, so the id stays the same across launches until app data is cleared. apply
     * writes asynchronously, but the in-memory preferences already hold the new value, so an
     * immediate second call returns the same id.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString("DeviceId", null);
        Log.debug(LOG_TAG, "deviceId from Prefs is " + id);

        if (id == null) {
            // Generate a random UUID
            id = UUID.randomUUID().toString();
            // Save the UUID to the preferences
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("DeviceId", id);
            Log.debug(LOG_TAG, "new deviceId created: " + id);

            edit.apply();
        }

        Log.info(LOG_TAG, String.format("deviceId: %s", id));
        return id;
    }

    /**
     * Builds the deviceType object that registerVendorPushId passes to the page: a fixed OS name,
     * manufacturer plus model, and the release string. If a put fails, only the keys set before it
     * are kept.
     */
    private JSONObject buildDeviceInfo () {
        JSONObject json = new JSONObject();
        try {
            json.put("OS", "Android");
            json.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            json.put("systemVersion", Build.VERSION.RELEASE);
        } catch (Exception ex) {
            Log.exception(LOG_TAG, ex.getMessage(), ex);
        }
        return json;
    }

    /**
     * Returns the DownloadCache folder under the app cache directory and creates it when it is
     * absent. saveAndOpenFile writes temp files here, and onCreate deletes the whole folder, so
     * saved files last only until the next activity creation.
     */
    private File getDownloadCacheDir () {
        File cacheDir = appContext.getCacheDir();
        try {
            // Create a path where we will place our cached file
            cacheDir = new File( cacheDir.getAbsoluteFile(), "DownloadCache" );
            // Make sure it exists
            if( ! cacheDir.exists() ) {
                cacheDir.mkdir();
            }
        } catch (Exception ex) {
            Log.exception(LOG_TAG, ex.getMessage(), ex);
        }
        return cacheDir;
    }

    /**
     * Records the default display size with the shorter side as width, so the stored values do not
     * depend on the current rotation, and also records the density scale. Example: a landscape
     * reading of 2400x1080 is stored as width 1080 and height 2400. It reads appContext, so it
     * must run after onCreate has stored it.
     */
    private void measureWindow() {
        try {
            WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            mWindowWidth = size.x;
            mWindowHeight = size.y;

            if (mWindowWidth > mWindowHeight) {
                mWindowWidth = size.y;
                mWindowHeight = size.x;
            }

            // Get the display density
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            mScreenDensity = metrics.density;
        } catch (Exception ex) {
            Log.exception(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Casts the weak reference. It gives null once the activity has been collected and throws if
     * activityRef was never set.
     */
    public static MainActivity getInstance(){
        return (MainActivity) activityRef.get();
    }

    /**
     * Loads the data URI of an ACTION_VIEW intent into the web view, but only when
     * isBankingSiteUri accepts it. Other actions, a missing URI, or a URI for another site are
     * ignored.
     */
    private void handleViewIntent (Intent intent) {
        String action = intent.getAction();
        Uri uri = intent.getData();
        String url = "";

        if (Intent.ACTION_VIEW.equals(action)) {
            if (uri != null) {
                Log.debug(LOG_TAG, "Action Intent Uri: " + uri);
                if (!isBankingSiteUri(uri)) {
                    Log.info(LOG_TAG, "Ignoring Action Intent Uri outside the banking site: " + uri);
                    return;
                }
                url = String.valueOf(uri);
                webView.loadUrl(url);
            }
        }
    }

    private boolean isBankingSiteUri(Uri uri) {
        Uri base = Uri.parse(BankingApplication.getBaseUrl());
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getPort() == uri.getPort();
    }

    /**
     * True when at least one QuickBalanceWidget instance is placed on a home screen. Used to skip
     * widget refreshes that no one would see.
     */
    public static boolean hasQuickBalanceWidget() {
        ComponentName name = new ComponentName(appContext, QuickBalanceWidget.class);
        AppWidgetManager  appWidgetManager = AppWidgetManager.getInstance(appContext);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(name);
        return appWidgetIds.length > 0;
    }

    private static void onUnusedResultB(ActivityResult result ) {
        result.getResultCode();
    }

    private static void onUnusedResultC(ActivityResult result ) {
        result.getResultCode();
    }

    protected ActivityResultLauncher firstResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), MainActivity::onUnusedResultB
            );

    protected ActivityResultLauncher secondResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), MainActivity::onUnusedResultC
            );

    /**
     * Wraps promptForPermission so that a failure while showing the prompt is logged instead of
     * ending the UI-thread task with an exception.
     */
    private static void showPermissionPrompt(PermissionsPrompt permissionsPrompt) {
        try {
            permissionsPrompt.promptForPermission();
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * Must be called on the UI thread; onContactSelected reaches it through webView.post.
     */
    private void evaluateContactScript(String script) {
        webView.evaluateJavascript(script, null);
    }

    /**
     * Receives the result of get_tmx_org_id() as JSON text. A string comes back wrapped in double
     * quotes, and a null or undefined result comes back as the text null, which is ignored. All
     * double quotes are removed, not only the outer pair, before the id goes to the tmx service.
     * Example: "abc123" becomes abc123.
     */
    private void handleTmxOrgId (String v) {
        if (v == null || v.equals("null")) {
            return;
        }
        Log.info(LOG_TAG, "tmx value: " + v);
        if (v.startsWith("\"") && v.endsWith("\"")) {
            v = v.replace("\"", "");
        }
        Log.info(LOG_TAG, "tmx orgId: " + v);
        threatMetrixService.setOrgId(v);
    }

    /**
     * Must run on the UI thread; scheduleTmxOrgIdFetch posts it there.
     */
    private void fetchTmxOrgId () {
        webView.evaluateJavascript("get_tmx_org_id();", this::handleTmxOrgId);
    }

    /**
     * Writes the device id, push token, device name, device type JSON and notification permission
     * state into the page's sessionStorage in a single script. Each value is placed inside a
     * single-quoted string literal, which is why getDeviceName strips punctuation. The script's
     * last expression reads deviceId back, so the callback logs what was stored. The token written
     * is whatever vendorPushId holds when the script is built.
     */
    public void registerVendorPushId () {
        try {
            Log.debug(LOG_TAG, "into registerVendorPushId");
            A3FirebaseMessagingService.fetchToken();

            String deviceId            = getDeviceId(this);
            String deviceName          = getDeviceName();
            boolean hasNotificationPermission = (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
            boolean notificationPermissionRequested = BankingApplication.isNotificationPermissionRequested();

            JSONObject deviceType = new JSONObject();
            deviceType.put("deviceType", buildDeviceInfo());

            // deviceType is a JSONObject that wraps buildDeviceInfo and is turned into text by the
            // string concatenation.
            String cmd = "sessionStorage.setItem('deviceId', '" + deviceId + "');\n" +
                         "sessionStorage.setItem('vendorPushId', '" + vendorPushId + "');\n" +
                         "sessionStorage.setItem('deviceName', '" + deviceName + "');\n" +
                         "sessionStorage.setItem('deviceType', '" + deviceType + "');\n" +
                         "sessionStorage.setItem('hasNotificationPermission', '" + hasNotificationPermission + "');\n" +
                         "sessionStorage.setItem('notificationPermissionRequested', '" + notificationPermissionRequested + "');\n" +
                         "sessionStorage.getItem('deviceId');\n"
                         ;

            // The push token is not written to the log
            Log.debug(LOG_TAG, cmd.replace("'" + vendorPushId + "'", "'** redacted **'"));

            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    webView.evaluateJavascript(cmd, (result) -> Log.debug(LOG_TAG, "sessionStorage.getItem(\'deviceId\'): " + result));
                }
            });
        } catch (Exception x) {
            Log.exception(LOG_TAG, x.getMessage(), x);
        }
    }

    /**
     * System.gc is only a request to the runtime; the 10 ms sleep gives it a moment before the
     * caller continues. An interrupt during the sleep is logged.
     */
    public static void forceGarbageCollect() {
        try {
            System.gc();
            Thread.sleep(10);
        } catch (Exception x) {
            Log.exception(LOG_TAG, x.getMessage(), x);
        }
    }

    /**
     * Saves the built-in version code to preferences when it differs from the saved one, then
     * posts os, fiId and version to the app-version endpoint of the base URL through the shared
     * Volley queue. The response and any error are only logged, and this class does not read the
     * saved value again.
     */
    public void logAppVersion() {
        try {
            Context ctx = this.getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            int savedVersionCode = prefs.getInt("SavedVersionCode", 0);
            int currentVersionCode = 2024120501;
            Log.debug(LOG_TAG, "currentVersionCode from Prefs is " + currentVersionCode);

            if (savedVersionCode != currentVersionCode) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("SavedVersionCode", currentVersionCode);
                Log.debug(LOG_TAG, "new versionCode saved:: "+currentVersionCode);
                edit.apply();
            }

            RequestQueue queue = BankingApplication.getRequestQueue();
            String url = BankingApplication.getBaseUrl() + "/gateway/web/public/native-app-agent/app-version";

            Log.info(LOG_TAG, "logAppVersion() sending version " + String.valueOf(currentVersionCode) + " to " + url);

            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("os", 1);
                jsonBody.put("fiId", "examplefi");
                jsonBody.put("version", String.valueOf(currentVersionCode));
            } catch (JSONException x) {
                Log.e(LOG_TAG, x.getMessage());
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.debug(LOG_TAG, "logAppVersion() response. " + response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(LOG_TAG, "logAppVersion() failed. " + error.getMessage());
                        }
                    });

            queue.add(jsonObjectRequest);
        } catch (Exception ex) {
            Log.exception(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Opens this app's system settings page; the unused parameter lets it serve as the snackbar
     * action listener. NEW_TASK and EXCLUDE_FROM_RECENTS keep the settings screen in its own task
     * and out of the recent apps list.
     */
    private void openAppSettings(View ignored) {
        Intent myAppSettings = new Intent();

        myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setData(Uri.parse("package:" + appContext.getPackageName()));
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(myAppSettings);
    }

    private void openFile (String filename, String mediaType) {
        try {
            Log.info(LOG_TAG, "openFile() filename: " + filename + ", MediaType: " + mediaType);

            if (filename.substring(0, 7).matches("file://")) {
                filename = filename.substring(7);
            }
            filename = URLDecoder.decode(filename, "UTF-8");

            File fileToOpen = new File(filename);

            Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplication().getPackageName() + ".GenericFileProvider", fileToOpen);
            Log.info(LOG_TAG, "openFile() uri: " + uri.getPath());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(intent);
        } catch (Exception x) {
            Log.exception(LOG_TAG, x.getMessage(), x);
        }
    }

    /**
     * Reads the RSA public key stored under the PushAuthRSAKey alias, generates a key pair if none
     * exists, passes the key to the page's pushAuthEnroll and returns it. Called when the page
     * asks through pushAuthGetPublicKey and also after notification permission is denied.
     */
    public String sendPublicKey() {
        Boolean pushAuthEnrolled = false;
        String publicKey;
        String alias = "PushAuthRSAKey";

        CryptoHelper cryptoHelper = new CryptoHelper();
        publicKey = cryptoHelper.getPublicKey(alias);
        if (publicKey == null || publicKey.length() == 0)  {
            publicKey = cryptoHelper.generateKeyPair(alias, pushAuthEnrolled);
        }

        // Newlines become a backslash and n so the multi-line PEM fits inside one single-quoted
        // JavaScript string. The returned value keeps its real newlines.
        String pemPublicKey = publicKey.replace("\n", "\\n");

        Log.debug(LOG_TAG, "sendPublicKey();");

        String script = "pushAuthEnroll(\'" + pemPublicKey + "');";
        webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                webView.evaluateJavascript(script, (result) -> Log.debug(LOG_TAG, "pushAuthEnroll: " + result));
            }
        });

        return publicKey;
    }

    // region public methods *************************************************

    public String getDeviceName() {
        // Uses the user-set device name from secure settings and falls back to manufacturer plus
        // model. Every character except ASCII letters, digits and whitespace is removed, so the
        // value can be embedded in single-quoted script strings. Example: Sam's Phone! becomes
        // Sams Phone.
        String deviceName = Settings.Secure.getString(getContentResolver(), "device_name");

        if (deviceName == null || deviceName.length() == 0) {
            deviceName = Build.MANUFACTURER + " " + Build.MODEL;
            Log.info(LOG_TAG, "no DEVICE_NAME, using Manufacturer Model");
        }

        deviceName = deviceName.replaceAll("[^A-Za-z0-9\\s]+", "");
        Log.info(LOG_TAG, String.format("deviceName: %s", deviceName));
        return deviceName;
    }

    public void setRefreshing (boolean refresh) {
        Log.verbose(LOG_TAG, String.format("setRefreshing: %b", refresh));
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    public void showPermissionRationale(String message, String permName) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permName)) {
            Log.debug(LOG_TAG, "showRationale: false " + permName);
            return;
        }

        Snackbar snackbar = Snackbar.make(webView, message, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.setAction("Settings", (view) -> openAppSettings(view));
        snackbar.show();

    }

    /**
     * Registers a download with downloadReceiver. True opens the file when the download completes;
     * false only shows a toast.
     */
    public void putDownloadId (long downloadId, boolean setSpinner) {
        downloadIds.put(downloadId, setSpinner);
    }

    /**
     * Replaces the weak reference only when it is empty or points at another instance, so repeated
     * calls from onCreate and onResume keep one reference for the same activity.
     */
    public void initActivityReference() {
        if (activityRef == null || activityRef.get() != this) {
            activityRef = new WeakReference<>(this);
        }
    }

    /**
     * Callback from PermissionsPrompt. Only the first entry is checked; a granted notification
     * permission marks the request as done, so the page later sees notificationPermissionRequested
     * as true.
     */
    @Override
    public void onPermissionGranted(String[] permissions) {
        if ((permissions != null) && (permissions[0] != null)) {
            if (!permissions[0].isEmpty()) {
                if (permissions[0].equals(Manifest.permission.POST_NOTIFICATIONS)) {
                    BankingApplication.setNotificationPermissionRequested(true);
                }
            }
        }
    }

    /**
     * When notification permission is denied, push auth enrolment still goes ahead by sending the
     * public key, and then the refusal is counted. At the third refusal the request is marked done
     * and promptForNotificationPermission stops asking. Example: counts 0, 1 and 2 become 1, 2 and
     * 3, and only the last one sets the flag.
     */
    @Override
    public void onPermissionDenied(String[] permissions) {
        if ((permissions != null) && (permissions[0] != null)) {
            if (!permissions[0].isEmpty()) {
                if (permissions[0].equals(Manifest.permission.POST_NOTIFICATIONS)) {
                    sendPublicKey();

                    int promptCount = BankingApplication.getPermissionPromptCount(Manifest.permission.POST_NOTIFICATIONS);
                    promptCount++;
                    BankingApplication.setPermissionPromptCount(Manifest.permission.POST_NOTIFICATIONS, promptCount);
                    if (promptCount < 3) {
                        //promptCount will be checked to only ask for permission 3 times.
                    } else {
                        BankingApplication.setNotificationPermissionRequested(true);
                    }
                }
            }
        }
    }

    /**
     * Serialises the picked contact with Gson and passes it to the page's contactSelected inside
     * single quotes, posted to the web view's thread.
     */
    public void onContactSelected(Contact contact) {
        Log.verbose(LOG_TAG, "contactSelected()");

        Gson gson = new Gson();
        String contactJson = gson.toJson(contact);
        String script = "contactSelected('" + contactJson + "');";

        webView.post(() -> evaluateContactScript(script));
    }

    // region public methods of ApptentiveActivityInfo interface

    @Override
    public Activity getApptentiveActivityInfo() {
        return this;
    }


    /**
     * Maps the page's event name to a SpaEvent constant; unknown names are logged and dropped. For
     * TRANSFER_FUNDS the event is logged with the feedback service and, if a balance widget is
     * placed, a widget refresh without cache is sent three seconds later.
     */
    @JavascriptInterface
    public void handleSpaEvent(String spaEvent) {
        Log.info(LOG_TAG, "SPA Event: " + spaEvent);
        SpaEvent event;

        try {
            event = SpaEvent.valueOf(spaEvent);
        } catch (IllegalArgumentException ex) {
            Log.e(LOG_TAG, "Invalid SPA Event: " + spaEvent + ", " + ex.getMessage());
            return;
        }

        switch (event) {
            case TRANSFER_FUNDS:
                apptentiveService.logApptentiveEvent(spaEvent);
                // Only update the widget if it is installed.
                if (MainActivity.hasQuickBalanceWidget()) {
                    // Refresh the widget shortly after the transfer.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            sendWidgetUpdate(true);
                        }
                    }, 3000);
                }
                break;
            default:
                Log.e(LOG_TAG, "Unsupported SPA event: " + event.toString());
        }
    }

    /**
     * Reports only a positive result. When Utilities finds the device rooted, the page's
     * deviceRooted receives a JSON object with the flag and the reason; on a device that is not
     * rooted, the page gets no call at all.
     */
    @JavascriptInterface
    public void isDeviceRooted() {
        Log.debug(LOG_TAG, "isDeviceRooted()");

        Utilities.Companion utilities = Utilities.Companion;
        if (utilities.isDeviceRooted()) {
            try {
                String reason = utilities.getRootReason();
                JSONObject retVal = new JSONObject();
                retVal.put("isDeviceRooted", true);
                retVal.put("reason", reason);
                String script = "deviceRooted('" + retVal + "');";

                Log.debug(LOG_TAG, "Device Rooted: Reason: " + reason);

                webView.post(() -> this.evaluateRootedScript(script));
            } catch (Exception x) {
                Log.exception(LOG_TAG, x.getMessage(), x);
            }
        }
    }

    private void evaluateRootedScript(String script) {
        webView.evaluateJavascript(script, null);
    }

    public WebViewA3 getWebViewInstance() {
        return this.webView;
    }

    @JavascriptInterface
    public void launchBrowser(String url) {
        try {
            Log.info(LOG_TAG, "launchBrowser() url: " + url);
            if (url.toLowerCase().startsWith("https")) {
                url = "https" + url.substring(5);
            }
            if (url.contains(BankingApplication.getBaseUrl())) {
                Intent selectorIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
                selectorIntent.setData(Uri.parse(url));
                startActivity(selectorIntent);
            } else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        } catch (Exception x) {
            Log.exception(LOG_TAG, x.getMessage(), x);
        }
    }

    @JavascriptInterface
    public void launchDirectDeposit(String data) {
        Log.verbose(LOG_TAG, "launchDirectDeposit()");
        Log.info(LOG_TAG, "data: " + data);

        try {
            JSONObject json = new JSONObject(data);
            JSONObject vendorData = json.getJSONObject("vendorData");

            if (!json.isNull("vendor")) {
                String vendor = json.getString("vendor");

                if (vendor.equals("Atomic")) {
                }
            }
        } catch (Exception x) {
            Log.exception(LOG_TAG, x.getMessage(), x);
        }
    }

    @JavascriptInterface
    public void launchIncomeVerify(String data) {
        Log.verbose(LOG_TAG, "launchIncomeVerify()");
        Log.info(LOG_TAG, "data: " + data);

        try {
            JSONObject json = new JSONObject(data);
            JSONObject vendorData = json.getJSONObject("vendorData");

            if (!json.isNull("vendor")) {
                String vendor = json.getString("vendor");

                if (vendor.equals("Atomic")) {

                }
            }
        } catch (Exception x) {
            Log.exception(LOG_TAG, x.getMessage(), x);
        }
    }

    @JavascriptInterface
    public void launchNativeRdc(String extendedData) {
        Log.verbose(LOG_TAG, "launchNativeRdc()");
        Log.info(LOG_TAG, "extendedData: " + extendedData);
        try {
            JSONObject json = new JSONObject(extendedData);

            if (!json.isNull("dataType")) {
                String dataType = json.getString("dataType");

                if (dataType.equals("VERTIFI_V9")) {
                }
            }
        } catch (Exception x) {
            Log.exception(LOG_TAG, x.getMessage(), x);
        }
    }

    @JavascriptInterface
    public void launchZelle(String data) {
        Log.verbose(LOG_TAG, "launchZelle()");
        Log.info(LOG_TAG, "data: " + data);

        try {
            JSONObject json = new JSONObject(data);
            Intent intent = new Intent();
        } catch (Exception x) {
            Log.exception(LOG_TAG, x.getMessage(), x);
        }
    }

    /**
     * Pull-to-refresh handler. The cache is cleared first so the reload fetches fresh content.
     */
    @Override
    public void onRefresh() {
        Log.verbose(LOG_TAG, "initiate pull-to-refresh() of webView");
        webView.clearCache(true);
        webView.reload();
    }

    public void hideSpinner() {
        progressBar.setVisibility(View.GONE);
        Log.verbose(LOG_TAG, "hideSpinner()");
    }

    /**
     * Posts the fetch to the web view's thread so this method can be called from any thread.
     */
    public void scheduleTmxOrgIdFetch () {
        try {
            webView.post(this::fetchTmxOrgId);
        } catch (Exception ex) {
            Log.exception(LOG_TAG, ex.getMessage(), ex);
        }
    }

    // region activity override methods ********************************************************

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Routes startActivityForResult results by request code. Codes 3, 1010, 1200 and 1201 go
        // to the check image capture service; 100 reloads the base URL after a settings change;
        // 200 and 201 go to the card tokenizer. The tokenizer stays null until setMobileAppConfig
        // has configured it, and the resulting exception is only logged.
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 2:
            {
                try {
                    ValueCallback uploadMessage = webView.uploadMessage;
                } catch (Exception x) {
                    Log.exception(LOG_TAG, x.getMessage(), x);
                }
                break;
            }
            case 3:
            case 1010:
            {
                try {
                    checkImageCaptureService.handleActivityResult(requestCode, resultCode, intent);
                } catch (Exception x) {
                    Log.exception(LOG_TAG, x.getMessage(), x);
                }
                break;
            }
            case 100:
            {
                try {
                    Log.verbose(LOG_TAG, "onActivityResult(SETTINGS_UPDATED)");
                    String url = BankingApplication.getBaseUrl();
                    webView.loadUrl(url);
                } catch (Exception x) {
                    Log.exception(LOG_TAG, x.getMessage(), x);
                }
                break;
            }
            case 200:
            case 201:
            {
                try {
                    cardTokenizer.onActivityResultHandler(requestCode, resultCode, intent);
                } catch (Exception x) {
                    Log.exception(LOG_TAG, x.getMessage(), x);
                }
                break;
            }
            case 1200:
            case 1201:
            {
                try {
                    checkImageCaptureService.handleActivityResult(requestCode, resultCode, intent);
                } catch (Exception x) {
                    Log.exception(LOG_TAG, x.getMessage(), x);
                }
                break;
            }
        }
    }

    /**
     * Chooses the back action from the current page URL, checked in this order. The dashboard
     * (/accounts) asks to log out. The login page and the bundled error page use normal back
     * behaviour, which leaves the activity. The logged-out page reloads the base URL. about:blank
     * or any URL off the base goes back in history or to the base. Anything else goes to the
     * page's ngAppBack(). /login-help is excluded from the login check, so it reaches ngAppBack. A
     * null URL throws and is logged, and the back press then does nothing.
     */
    @Override
    public void onBackPressed() {
        try {
            String appHostUrl = BankingApplication.getBaseUrl();
            String appPageUrl = webView.getUrl();

            Log.info(LOG_TAG, "onBackPressed(" + appPageUrl + ")");

            if (appPageUrl.endsWith("/accounts")) {
                Log.info(LOG_TAG, "      On dashboard: confirmExit() ");
                confirmLogout();
                return;
            }

            boolean isErrorPage = appPageUrl.contains("android_asset/error.html");
            boolean isLoginPage = ((appPageUrl.contains("/login") && !(appPageUrl.contains("/login-help"))));
            if (isLoginPage || isErrorPage) {
                String currentPage = isLoginPage ? "login" : "error";

                Log.info(LOG_TAG, "      On " + currentPage + " page: MainActivity.super.onBackPressed() ");
                super.onBackPressed();
                return;
            }

            if (appPageUrl.contains("/logged-out")) {
                Log.info(LOG_TAG, "      On logged-out page: this.mWebView.loadUrl(url)");
                webView.loadUrl(appHostUrl);
                return;
            }

            boolean isLoadingAboutBlank   = (appPageUrl.contains("about:blank"));
            boolean isOffThemeLoadQuery   = (!appPageUrl.contains(appHostUrl));
            if (isLoadingAboutBlank || isOffThemeLoadQuery) {
                Log.info(LOG_TAG, "      On about:blank page: this.mWebView.loadUrl(url)");
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    webView.loadUrl(appHostUrl);
                }
                return;
            }

            webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.info(LOG_TAG, "      Default Action: ngAppBack()");
                    webView.evaluateJavascript("ngAppBack()", null);
                }
            });
        } catch (Exception ex) {
            Log.exception(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Only logs the new orientation; no layout change happens here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.verbose(LOG_TAG, "onConfigurationChanged() event");

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                Log.verbose(LOG_TAG, "onConfigurationChanged(landscape)");
                break;
            }
            case Configuration.ORIENTATION_PORTRAIT: {
                Log.verbose(LOG_TAG, "onConfigurationChanged(portrait)");
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // actionPage starts as the text null, which means no page; only an actionPage extra
        // replaces it.
        String actionPage = "null";
        String pageToOpen = "";

        // The theme is set before super.onCreate so it applies to every view the activity
        // inflates.
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // See if we should limit the orientation
        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("actionPage")) {
            actionPage = getIntent().getExtras().getString("actionPage", "");
            Log.info(LOG_TAG, "actionPage: " + actionPage);
        }

        // Set pageToOpen (if required)
        pageToOpen = (actionPage == null) || (actionPage.equals("null")) ? "" : actionPage;
        // The requested page is appended to the base URL and dropped if the result would leave the
        // banking site. Example: appended text that extends the host name, such as .other.example,
        // changes the host and is discarded.
        if (!isBankingSiteUri(Uri.parse(BankingApplication.getBaseUrl() + pageToOpen))) {
            pageToOpen = "";
        }

        // Stored before measureWindow and the services are created, since all of them read
        // appContext.
        appContext = getApplicationContext();
        Log.init(appContext);

        Log.verbose(LOG_TAG, "onCreate() event");

        A3FirebaseMessagingService.fetchToken();

        measureWindow();
        // Set before any prompt can run, because promptForNotificationPermission reads
        // activityRef.
        initActivityReference();
        setContentView(R.layout.activity_main);

        WebViewA3 newWebView = findViewById(R.id.activity_main_webview);
        // The web view is registered with BankingApplication and read back, so this field and the
        // application share one instance.
        BankingApplication.setWebView(newWebView);
        this.webView = BankingApplication.getWebView();

        progressBar = findViewById(R.id.progressBar1);
        // The progress bar stays visible until hideSpinner is called, while the web view itself
        // starts invisible.
        progressBar.setVisibility(View.VISIBLE);

        // remove any downloaded & cached files
        FileUtils.deleteQuietly(getDownloadCacheDir());

        // biometricAuth is exposed to the page under two names, fpAuth and bioAuth, further down.
        biometricAuth = new BiometricAuth(this, webView);

        boolean isDeviceSetup = biometricAuth.isDeviceSetup();

        // Registration is checked only when the device has biometrics set up; the same flag is
        // passed to webView.initialize.
        if (isDeviceSetup) {
            biometricAuth.checkRegistration(appContext);
        }

        CredentialManagerHandler credentialManagerHandler = new CredentialManagerHandler(this);
        // The passkey listener runs its coroutines on the main dispatcher and is handed to the web
        // view twice: once as a web message listener and once through initialize.
        PasskeyWebListener passkeyWebListener = new PasskeyWebListener(this, CoroutineScopeKt.CoroutineScope(CoroutineScopeKt.MainScope().getCoroutineContext()), credentialManagerHandler);

        Set<String> allowedOrigins = new HashSet<>(AllowedOriginsProvider.originsOf("https://olb.creditunion.example"));
        // Messages on __webauthn_interface__ are accepted only from the allowed origins, and the
        // listener is added only when the installed WebView supports web message listeners;
        // otherwise the case is just logged.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.addWebMessageListener(webView,"__webauthn_interface__", allowedOrigins, passkeyWebListener);
        else
            Log.debug(LOG_TAG, "User is using an older Webview version that doesn't support WEB_MESSAGE_LISTENER");

        webView.initialize(this, isDeviceSetup, passkeyWebListener, pageToOpen);
        webView.setVisibility(View.INVISIBLE);
        // Lets pages in this web view set and read cookies for other domains.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        createNotificationChannel();

        // Listen for completed downloads so the downloaded file can be opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported, so other apps cannot send to this receiver, while the system's
            // download-complete broadcast still arrives. onDestroy unregisters it.
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        checkImageCaptureService = new CheckImageCaptureService(this, webView);
        threatMetrixService = new ThreatMetrixService(webView);
        apptentiveService = new ApptentiveService(this, getString(R.string.apptentive_app_key), getString(R.string.apptentive_app_signature));
        widgetAuthService = new WidgetAuthService();
        locationService = new LocationService(this, webView);


        //Contact Service
        contactService = new ContactService(this.getActivityResultRegistry(), MainActivity.getStoredContext());
        // Registered as a lifecycle observer so it follows this activity's lifecycle; it uses the
        // activity's result registry to run the contact picker that selectContact starts.
        getLifecycle().addObserver(contactService);

        // Page script reaches these objects by the names given, such as main for this activity and
        // rdc for check capture. Interface methods run on the WebView's background thread, which
        // is why methods here post their UI work.
        webView.addJavascriptInterface(this, "main");
        webView.addJavascriptInterface(locationService, "gps");
        webView.addJavascriptInterface(biometricAuth, "fpAuth");
        webView.addJavascriptInterface(biometricAuth, "bioAuth");
        webView.addJavascriptInterface(checkImageCaptureService, "rdc");
        webView.addJavascriptInterface(threatMetrixService, "tmx");
        webView.addJavascriptInterface(apptentiveService, "apptentive");
        webView.addJavascriptInterface(widgetAuthService, "widget");

        FastLinkHandler fastLinkHandler = new FastLinkHandler(this, webView);
        webView.addJavascriptInterface(fastLinkHandler, "YWebViewHandler");
        webView.addJavascriptInterface(webView, "webView");
        webView.addJavascriptInterface(new WebAppInterface(this), "IPSAndroidInterface");

        String processName = Application.getProcessName();
        if (!this.getPackageName().equals(processName)) {
            WebView.setDataDirectorySuffix(processName);
        }

        setupSwipeRefresh();


        // Prompt for the banking site URL when none is set.
        if (BankingApplication.getBaseUrl().isEmpty()) {
            showUrlDialog();
        }

        apptentiveService.start();
        // A view intent that started the activity is handled last, once the web view and its
        // interfaces exist.
        handleViewIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.verbose(LOG_TAG, "onDestroy() event");

        // Pairs with registerReceiver in onCreate. Unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onNewIntent (Intent intent) {
        String actionPage = "";

        Log.info(LOG_TAG, "onNewIntent() event. Intent: " + intent);

        super.onNewIntent(intent);

        // Load new actionPage location (if provided)
        if (intent != null) {
            if (intent.getExtras() != null && intent.getExtras().containsKey("actionPage")) {
                actionPage = intent.getExtras().getString("actionPage", "");
                Log.info(LOG_TAG, "onNewIntent() actionPage: " + actionPage);

                if (!actionPage.isEmpty()) {
                    String appUrl = BankingApplication.getBaseUrl();

                    if (!appUrl.isEmpty()) {
                        String url = appUrl + actionPage;
                        // The actionPage must not move the URL off the banking site.
                        if (isBankingSiteUri(Uri.parse(url))) {
                            webView.loadUrl(url);
                        }
                    }
                }
            } else {
                handleViewIntent(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        // The feedback library gets this activity in onResume and releases it here, so it holds
        // the activity only while the activity is in the foreground.
        Apptentive.unregisterApptentiveActivityInfoCallback();
        super.onPause();

        Log.verbose(LOG_TAG, "onPause() event");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Log.verbose(LOG_TAG, "onPostCreate() event");
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        Log.verbose(LOG_TAG, "onPostResume() event");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Dispatches by request code. 100 and 101 retry front or back check capture when the
        // camera is granted; 102 goes to the web view's storage handling; 103 opens the contact
        // picker; 104 and 105 grant the page's pending video or audio request; 106 reports
        // location; 107 handles notifications. Most denials go to showPermissionRationale.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100:
            {
                try {
                    Log.verbose(LOG_TAG, "checkImageCapture():onRequestPermissionsResult() HasPermission: " + ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) + ", DisplayRationale: " + ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA));

                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length == 1) {
                        // Exactly one result is expected. A cancelled request gives an empty array
                        // and leaves the capture idle.
                        switch (grantResults[0]) {
                            case PackageManager.PERMISSION_GRANTED: {
                                checkImageCaptureService.checkImageCapture("front");
                            }
                            break;

                            case PackageManager.PERMISSION_DENIED: {
                                showPermissionRationale(getString(R.string.camera_permission_denied), Manifest.permission.CAMERA);
                            }
                            break;
                        }
                    }
                } catch (Exception x) {
                    Log.exception(LOG_TAG, x.getMessage(), x);
                }
            }
            break;

            case 101: {
                try {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length == 1) {
                        switch (grantResults[0]) {
                            case PackageManager.PERMISSION_GRANTED: {
                                checkImageCaptureService.checkImageCapture("back");
                            }
                            break;

                            case PackageManager.PERMISSION_DENIED: {
                                showPermissionRationale(getString(R.string.camera_permission_denied), Manifest.permission.CAMERA);
                            }
                            break;
                        }
                    }
                } catch (Exception x) {
                    Log.exception(LOG_TAG, x.getMessage(), x);
                }
                break;
            }

            case 102: {
                try {
                    if (grantResults.length > 0) {
                        int result = grantResults[0];
                    }
                    // Called whatever the grant result was.
                    webView.handleStoragePermissionResult(appContext);
                } catch (Exception x) {
                    Log.exception(LOG_TAG, x.getMessage(), x);
                }
                break;
            }

            case 103: {
                try {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // A granted contacts permission starts the same picker that selectContact
                        // offers to the page.
                        selectContact();
                    } else {
                        showPermissionRationale("Read Contacts permission has been denied.", Manifest.permission.READ_CONTACTS);
                    }
                } catch (Exception x) {
                    Log.exception(LOG_TAG, x.getMessage(), x);
                }
                break;
            }

            case 104: {
                try {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The page's pending WebView request is granted for video capture only,
                        // and only if it is still held.
                        PermissionRequest webViewPermissionRequest = webView.getVideoPermissionRequest();
                        if(webViewPermissionRequest != null) {
                            webViewPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                        }
                    } else {
                        showPermissionRationale("Camera permission has been denied.", Manifest.permission.CAMERA);
                    }
                } catch (Exception x) {
                    Log.exception(LOG_TAG, x.getMessage(), x);
                }
                break;
            }

            case 105: {
                try {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        PermissionRequest webViewPermissionRequest = webView.getAudioPermissionRequest();
                        if(webViewPermissionRequest != null) {
                            webViewPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                        }
                    } else {
                        showPermissionRationale("Record Audio permission has been denied.", Manifest.permission.RECORD_AUDIO);
                    }
                } catch (Exception x) {
                    Log.exception(LOG_TAG, x.getMessage(), x);
                }
                break;
            }

            case 106: {
                try {
                    // Two results are expected, and either one granted counts. A denial sends
                    // nothing to locationService.
                    if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                        // permission was granted
                        Log.debug("LocationService", "onRequestPermissionsResult(): true");
                        locationService.onPermissionResult(true);
                    } else {
                        // permission denied
                        Log.debug("LocationService", "onRequestPermissionsResult(): false");
                    }
                    return;
                } catch (Exception x) {
                    Log.exception(LOG_TAG, x.getMessage(), x);
                }
                break;
            }

            case 107: {
                try {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // POST_NOTIFICATION permission was granted
                        Log.debug(LOG_TAG, "POST_NOTIFICATION onRequestPermissionsResult(): true");
                        // With notifications granted, push auth enrolment continues and the public
                        // key is sent.
                        pushAuthGetPublicKey();
                    } else {
                        int promptCount = BankingApplication.getPermissionPromptCount(Manifest.permission.POST_NOTIFICATIONS);
                        // Once three refusals are counted, nothing more happens, not even key
                        // enrolment. Otherwise the refusal is counted, showPermissionRationale is
                        // called and the key is still sent.
                        if (promptCount >= 3) {
                            // return without showing or doing anything
                            return;
                        }
                        else {
                            promptCount++;
                            BankingApplication.setPermissionPromptCount(Manifest.permission.POST_NOTIFICATIONS, promptCount);
                        }
                        // POST_NOTIFICATION permission denied
                        Log.debug(LOG_TAG, "POST_NOTIFICATION onRequestPermissionsResult(): false");
                        showPermissionRationale("Notification permission has been denied.", Manifest.permission.POST_NOTIFICATIONS);
                        sendPublicKey();
                    }
                } catch (Exception x) {
                    Log.exception(LOG_TAG, x.getMessage(), x);
                }
                break;
            }
        }
    }

    @Override
    public void onRestart() {
        Log.verbose(LOG_TAG, "onRestart() event");

        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.verbose(LOG_TAG, "onRestoreInstanceState() event");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.verbose(LOG_TAG, "onResume() event");
        Apptentive.registerApptentiveActivityInfoCallback(this);
        // Refreshes activityRef in case another instance took it while this one was in the
        // background.
        initActivityReference();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);

        Log.verbose(LOG_TAG, "onSaveInstanceState() event");
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.verbose(LOG_TAG, "onStart() event");
    }

    @Override
    public void onStop() {
        Log.verbose(LOG_TAG, "onStop() event");

        super.onStop();
    }

    // region methods available from within the Web application via a Javascript objects **********

    @JavascriptInterface
    public void promptForPermission(String androidPermission) {
        // Acts only on POST_NOTIFICATIONS. Without the permission, the disclosure prompt is shown,
        // subject to the three-refusal limit. With it, the count is set to 3 and the request
        // marked done, so later calls never prompt. Any other permission name is ignored.
        Log.debug(LOG_TAG, "promptForPermission(" + androidPermission + ")");

        //check if the requested permission has already been granted
        if (androidPermission.equals(Manifest.permission.POST_NOTIFICATIONS)
                && ContextCompat.checkSelfPermission(appContext, androidPermission) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            this.promptForNotificationPermission();
        } else {
            if (androidPermission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                BankingApplication.setPermissionPromptCount(Manifest.permission.POST_NOTIFICATIONS, 3);
                BankingApplication.setNotificationPermissionRequested(true);
            }
        }
    }

    /**
     * Returns the PEM public key to the page, or an empty string when notification permission is
     * missing. In that case the prompt starts, and the key is sent later through case 107 or the
     * denial callback.
     */
    @JavascriptInterface
    public String pushAuthGetPublicKey() {
        Log.debug(LOG_TAG, "pushAuthGetPublicKey()");

        //check if we have already granted post notification permission
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            Log.debug(LOG_TAG, "call promptForNotificationPermission()");
            this.promptForNotificationPermission();
            return "";
        }

        Log.debug(LOG_TAG, "call sendPublicKey()");
        return sendPublicKey();
    }

    /**
     * Restores the theme's dark primary colour on the status bar and clears the light-status-bar
     * flag. Runs through runOnUiThread because window and view calls must happen on the UI thread.
     */
    @JavascriptInterface
    public void revertStatusBarColor(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.info(LOG_TAG, "revertStatusBarColor()");

                    Window window = getWindow();

                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark, appContext.getTheme()));
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                } catch (Exception x) {
                    Log.exception(LOG_TAG, x.getMessage(), x);
                }
            }
        });
    }

    /**
     * Decodes a base64 data URL from the page into a temp file in the download cache and opens it.
     * Only the text after base64, is decoded; a URL without that marker throws at bits[1] and is
     * only logged. The name is split at its last dot so the extension becomes the temp file
     * suffix, and a base shorter than three characters is padded. Example: ab.pdf gives the prefix
     * ab--- and the suffix .pdf, and createTempFile adds a random number between them.
     */
    @JavascriptInterface
    public void saveAndOpenFile(String dataUrl, String dataType, String filename) {
        try {
            Log.info(LOG_TAG, "downloadFile dataType: " + dataType);

            FileOutputStream out;
            byte[] pdfAsBytes;

            String [] bits = dataUrl.split("base64,");
            pdfAsBytes = Base64.decode(bits[1], Base64.DEFAULT);

            int beforeExt = filename.lastIndexOf(".");
            if (beforeExt < 0) {
                beforeExt = filename.length();
            }

            String ext = filename.substring(beforeExt);
            filename = filename.substring(0, beforeExt);
            filename = filename.replaceAll("/|\\?*<\":>+/'\\[]/g", "-");
            // createTempFile needs a prefix of at least three characters.
            if (filename.length() < 3) {
                filename += "---";
            }

            File file = File.createTempFile(filename, ext, getDownloadCacheDir());
            out = new FileOutputStream(file);

            // The stream is closed even if the write fails, and the exception still reaches the
            // outer catch.
            try {
                out.write(pdfAsBytes);
            } finally {
                out.close();
            }

            openFile(file.getAbsolutePath(), dataType);
        } catch (Exception x) {
            Log.exception(LOG_TAG, x.getMessage(), x);
        }
    }
    
    /**
     * Starts the contact picker; the choice comes back through onContactSelected. This also runs
     * after a READ_CONTACTS grant in case 103.
     */
    @JavascriptInterface
    public void selectContact() {
        Log.verbose(LOG_TAG, "selectContact()");

        try {
            // The selected contact is passed on to onContactSelected.
            contactService.pickContact(this::onContactSelected);
        } catch (Exception x) {
            Log.exception(LOG_TAG, x.getMessage(), x);
        }
    }

    /**
     * Parses the page's config and applies it once per activity instance. Invalid JSON throws
     * before the flag is set, so a later valid call can still apply.
     */
    @JavascriptInterface
    public void setMobileAppConfig (String configData) {
        try {
            Log.debug(LOG_TAG, "RAM2-setMobileAppConfig() configJson: " + configData);

            JSONObject configJSON = new JSONObject(configData);
            if (!mobileConfigApplied) {
                mobileConfigApplied = true;

                configureCardTokenizer(configJSON);
            }

        } catch (Exception x) {
            Log.exception(LOG_TAG, x.getMessage(), x);
        }
    }

    /**
     * Creates and initialises a tokenizer kept only in a local variable, separate from the
     * cardTokenizer field that onActivityResult uses.
     */
    @JavascriptInterface
    public void setMobileAppUrl () {
        // prepare for the wallet
        try {
            CardTokenizer cardTokenizer = CardTokenizerFactory.createInstance("PSCU", null);
            if (cardTokenizer != null) cardTokenizer.init(null);
        } catch (Exception x) {
            Log.exception(LOG_TAG, x.getMessage(), x);
        }
    }

    /**
     * Sets the status bar to a colour the page gives as text, parsed by Color.parseColor, for
     * example #1A2B3C, and switches to dark status bar icons. An unparseable string throws and is
     * logged, and the colour stays unchanged.
     */
    @JavascriptInterface
    public void setStatusBarColor(final String colorString, String textColor) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.info(LOG_TAG, "setStatusBarColor(" + colorString + ", " + textColor + ")");

                    Window window = getWindow();

                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.parseColor(colorString));
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

                } catch (Exception x) {
                    Log.exception(LOG_TAG, x.getMessage(), x);
                }
            }
        });
    }

    /**
     * Passes the page's user id straight to BankingApplication without any checks.
     */
    @JavascriptInterface
    public void setUserId(String userId) {
        BankingApplication.setUserId(userId);
    }


}
