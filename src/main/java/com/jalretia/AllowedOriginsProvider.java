/*
 * Turns page URLs into the origin strings that WebView web-message listeners match against.
 */
package com.jalretia;

import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Origin rules for WebViewCompat.addWebMessageListener.
 */
public class AllowedOriginsProvider {

    // Each URL's origin as "scheme://host", with ":port" only when the URL names a port.
    public static Set<String> originsOf(String... urls) {
        Set<String> origins = new HashSet<>();
        for (String url : urls) {
            Uri uri = Uri.parse(url);
            String origin = uri.getScheme() + "://" + uri.getHost();
            if (uri.getPort() != -1) {
                origin += ":" + uri.getPort();
            }
            // The set drops URLs that share an origin.
            origins.add(origin);
        }
        return origins;
    }
}
