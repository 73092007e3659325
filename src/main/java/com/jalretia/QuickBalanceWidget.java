/*
 * Acts as the home-screen widget provider and decides what each widget shows from device and
 * session state. onReceive first requires a secure lock screen, then a WidgetAuthToken in default
 * preferences. Without a secure lock screen it drops the token, stops the alarm and shows an
 * error; without a token it shows the sign-in prompt on every widget. With both present, actions
 * either draw prompts here or are handed to QuickBalanceService. The private preference file maps
 * each widget id to its chosen account: it is written on selection, trimmed on delete and cleared
 * with the last widget, while the refresh alarm starts on first placement, boot or sign-in.
 */
package com.jalretia;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.PowerManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Display;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.hsfcu.banking.R;

import java.util.Map;

public class QuickBalanceWidget extends AppWidgetProvider {

    private final String logTag = "QuickBalanceWidget";

    /**
     * Shown by both onReceive and onUpdate when the device has no secure lock screen.
     */
    private final String passcodeRequiredMessage = "Device Passcode required to enable this feature. Please enable Passcode and retry.";
    /**
     * Removes every widget-to-account pair. The default preferences, which hold the token and the
     * interval, are left alone.
     */
    private void clearPreferences(Context context) {
        SharedPreferences sharedPreferences=context.getSharedPreferences(context.getPackageName() + ".PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
        Log.d(logTag,"Quick Balance Shared Preferences have been cleared");
    }
    /**
     * Used by the service on WIDGET_DISABLED. It stops refreshing for all widgets and forgets the
     * token, but draws the sign-in prompt on this one widget only, and the saved account pairs are
     * kept.
     */
    public static void resetWidget(Context context, int appWidgetId){
        QuickBalanceWidget.cancelAlarm(context);
        QuickBalanceWidget.clearAuthToken(context);
        int[] appWidgetIds = {appWidgetId};
        QuickBalanceWidget.showAuthPrompt(context, appWidgetIds);
    }

    /**
     * Widgets that already have a saved account are skipped, so only unconfigured ones get the
     * choose-account prompt.
     */
    private void showAccountPrompt(Context context, int[] appWidgetIds) {
        SharedPreferences sharedPreferences=context.getSharedPreferences(context.getPackageName() + ".PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        for (int appWidgetId : appWidgetIds) {
            Map map = sharedPreferences.getAll();

            if(!map.containsKey(Integer.toString(appWidgetId))) {
                // Construct the RemoteViews object
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_balance_account_prompt);
                // The app name, which may be null if the package lookup failed.
                views.setTextViewText(R.id.fi_name, getAppLabel(context));

                // Create the update intent
                Intent intent = new Intent(context, QuickBalanceWidget.class);
                // The button broadcasts DISPLAY_ACCOUNT_LIST back to this provider, which queues
                // the service to fetch the list for this widget.
                intent.setAction(context.getPackageName() + ".DISPLAY_ACCOUNT_LIST");
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                // Mark it as mutable on Android 12 and later.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    flags |= PendingIntent.FLAG_MUTABLE;

                // Create the PendingIntent
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, flags);

                // Add OnClickPendingIntent to the list
                views.setOnClickPendingIntent(R.id.account_selection, pendingIntent);

                // Update the app widget
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
            }
        }
    }

    /**
     * Static so resetWidget can call it. Every given widget gets the same prompt leading to the
     * enrollment route.
     */
    private static void showAuthPrompt(Context context, int[] appWidgetIds) {
        for(int appWidgetId : appWidgetIds) {
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_balance_auth);

            // Intent to open the widget enrollment page.
            Intent validateEnrollment = new Intent(context, MainActivity.class);
            // The actionPage extra is the in-app route for widget enrollment.
            validateEnrollment.putExtra("actionPage", "/widget-enroll");
            validateEnrollment.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            validateEnrollment.setAction(Intent.ACTION_MAIN);
            validateEnrollment.addCategory(Intent.CATEGORY_LAUNCHER);

            // Immutable, replacing any earlier pending intent.
            int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            views.setOnClickPendingIntent(
                    R.id.auth_login,
                    PendingIntent.getActivity(context, appWidgetId, validateEnrollment, flags)
            );

            // Update the app widget
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Logs and returns null if the package is not found.
     */
    private String getAppLabel(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        String label = null;
        ApplicationInfo info;
        try {
            info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            label = (String) pm.getApplicationLabel(info);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, e.getMessage());
        }
        return label; // application name
    }

    /**
     * An empty saved value means no interval has been stored yet, so 15 is written and returned.
     * Example: the first widget placed before any server reply gets 15; a later reply of "30"
     * makes this return 30.
     */
    private static int getRefreshMinutesPref(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String refreshMinutes = sharedPref.getString("WIDGET_REFRESH_MINUTES", "");
        if(refreshMinutes.equals("")) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("WIDGET_REFRESH_MINUTES", "15"); // default refresh minutes.
            editor.apply();
            return 15;
        } else {
            return Integer.parseInt(refreshMinutes);
        }
    }

    /**
     * Skips the write when no token is saved.
     */
    public static void clearAuthToken(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String authToken = sharedPref.getString("WidgetAuthToken", "");
        if(!authToken.equals("")) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("WidgetAuthToken");
            editor.apply();
        }
    }

    /**
     * Starts the alarm only if it is not already set, so repeated broadcasts keep the current
     * schedule. A changed interval is applied by the service instead.
     */
    private static void scheduleAlarm(Context context) {
        QuickBalanceAlarm alarm = new QuickBalanceAlarm(context.getApplicationContext());
        if(!alarm.isAlarmSet()) {
            alarm.startAlarm(getRefreshMinutesPref(context));
        }
    }

    /**
     * Stops the shared alarm for all widgets, not just one.
     */
    private static void cancelAlarm(Context context) {
        QuickBalanceAlarm alarm = new QuickBalanceAlarm(context.getApplicationContext());
        if(alarm.isAlarmSet()) {
            alarm.stopAlarm();
        }
    }

    /**
     * True when a PIN, pattern or password lock is set.
     */
    public boolean isDeviceSecure(Context context) {
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        return km.isDeviceSecure();
    }

    /**
     * Requires at least one display whose state is not OFF (a dozing display counts) and an
     * interactive device. Example: a display reporting ON while the device is not interactive
     * gives false.
     */
    public boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        boolean screenOn = false;
        for (Display display : dm.getDisplays()) {
            if (display.getState() != Display.STATE_OFF) {
                screenOn = true;
            }
        }
        return screenOn && powerManager.isInteractive();
    }
    /**
     * Drops the saved account of each removed widget, so later refreshes and the duplicate-count
     * check no longer see it.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            // Clear out Shared preferences for this appWidgetId
            SharedPreferences sharedPreferences=context.getSharedPreferences(context.getPackageName() + ".PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(String.valueOf(appWidgetId));
            editor.apply();
        }
    }
    @Override
    public void onDisabled(Context context) {
        // Stop refreshing and remove saved accounts when the last widget is removed.
        super.onDisabled(context);
        cancelAlarm(context);
        clearPreferences(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Schedule alarms when the first widget is placed.
        scheduleAlarm(context);
    }

    /**
     * Every action, including a refresh, passes the lock-screen and token checks before it is
     * handled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onDeleted, onEnabled and
        // onDisabled before the custom checks below run.
        super.onReceive(context, intent);
        Log.d(logTag, "Intent: " + intent.getAction());
        if(isDeviceSecure(context.getApplicationContext())) {
            // Check if authToken has been stored for current session.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String authToken = sharedPref.getString("WidgetAuthToken", "");
            if(!authToken.equals("")) {
                if (intent.getAction().equals(context.getPackageName() + ".APPWIDGET_UPDATE")) {  // refresh widgets
                    // A refresh that arrives while the screen is off is dropped, not deferred.
                    if (isScreenOn(context.getApplicationContext()))
                        QuickBalanceService.enqueueWork(context, intent);
                } else if (intent.getAction().equals(context.getPackageName() + ".AUTHENTICATE")) {  // display auth screen
                    ComponentName componentName = new ComponentName(context, QuickBalanceWidget.class);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    // AUTHENTICATE redraws every widget with the sign-in prompt even though a
                    // token is saved.
                    showAuthPrompt(context, appWidgetIds);
                } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                    // After a reboot the alarm is scheduled again and the saved widgets are
                    // refreshed.
                    scheduleAlarm(context);
                    QuickBalanceService.enqueueWork(context, intent);
                } else if (intent.getAction().equals(context.getPackageName() + ".AUTHENTICATED")) {
                    ComponentName componentName = new ComponentName(context, QuickBalanceWidget.class);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    // After sign-in, unconfigured widgets get the account prompt, a refresh is
                    // queued for configured ones and the alarm starts. The service dispatches on
                    // action, so a fresh intent carrying the refresh action is built.
                    showAccountPrompt(context, appWidgetIds);
                    Intent worker = new Intent(context.getPackageName() + ".APPWIDGET_UPDATE");
                    QuickBalanceService.enqueueWork(context, worker);
                    scheduleAlarm(context);
                } else if (intent.getAction().equals(context.getPackageName() + ".ACCOUNT_SELECTED")) {
                    // The service redraws the widget from the intent's JSON, while the choice is
                    // saved here under the widget id as a decimal string, the key the service and
                    // onDeleted use.
                    QuickBalanceService.enqueueWork(context, intent);
                    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + ".PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    Gson gson = new Gson();
                    QuickBalanceResponse.QuickBalanceData data = gson.fromJson(intent.getStringExtra("ACCOUNT_RESPONSE"), QuickBalanceResponse.QuickBalanceData.class);
                    editor.putString(String.valueOf(appWidgetId), data.getAccountId());
                    editor.apply();
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName componentName = new ComponentName(context, QuickBalanceWidget.class);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    // Tells the account_list of every widget to reload its data.
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.account_list);
                } else if (intent.getAction().equals(context.getPackageName() + ".DISPLAY_ACCOUNT_LIST")) {
                    // The service fetches the list, and the reply draws it on the widget named in
                    // the intent.
                    QuickBalanceService.enqueueWork(context, intent);
                } else if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                    QuickBalanceService.enqueueWork(context, intent);
                }
            } else {
                // With no token saved, any action falls back to the sign-in prompt on every
                // widget.
                ComponentName componentName = new ComponentName(context, QuickBalanceWidget.class);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                showAuthPrompt(context, appWidgetIds);
            }
        } else {
            // With no secure lock screen, the token is removed, the alarm stops and all widgets
            // show the passcode error, whatever the action.
            clearAuthToken(context);
            ComponentName componentName = new ComponentName(context, QuickBalanceWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            cancelAlarm(context);

            QuickBalanceService.showErrorWidget(context, passcodeRequiredMessage, appWidgetIds);
        }
    }

    /**
     * Uses the same lock-screen and token checks as onReceive, but applies them only to the ids
     * passed in.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if(isDeviceSecure(context)) {
            SharedPreferences widgetPref = PreferenceManager.getDefaultSharedPreferences(context);
            String authToken = widgetPref.getString("WidgetAuthToken", "");
            if(!authToken.equals("")) {
                // With a token, only the last id in the array gets the account prompt, and only if
                // it has no saved account. Example: ids {3, 7} prompt only 7.
                showAccountPrompt(context, new int[]{appWidgetIds[appWidgetIds.length - 1]});
            } else {
                // Without a token, every given widget gets the sign-in prompt.
                showAuthPrompt(context, appWidgetIds);
            }
        } else {
            clearAuthToken(context);
            cancelAlarm(context);
            QuickBalanceService.showErrorWidget(context, passcodeRequiredMessage, appWidgetIds);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
