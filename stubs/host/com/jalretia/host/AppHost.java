// Stand-in for the device that hosts the app: runs MainActivity under Robolectric the way Android
// starts it, with the gateway stand-in as the bank's server, and plays the WebView engine's part
// for one page load. Started by the README's start command; it is not a test.
package com.jalretia.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.hsfcu.banking.R;
import com.jalretia.MainActivity;
import com.jalretia.device.AndroidKeyStoreProvider;
import com.jalretia.gateway.Gateway;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String[] BRIDGES = {"main", "gps", "fpAuth", "bioAuth", "rdc", "tmx", "apptentive",
            "widget", "YWebViewHandler", "webView", "IPSAndroidInterface", "wallet"};

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The device's AndroidKeyStore, for the push-auth key.
        AndroidKeyStoreProvider.install();
        Gateway gateway = Gateway.start(0);
        try {
            System.out.println("gateway stand-in: " + gateway.url());
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("pref_url", gateway.url()).commit();

            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            WebView webView = activity.getWebViewInstance();
            ShadowWebView engine = shadowOf(webView);
            // Robolectric's WebView fetches nothing, unlike a device's engine: loadUrl only
            // records the address, so this prints what the app asked for, not a page that was
            // fetched.
            System.out.println("url loaded: " + engine.getLastLoadedUrl());

            StringBuilder bridges = new StringBuilder();
            for (String name : BRIDGES) {
                if (engine.getJavascriptInterface(name) != null) {
                    bridges.append(' ').append(name);
                }
            }
            System.out.println("bridges registered:" + bridges);

            // The engine finishes loading the page.
            engine.getWebViewClient().onPageFinished(webView, engine.getLastLoadedUrl());
            for (int i = 0; i < 100 && gateway.appVersion("examplefi") == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("page shown: " + (webView.getVisibility() == android.view.View.VISIBLE)
                    + ", spinner shown: " + (activity.findViewById(R.id.progressBar1).getVisibility() == android.view.View.VISIBLE));
            // Robolectric's WebView runs no JavaScript, unlike a device's: the script is only
            // recorded, so this shows what the app asked the page to run, not its effect.
            System.out.println("last script run in the page: " + engine.getLastEvaluatedJavascript());
            System.out.println("app version received by the gateway: " + gateway.appVersion("examplefi"));
        } finally {
            gateway.stop();
        }
    }
}
