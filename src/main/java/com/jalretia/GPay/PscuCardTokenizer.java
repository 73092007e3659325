/*
 * init picks a client id and, only when it is non-empty, sets the process-wide completed flag.
 * Results from the wallet's screens become a walletResult(requestCode, success) call in the shared
 * web view, posted to that view's thread.
 */
package com.jalretia.GPay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.jalretia.BankingApplication;
import com.jalretia.Log;

/**
 * The PSCU wallet's card tokenizer. The wallet's own provisioning screens belong to the payment
 * service; this class keeps the client id and passes their results on to the page.
 */
public class PscuCardTokenizer implements CardTokenizer {

    private final String logTag = "PscuCardTokenizer";
    private final String clientId;

    public PscuCardTokenizer(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public void init(Bundle options) {
        // The option's client id wins over the one given at construction.
        String walletClientId = clientId;
        if (options != null && options.getString("WALLET_PROVIDER_CLIENT_ID") != null) {
            walletClientId = options.getString("WALLET_PROVIDER_CLIENT_ID");
        }

        // A null id and an empty id both stop here, leaving the flag as it was.
        if (walletClientId == null || walletClientId.isEmpty()) {
            Log.debug(logTag, "init() without a client id");
            return;
        }

        VisaSdkConfigComplete.getInstance().completed = true;
        Log.debug(logTag, "init() completed");
    }

    @Override
    public void onActivityResultHandler(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK counts as success; RESULT_CANCELED or any other code sends false.
        boolean success = (resultCode == Activity.RESULT_OK);
        Log.debug(logTag, "onActivityResultHandler(" + requestCode + ", " + resultCode + ")");

        // For example, request 200 returning RESULT_OK produces the script walletResult(200,
        // true); the data intent is not read.
        String script = "walletResult(" + requestCode + ", " + success + ")";
        WebView webView = BankingApplication.getWebView();
        // evaluateJavascript must run on the web view's thread, so the call is posted there; the
        // null result callback ignores any value the script returns.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
