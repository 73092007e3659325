/*
 * Runs background work for the quick-balance home-screen widgets, queued through JobIntentService
 * and dispatched in onHandleWork by intent action. A refresh, boot or package-replaced action
 * reads the widget-to-account map from the private preference file and fetches balances to redraw
 * those widgets. An account-selected action redraws one widget from JSON carried in the intent,
 * and a display-list action fetches balances to build the account picker. Each fetch first gets a
 * token from WidgetAuthService, then posts a Volley request whose listener was built beforehand
 * and holds the map or widget id. An OK reply may also reset the refresh alarm when the server's
 * interval changes.
 */
package com.jalretia;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.auth0.android.jwt.JWT;
import com.google.gson.Gson;
import com.hsfcu.banking.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickBalanceService extends JobIntentService {
    private final String logTag = "QuickBalanceService";
    /**
     * Assigned in onHandleWork only for the two fetching actions, and sendBalanceRequest adds to
     * it. It must therefore be set before any fetch starts.
     */
    private RequestQueue requestQueue;
    /**
     * Map keys are widget ids stored as decimal strings, and values are the account ids saved when
     * an account was picked, e.g. "42" -> widget 42.
     */
    private void handleBalanceResponse(Map map, JSONObject response) {
        Log.d(logTag, "Response: " + response.toString());
        Gson gson = new Gson();
        QuickBalanceResponse balanceResponse = gson.fromJson(response.toString(), QuickBalanceResponse.class);
        // Result codes other than OK and WIDGET_DISABLED, such as ACCOUNT_NOT_FOUND, change no
        // widget. On OK, a widget whose account is missing from the reply keeps its current view.
        if(balanceResponse.getResultCode().equals(ResultCode.OK.name())){
            ((Set<Map.Entry>) map.entrySet()).forEach(entry -> {
                int appWidgetId = Integer.parseInt((String)entry.getKey());
                String accountId = (String)entry.getValue();
                balanceResponse.getData().stream()
                        .filter(data -> matchesAccount(accountId, data))
                        .findFirst()
                        .ifPresent(data -> updateWidgetForAccount(appWidgetId, data));
            });
            // Runs after every widget is redrawn. The alarm is restarted only when the interval
            // differs from the saved one.
            updateRefreshInterval(getApplicationContext(), balanceResponse.getRefreshMinutes());
        }else if(balanceResponse.getResultCode().equals(ResultCode.WIDGET_DISABLED.name())) {
            ((Set<Map.Entry>) map.entrySet()).forEach(entry -> {
                // WIDGET_DISABLED sends every saved widget back to the sign-in prompt, which also
                // stops the alarm and removes the stored token.
                int appWidgetId = Integer.parseInt((String)entry.getKey());
                QuickBalanceWidget.resetWidget(getApplicationContext(), appWidgetId);
            });
        }
    }
    /**
     * Both fetch paths go through here. The request is sent from inside the token callback, so the
     * listener and no-cache flag travel with the lambda, and the listener decides whether the
     * reply redraws saved widgets or builds the account list.
     */
    private void fetchBalances(Response.Listener listener, boolean refreshNocache) {
        WidgetAuthService authService = new WidgetAuthService();
        authService.requestToken(token -> sendBalanceRequest(refreshNocache, listener, token));
    }

    private void onAccountSelected(Intent intent) {
        Gson gson = new Gson();
        // The ACCOUNT_RESPONSE extra holds one account entry as JSON. Gson returns null when the
        // extra is absent, and then no widget is touched.
        QuickBalanceResponse.QuickBalanceData data = gson.fromJson(intent.getStringExtra("ACCOUNT_RESPONSE"), QuickBalanceResponse.QuickBalanceData.class);
        if (data != null) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            updateWidget(getApplicationContext(), data, appWidgetId);
        }
    }

    /**
     * Captures the map read before the request, so the asynchronous reply is matched against that
     * snapshot.
     */
    private Response.Listener<JSONObject> createBalanceListener(Map map) {
        return response -> handleBalanceResponse(map, response);
    }

    /**
     * Compares strings with the last interval saved in default preferences. Example: saved "15",
     * reply "30" restarts the alarm at 30 minutes and saves "30"; reply "15" does nothing.
     */
    private void updateRefreshInterval(Context context, String refreshMinutes) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if(!sharedPref.getString("WIDGET_REFRESH_MINUTES", "").equals(refreshMinutes)) {
            Log.d(logTag, "Updating refresh minutes to: " + refreshMinutes);
            QuickBalanceAlarm alarm = new QuickBalanceAlarm(context.getApplicationContext());
            // Parsing happens before saving, so a non-numeric interval throws here and is never
            // stored.
            alarm.startAlarm(Integer.parseInt(refreshMinutes));
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("WIDGET_REFRESH_MINUTES", refreshMinutes);
            editor.apply();
        }
    }

    /**
     * Builds a fresh RemoteViews from the account layout and pushes it whole, replacing whatever
     * the widget showed before (prompt, list or error).
     */
    private void updateWidget(Context context, QuickBalanceResponse.QuickBalanceData quickBalanceData, int appWidgetId) {
        Log.d(logTag, "Updating widget: " + appWidgetId + " - " + quickBalanceData.toString());
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_balance_widget);
        views.setTextViewText(R.id.account_name, quickBalanceData.getAccountName());
        views.setTextViewText(R.id.balance, quickBalanceData.getBalance());
        views.setTextViewText(R.id.balance_label, quickBalanceData.getBalanceLabel() + " as of");
        // formatDate converts the UTC timestamp to the device's zone, or shows the raw text if it
        // does not parse.
        views.setTextViewText(R.id.as_of_date, formatDate(quickBalanceData.getAsOfDate()));

        // Intent to move to transfers page.
        Intent moveMoneyShortcut = new Intent(context, MainActivity.class);
        // The actionPage extra carries the in-app route, here the transfers page tagged with the
        // widget as its source.
        moveMoneyShortcut.putExtra("actionPage", "/transfers?fromDeviceFeature=qbWidget");
        // ACTION_MAIN with the launcher category makes this look like a normal app start.
        // SINGLE_TOP reuses the activity if it is already on top.
        moveMoneyShortcut.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        moveMoneyShortcut.setAction(Intent.ACTION_MAIN);
        moveMoneyShortcut.addCategory(Intent.CATEGORY_LAUNCHER);

        // Mark it as mutable on Android 12 and later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_UPDATE_CURRENT lets a matching existing PendingIntent take the new extras instead
        // of keeping stale ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE;
        // The request code is the widget id, so each widget gets its own PendingIntent rather than
        // sharing and overwriting one.
        views.setOnClickPendingIntent(
            R.id.transfer,
            PendingIntent.getActivity(context, appWidgetId, moveMoneyShortcut, flags)
        );

        // Only show the lock button when the account data allows it
        if (!quickBalanceData.getShowLockCard()) {
            // GONE removes the button from the layout, so it takes no space, and the transfer
            // button keeps its layout padding.
            views.setViewVisibility(R.id.lock, View.GONE);
        } else {
            // Intent to load card controls page.
            Intent lockCardShortcut = new Intent(context, MainActivity.class);
            lockCardShortcut.putExtra("actionPage", "/accounts/card-controls/" + quickBalanceData.getAccountId());
            lockCardShortcut.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            lockCardShortcut.setAction(Intent.ACTION_MAIN);
            lockCardShortcut.addCategory(Intent.CATEGORY_LAUNCHER);

            // Intent comparison ignores extras, and both intents share component, action and
            // category, so a different request code keeps the lock intent separate from the
            // transfer intent. Example: widget 5 uses 5 for transfer and 37 for lock.
            views.setOnClickPendingIntent(
                R.id.lock,
                PendingIntent.getActivity(context, appWidgetId + 32, lockCardShortcut, flags)
            );

            // A left padding of 50 pixels is set on the transfer button only when the lock button
            // is shown beside it.
            int padding = 50;
            views.setViewPadding(
                    R.id.transfer,
                    padding,
                    0,
                    0,
                    0
            );
        }

        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

    /**
     * Binds the id of the widget that asked for the picker, so the reply draws the list on that
     * widget.
     */
    private Response.Listener<JSONObject> createAccountListListener(int appWidgetId) {
        return response -> handleAccountListResponse(appWidgetId, response);
    }

    /**
     * Static and public so the widget provider can use it too. It pushes one error layout with the
     * given message to every id in the array.
     */
    public static void showErrorWidget(Context context, String err, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_balance_widget_error);
        views.setTextViewText(R.id.err_msg, err);
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds, views);
    }
    /**
     * A fixed job id of 1 puts all of this service's work in one JobIntentService queue, so
     * onHandleWork runs the items one after another.
     */
    public static void enqueueWork(Context context, Intent work) {
        int JOB_ID = 1;
        JobIntentService.enqueueWork(context, QuickBalanceService.class, JOB_ID, work);
    }

    /**
     * Actions not named below are ignored, and no request is sent for them.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // Defaults to false when the extra is absent. The value is sent as the noCache field of
        // the request body.
        boolean refreshNoCache = intent.getBooleanExtra("refreshNoCache", false);
        // init the Volley Singleton
        if (intent.getAction().equals(getApplicationContext().getPackageName() + ".APPWIDGET_UPDATE") ||
            intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
            intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)
        ) {
            requestQueue = BankingApplication.getRequestQueue();
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName() + ".PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            // getAll returns every saved widget-to-account pair, so one request refreshes all
            // configured widgets.
            Map map = sharedPreferences.getAll();
            fetchBalances(createBalanceListener(map), refreshNoCache);
        } else if (intent.getAction().equals(getApplicationContext().getPackageName() + ".ACCOUNT_SELECTED")) {
            // No network call here: the account JSON arrived with the intent.
            onAccountSelected(intent);
        } else if (intent.getAction().equals(getApplicationContext().getPackageName() + ".DISPLAY_ACCOUNT_LIST")) {
            // init the Volley Singleton
            requestQueue = BankingApplication.getRequestQueue();
            // The widget id becomes part of the listener so the reply knows which widget shows the
            // picker.
            fetchBalances(createAccountListListener(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)), refreshNoCache);
        }
    }

    /**
     * Failures are only logged. Widgets keep whatever they showed before.
     */
    private Response.ErrorListener createErrorListener() {
        return error -> onRequestError(error);
    }

    private String getBaseUrl(){
        return BankingApplication.getBaseUrl();
    }

    /**
     * Reads the reply twice: through Gson for the result code and interval, and through the raw
     * JSONObject for the data array's length and for the list service.
     */
    private void handleAccountListResponse(int appWidgetId, JSONObject response) {
        Context context = getApplicationContext();

        Gson gson = new Gson();
        QuickBalanceResponse balanceResponse = gson.fromJson(response.toString(), QuickBalanceResponse.class);
        if(balanceResponse.getResultCode().equals(ResultCode.OK.name())){
            try {
                Log.d(logTag,"into accountListListener");
                SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                // Counts all saved widget-to-account pairs across widgets, not distinct accounts.
                int accountsCount = sp.getAll().size();
                // An equal count shows an error instead of the list. Example: 3 accounts in the
                // reply and 3 saved pairs gives "No additional accounts can be added."
                if(response.getJSONArray("data").length() == accountsCount) {
                    QuickBalanceService.showErrorWidget(context, "No additional accounts can be added.", new int[]{appWidgetId});
                }else {
                    // Create an intent to start the RemoteViewsService
                    Intent intent = new Intent(context, QuickBalanceListViewService.class);
                    // The full reply text goes to QuickBalanceListViewService through this extra.
                    intent.putExtra("SERVICE_RESPONSE", response.toString());
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // Extras are ignored when intents are compared. A random type from 0 to 999
                    // makes this intent differ from earlier ones, so the list is bound to the new
                    // data.
                    intent.setType(String.valueOf(new Random().nextInt(1000)));
                    // Create a RemoteViews object and set the RemoteViewsService as the adapter for the ListView
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_balance_account_list);
                    views.setRemoteAdapter(R.id.account_list, intent);

                    // Update the widget template on what action to take when an account is selected
                    Intent updateIntent = new Intent(context, QuickBalanceWidget.class);
                    // Tapping a row broadcasts this action back to the widget provider. The
                    // provider saves the choice and queues ACCOUNT_SELECTED work here.
                    updateIntent.setAction(context.getPackageName() + ".ACCOUNT_SELECTED");

                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                    PendingIntent updatePendingIntent;
                    // Mark it as mutable on Android 12 and later.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    // On Android 12 and later the template must be mutable so each row's fill-in
                    // intent can add its own extras.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags |= PendingIntent.FLAG_MUTABLE;
                        updatePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, flags);
                    } else {
                        updatePendingIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, flags);
                    }

                    views.setPendingIntentTemplate(R.id.account_list, updatePendingIntent);

                    // Update the widget
                    AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);

                    // The interval is updated only on the branch that shows the list.
                    updateRefreshInterval(getApplicationContext(), balanceResponse.getRefreshMinutes());
                }
            } catch (JSONException e) {
                // A reply without a data array is only logged, and the widget stays as it was.
                Log.d(logTag, e.getMessage());
            }

        } else if(balanceResponse.getResultCode().equals(ResultCode.WIDGET_DISABLED.name())) {
            // Only this widget is reset. Other widgets are not redrawn here.
            QuickBalanceWidget.resetWidget(getApplicationContext(), appWidgetId);
        }
    }

    private void onRequestError(VolleyError error) {
        Log.e(logTag, error.getMessage());
    }

    /**
     * The token is used twice: its JWT subject goes in the body as "token", and the full token
     * goes in the Bearer authorization header.
     */
    private void sendBalanceRequest(boolean refreshNocache, Response.Listener listener, String token) {
        String url = getBaseUrl() + "/gateway/web/native-app-agent/widgets/quick-balance";
        String deviceId = MainActivity.getDeviceId(getApplicationContext());

        JSONObject params = new JSONObject();
        try {
            Log.d(logTag, "decoding jwt");
            JWT parsedAuthToken = new JWT(token);
            params.put("token", parsedAuthToken.getSubject());
            params.put("noCache", refreshNocache);
            params.put("deviceId", deviceId);
        } catch(JSONException e) {
            Log.e(logTag, e.getMessage());
        }
        // POST with a JSON body. Volley calls the given listener on success and the logging error
        // listener on failure.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                params,
                listener,
                createErrorListener() // Pass the custom error listener
        ) {
            // Returns a map holding only the authorization header.
            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("authorization", "Bearer " + token);
                return headers;
            }
        };
        // Relies on requestQueue having been assigned in onHandleWork.
        requestQueue.add(request);
    }

    private static boolean matchesAccount(String accountId, QuickBalanceResponse.QuickBalanceData data) {
        // Calls equals on the reply's id, so a null accountId argument simply does not match.
        return data.getAccountId().equals(accountId);
    }

    private void updateWidgetForAccount(int appWidgetId, QuickBalanceResponse.QuickBalanceData data) {
        Context context = getApplicationContext();
        updateWidget(context, data, appWidgetId);
    }


    /**
     * The input must match the pattern, including the milliseconds and a literal Z, and is read as
     * UTC. Input that does not parse is returned as it came.
     */
    public String formatDate(String unformattedDate) {
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

        // Create a SimpleDateFormat object
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        // The Z is matched as a literal letter, not as a zone. Setting UTC here is what makes the
        // parsed instant correct.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Parse the date-time string
        Date dateTime = null;
        try {
            dateTime = simpleDateFormat.parse(unformattedDate);
            // The same formatter is reused: after a successful parse it switches to a 12-hour
            // clock with AM/PM and to the device's default zone. Locale.US fixes English day and
            // month names.
            simpleDateFormat.applyPattern("EEEE, MMM d, yyyy hh:mm aaa");
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
        } catch (ParseException e) {
            Log.e(logTag, e.getMessage());
            return unformattedDate;
        }

        // Return the formatted date-time
        return simpleDateFormat.format(dateTime);
    }
}
