/*
 * Hands the home-screen widget's collection view a QuickBalanceRemoteViewsFactory built from the
 * application context and the binding intent.
 */
package com.jalretia;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class QuickBalanceListViewService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new QuickBalanceRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
