package com.jalretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.hsfcu.banking.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startLoadsTheSiteAndPostsTheAppVersion() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).putExtra("actionPage", "/accounts"));
        WebViewA3 webView = activity.getWebViewInstance();
        ShadowWebView engine = shadowOf(webView);
        assertEquals(gateway.url() + "/accounts", engine.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());

        engine.getWebViewClient().onPageFinished(webView, engine.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        idleUntil(() -> gateway.appVersion("examplefi") != null);
        assertTrue(gateway.appVersion("examplefi").contains("\"version\":\"2024120501\""));
    }
}
