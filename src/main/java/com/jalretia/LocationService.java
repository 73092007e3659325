/*
 * Without either location permission, requestLocation asks for both, and MainActivity routes the
 * answer to onPermissionResult, which retries once access is granted. Once a permission is held,
 * getCurrentLocation picks the best enabled provider and gets a fix. It takes a fresh fix or the
 * last known one, depending on the Android version. sendLocation then turns the fix into a script
 * call on the web view. A missing provider, a missing fix and any failure are only logged, so the
 * page gets no call in those cases.
 */
package com.jalretia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * The page's `gps` bridge: hands the device's current location to the page as
 * locationReceived('{"latitude":..,"longitude":..,"accuracy":..}').
 */
public class LocationService {
    private final String logTag = "LocationService";

    private final Activity activity;
    private final WebViewA3 webView;

    public LocationService(Activity activity, WebViewA3 webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Asks for fine and coarse location together (106) when neither is granted; MainActivity then
     * calls onPermissionResult. Otherwise gets the location at once.
     */
    @JavascriptInterface
    public void requestLocation() {
        Log.debug(logTag, "requestLocation()");

        // Either permission alone is enough to go on; the request is made only when both are
        // missing.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 106);
            return;
        }

        getCurrentLocation();
    }

    public void onPermissionResult(boolean granted) {
        Log.debug(logTag, "onPermissionResult(" + granted + ")");

        // A denial ends here, and the page never hears back.
        if (granted) {
            requestLocation();
        }
    }

    @SuppressWarnings("MissingPermission")
    private void getCurrentLocation() {
        try {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // The true flag limits the choice to enabled providers, which is why null means none
            // is enabled.
            String provider = locationManager.getBestProvider(new Criteria(), true);
            if (provider == null) {
                Log.info(logTag, "getCurrentLocation(): no location provider is enabled");
                return;
            }

            // From Android 11 (API 30), one fresh fix is requested and delivered to sendLocation
            // on the main thread. Older versions use the cached last known fix, which may be stale
            // or null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                locationManager.getCurrentLocation(provider, null, activity.getMainExecutor(), this::sendLocation);
            } else {
                sendLocation(locationManager.getLastKnownLocation(provider));
            }
        } catch (Exception x) {
            Log.exception(logTag, x.getMessage(), x);
        }
    }

    private void sendLocation(Location location) {
        if (location == null) {
            Log.info(logTag, "sendLocation(): no location available");
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("accuracy", location.getAccuracy());

            // The JSON holds only numbers and has no single quotes, so wrapping it in quotes makes
            // a JS string, e.g.
            // locationReceived('{"latitude":52.1,"longitude":4.3,"accuracy":12.5}');.
            String script = "locationReceived('" + json + "');";
            // The older path runs on the JavaScript bridge thread, so evaluation is always posted
            // to the web view's thread.
            webView.post(() -> webView.evaluateJavascript(script, null));
        } catch (Exception x) {
            Log.exception(logTag, x.getMessage(), x);
        }
    }
}
