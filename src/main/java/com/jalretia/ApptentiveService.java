/*
 * The key and signature are held until start() registers the app with Apptentive. After that, the
 * page calls logApptentiveEvent through the JavaScript bridge, which WebView runs on its own
 * background thread.
 */
package com.jalretia;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import apptentive.com.android.feedback.Apptentive;
import apptentive.com.android.feedback.ApptentiveConfiguration;

/**
 * The page's `apptentive` bridge: registers the app with Apptentive and logs the page's events.
 */
public class ApptentiveService {
    private final String logTag = "ApptentiveService";

    private final Activity activity;
    private final String appKey;
    private final String appSignature;

    public ApptentiveService(Activity activity, String appKey, String appSignature) {
        this.activity = activity;
        this.appKey = appKey;
        this.appSignature = appSignature;
    }

    public void start() {
        Log.debug(logTag, "start()");
        // Registration uses the Application, not the Activity, as its context.
        Apptentive.register(activity.getApplication(), new ApptentiveConfiguration(appKey, appSignature));
    }

    @JavascriptInterface
    public void logApptentiveEvent(String event) {
        Log.debug(logTag, "logApptentiveEvent(" + event + ")");
        // The page's event name goes to Apptentive unchanged.
        Apptentive.engage(event);
    }
}
