/*
 * Only the activity given at construction is stored; no method is annotated for the page to call.
 */
package com.jalretia;

import android.app.Activity;

/**
 * The `IPSAndroidInterface` bridge. The page calls nothing on it; it only keeps its activity.
 */
public class WebAppInterface {
    private final Activity activity;

    public WebAppInterface(Activity activity) {
        this.activity = activity;
    }
}
