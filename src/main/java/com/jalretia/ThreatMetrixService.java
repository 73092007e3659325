/*
 * setOrgId logs the given org id at debug level and stores it; a later call replaces an earlier
 * value, and null is accepted.
 */
package com.jalretia;

/**
 * The page's `tmx` bridge. It keeps the ThreatMetrix org id the page gives; no profiling SDK is
 * part of the app.
 */
public class ThreatMetrixService {
    private final String logTag = "ThreatMetrixService";

    private final WebViewA3 webView;
    private String orgId;

    public ThreatMetrixService(WebViewA3 webView) {
        this.webView = webView;
    }

    public void setOrgId(String orgId) {
        Log.debug(logTag, "setOrgId(" + orgId + ")");
        this.orgId = orgId;
    }
}
