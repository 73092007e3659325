/*
 * Static accessors over one process-wide instance: onCreate sets instance, and everything else
 * dereferences it. Calls made before onCreate therefore fail. The settings and permission-prompt
 * state all read and write the default SharedPreferences.
 */
package com.jalretia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;

/**
 * The app's Application. Settings and prompt state live in the default shared preferences; the
 * web view is kept for the classes that talk to the page.
 */
public class BankingApplication extends Application {
    private static final String LOG_TAG = "BankingApplication";
    /**
     * Set in onCreate; getAppContext, getRequestQueue and every preference accessor depend on it.
     */
    private static BankingApplication instance;
    /**
     * Holds whatever view was last passed to setWebView, null until then.
     */
    private static WebViewA3 webView;
    private static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Firebase reads its options from the app's string resources.
        FirebaseApp.initializeApp(this);
        Log.verbose(LOG_TAG, "onCreate()");
    }

    public static BankingApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * The app's one Volley queue, made on first use; the widget's worker thread and the UI thread
     * both ask for it.
     */
    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(instance);
        }
        return requestQueue;
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    /**
     * The banking site's URL from the settings, "" when none is set.
     */
    public static String getBaseUrl() {
        return getPreferences().getString("pref_url", "");
    }

    public static void setWebView(WebViewA3 view) {
        webView = view;
    }

    public static WebViewA3 getWebView() {
        return webView;
    }

    public static int getPermissionPromptCount(String permission) {
        // The key carries the permission name, for example
        // "PermissionPromptCount_android.permission.CAMERA"; 0 when nothing has been stored.
        return getPreferences().getInt("PermissionPromptCount_" + permission, 0);
    }

    public static void setPermissionPromptCount(String permission, int count) {
        // apply() changes the in-memory preferences at once and writes to disk in the background,
        // so the next read already sees the new count.
        getPreferences().edit().putInt("PermissionPromptCount_" + permission, count).apply();
    }

    public static boolean isNotificationPermissionRequested() {
        return getPreferences().getBoolean("NotificationPermissionRequested", false);
    }

    public static void setNotificationPermissionRequested(boolean requested) {
        getPreferences().edit().putBoolean("NotificationPermissionRequested", requested).apply();
    }

    public static void setUserId(String userId) {
        getPreferences().edit().putString("UserId", userId).apply();
    }
}
