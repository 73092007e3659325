/*
 * Each message arrives as a JSON string from the page's script. postMessage parses it and reads
 * its type. Only for OPEN_EXTERNAL_URL does it build an ACTION_VIEW intent from data.url and start
 * it on the activity, so another app opens the address. Nothing is ever sent back to the page.
 */
package com.jalretia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * The `YWebViewHandler` bridge of the account-linking (FastLink) page. Only its request to open a
 * URL outside the app is acted on; other messages are logged.
 */
public class FastLinkHandler {
    private final String logTag = "FastLinkHandler";

    private final Activity activity;
    private final WebViewA3 webView;

    public FastLinkHandler(Activity activity, WebViewA3 webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void postMessage(String json) {
        Log.debug(logTag, "postMessage(" + json + ")");

        try {
            JSONObject message = new JSONObject(json);
            if ("OPEN_EXTERNAL_URL".equals(message.optString("type"))) {
                // A missing data object or url throws JSONException, which the catch below takes,
                // so nothing is started.
                String url = message.getJSONObject("data").getString("url");
                Log.info(logTag, "opening external url: " + url);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } catch (Exception x) {
            // Any failure, from bad JSON to no app able to open the URL, is logged and swallowed,
            // so the page's call never throws.
            Log.exception(logTag, x.getMessage(), x);
        }
    }
}
