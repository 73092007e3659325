package com.jalretia;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.hsfcu.banking.R;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Rows are the accounts from the service response in the intent, minus accounts already stored in
 * preferences.
 */
class QuickBalanceRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private QuickBalanceResponse response;
    private final Intent intent;
    private int appWidgetId;

    public QuickBalanceRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public int getCount() {
        // Requires onDataSetChanged to have parsed a response with a non-null list.
        return response.getData().size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int i) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.quick_balance_account_item);
        QuickBalanceResponse.QuickBalanceData data = response.getData().get(i);

        row.setTextViewText(R.id.account, data.getAccountName());

        // The host merges this into the list's pending-intent template. It carries the account as
        // JSON and the widget id.
        Intent fillInIntent = new Intent(context, QuickBalanceWidget.class);
        Gson gson = new Gson();
        String json = gson.toJson(data);
        fillInIntent.putExtra("ACCOUNT_RESPONSE", json);
        fillInIntent.putExtra("appWidgetId", appWidgetId);
        row.setOnClickFillInIntent(R.id.account, fillInIntent);

        return row;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        // Nothing to set up; data is loaded in onDataSetChanged().
    }

    @Override
    public void onDataSetChanged() {
        // This is triggered when you call AppWidgetManager notifyAppWidgetViewDataChanged()

        // Read the list of accounts from the Quick Balance service response passed in the intent
        String json = intent.getStringExtra("SERVICE_RESPONSE");
        Gson gson = new Gson();
        // Parsed again from the same intent extra on every refresh, so the rows change only when
        // the binding intent does.
        response = gson.fromJson(json, QuickBalanceResponse.class);

        // Retrieve the accounts shown in the widget from shared preferences so they can be removed from the list
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName() + ".PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        // Any stored value equal to an account id hides that account, whatever its key.
        Map<String, ?> data = sharedPref.getAll();

        // iterate over the data in the quick balance request and remove any accounts that are already shown in the widget
        Iterator<QuickBalanceResponse.QuickBalanceData> iter = response.getData().iterator();

        // Removing through the iterator filters the list in place without a
        // ConcurrentModificationException.
        while (iter.hasNext()) {
            QuickBalanceResponse.QuickBalanceData element = iter.next();
            // containsValue uses equals, so the stored value must match the account id in both
            // value and type.
            if (data.containsValue(element.getAccountId())) {
                iter.remove();
            }
        }

        // Retrieve the widget Id
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

    }

    @Override
    public void onDestroy() {
        // Clears the parsed rows, so getCount would return 0 until the next refresh.
        if (response != null) {
            List<QuickBalanceResponse.QuickBalanceData> list = response.getData();
            if (list != null) {
                list.clear();
            }
        }
    }
}
