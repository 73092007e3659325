/*
 * Keeps the widget's token in default shared preferences under WidgetAuthToken. The page's
 * JavaScript bridge writes it through setAuthToken, and requestToken reads it back and passes it
 * on only when it is non-empty and not expired. Both paths report to QuickBalanceWidget with an
 * explicit broadcast whose action is the package name plus a suffix, so the widget learns whether
 * it is authenticated or must prompt again.
 */
package com.jalretia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

import com.auth0.android.jwt.JWT;

/**
 * Holds the quick-balance widget's token. The page's `widget` bridge stores it, and
 * QuickBalanceService asks for it before each balance request.
 */
public class WidgetAuthService {
    private final String logTag = "WidgetAuthService";

    /**
     * Receives the stored token. Called only when a usable token exists.
     */
    public interface TokenCallback {
        void onToken(String token);
    }

    public WidgetAuthService() {

    }

    /**
     * Called by the /widget-enroll page. Stores the token under the name QuickBalanceWidget reads,
     * then tells the widgets so they move on to the account prompt.
     */
    @JavascriptInterface
    public void setAuthToken(String token) {
        Log.debug(logTag, "setAuthToken()");
        Context context = BankingApplication.getAppContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("WidgetAuthToken", token);
        // apply() writes to disk in the background, but the in-memory preferences are updated at
        // once, so a later requestToken in the same process sees the new token.
        editor.apply();

        sendToWidget(context, ".AUTHENTICATED");
    }

    /**
     * Hands the stored token to the callback. Without one, or with an expired one, the widgets
     * are told to show the auth prompt and the callback is not called.
     */
    public void requestToken(TokenCallback callback) {
        Context context = BankingApplication.getAppContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String token = sharedPref.getString("WidgetAuthToken", "");
        // A missing token comes back as the empty default, so a missing token and an expired one
        // take the same branch. isExpired(0) allows no leeway seconds around the token's expiry
        // claim.
        if (token.equals("") || new JWT(token).isExpired(0)) {
            Log.d(logTag, "No valid widget token, asking to authenticate");
            sendToWidget(context, ".AUTHENTICATE");
        } else {
            callback.onToken(token);
        }
    }

    // Explicit broadcast, so it reaches the manifest-registered receiver.
    private void sendToWidget(Context context, String action) {
        Intent intent = new Intent(context, QuickBalanceWidget.class);
        // The action is the package name followed by the suffix. ".AUTHENTICATED" and
        // ".AUTHENTICATE" differ only by the final letter, so the receiver must compare whole
        // action strings.
        intent.setAction(context.getPackageName() + action);
        context.sendBroadcast(intent);
    }
}
