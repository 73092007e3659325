/*
 * isDeviceSetup checks the system services fresh on every call. isRegistered returns a cached flag
 * instead, and only checkRegistration refreshes that flag. So checkRegistration has to run before
 * the page asks isRegistered, or the page gets false.
 */
package com.jalretia;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

/**
 * The page's `fpAuth` and `bioAuth` bridge: whether the device can use biometric sign-in and
 * whether the user has registered for it.
 */
public class BiometricAuth {
    private final String logTag = "BiometricAuth";

    private final Activity activity;
    private final WebViewA3 webView;
    /**
     * False until checkRegistration runs.
     */
    private boolean registered = false;

    public BiometricAuth(Activity activity, WebViewA3 webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * True when the device has a secure lock screen and enrolled biometrics.
     */
    @JavascriptInterface
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public boolean isDeviceSetup() {
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as not secure.
        boolean deviceSecure = keyguardManager != null && keyguardManager.isDeviceSecure();

        boolean biometricsEnrolled;
        // From API 30, BiometricManager decides with strong biometrics. Older versions fall back
        // to FingerprintManager, so only fingerprints count there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager biometricManager = activity.getSystemService(BiometricManager.class);
            biometricsEnrolled = biometricManager != null
                    && biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
        } else {
            FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);
            biometricsEnrolled = fingerprintManager != null
                    && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        }

        Log.debug(logTag, "isDeviceSetup() deviceSecure: " + deviceSecure + ", biometricsEnrolled: " + biometricsEnrolled);
        return deviceSecure && biometricsEnrolled;
    }

    /**
     * Reads the stored registration (default preference `BiometricRegistered`) for isRegistered().
     */
    public void checkRegistration(Context context) {
        // A missing BiometricRegistered preference means not registered.
        registered = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("BiometricRegistered", false);
        Log.debug(logTag, "checkRegistration() registered: " + registered);
    }

    @JavascriptInterface
    public boolean isRegistered() {
        return registered;
    }
}
