/*
 * Schedules, checks and cancels a repeating broadcast to QuickBalanceWidget that refreshes the
 * quick-balance widget. All three methods rebuild the same Intent (same component, and an action
 * made from the package name) with request code 9999, so the PendingIntent each one looks up
 * matches the others. Changing any part of that identity in one method breaks the other two.
 * startAlarm replaces any existing PendingIntent and schedules inexact repeats, isAlarmSet only
 * probes for it, and stopAlarm cancels both the alarm and the PendingIntent.
 */
package com.jalretia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class QuickBalanceAlarm {

    private final String logTag = "QuickBalanceAlarm";
    private final Context context;
    /**
     * Part of the PendingIntent's identity, along with the intent's component and action.
     */
    private final int requestCode = 9999;

    public QuickBalanceAlarm(Context context) {
        this.context = context;
    }

    /**
     * Checks whether the widget update alarm is already scheduled.
     * @return true if the alarm's pending intent exists
     */
    public boolean isAlarmSet() {
        boolean result = false;

        Intent intent = new Intent(this.context, QuickBalanceWidget.class);
        intent.setAction(context.getPackageName() + ".APPWIDGET_UPDATE");
        PendingIntent pendingIntent = null;

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a non-null result
        // means an alarm was scheduled and not stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        } else  {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        }

        if (pendingIntent != null) {
            result = true;
        }

        return result;
    }

    /**
     * Start an alarm that is set with the provided interval (in minutes).
     * @param interval interval in minutes
     */
    public void startAlarm(int interval) {
        // The first run is interval minutes from now: interval 15 at 10:00 first fires around
        // 10:15.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, interval);

        Intent intent = new Intent(context, QuickBalanceWidget.class);
        intent.setAction(context.getPackageName() + ".APPWIDGET_UPDATE");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // FLAG_CANCEL_CURRENT cancels any previous PendingIntent with this identity, so
            // calling startAlarm again replaces the old schedule.
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The period is converted to milliseconds, so 15 becomes 900000. RTC does not wake the
        // device, and inexact repeats let the system batch deliveries.
        am.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 60 * 1000L * interval, pendingIntent);
        Log.debug(logTag, "Alarm has been started and set to: " + interval + " minutes");
    }

    /**
     * Stops the existing alarm or does nothing.
     */
    public void stopAlarm() {
        Intent intent = new Intent(context, QuickBalanceWidget.class);
        intent.setAction(context.getPackageName() + ".APPWIDGET_UPDATE");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A fresh PendingIntent with the same identity is enough for AlarmManager.cancel to
            // match the scheduled alarm.
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (pendingIntent != null) {
            // Cancelling the PendingIntent itself as well makes isAlarmSet return false
            // afterwards.
            am.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        Log.debug(logTag, "Alarm has been stopped");
    }

}
