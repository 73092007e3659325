package com.jalretia;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.hsfcu.banking.R;
import com.jalretia.gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

@Config(shadows = QuickBalanceWidgetTest.Host.class)
public class QuickBalanceWidgetTest extends AppTestBase {
    static final String PASSCODE = "Device Passcode required to enable this feature. Please enable Passcode and retry.";
    ShadowAppWidgetManager widgets;
    ShadowAlarmManager alarms;
    TimeZone zone = TimeZone.getDefault();
    String pkg;

    /** Robolectric's host asks the factory for rows before onDataSetChanged, which no launcher does; tests run the factory as the host would. */
    @Implements(RemoteViewsAdapter.class)
    public static class Host {
        @Implementation
        protected boolean isDataReady() {
            return false;
        }
    }

    @Before
    public void secure() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        pkg = app.getPackageName();
        lock(true);
    }

    @After
    public void zone() {
        TimeZone.setDefault(zone);
    }

    void lock(boolean on) {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(on);
    }

    static String jwt(String sub, long secs) {
        Base64.Encoder e = Base64.getUrlEncoder().withoutPadding();
        return e.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + e.encodeToString(
                ("{\"sub\":\"" + sub + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + secs) + "}").getBytes()) + ".sig";
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    SharedPreferences accounts() {
        return app.getSharedPreferences(pkg + ".PREFERENCE_FILE_KEY", 0);
    }

    void token(String sub, long secs) {
        prefs().edit().putString("WidgetAuthToken", jwt(sub, secs)).commit();
    }

    void account(int id, String account) {
        accounts().edit().putString("" + id, account).commit();
    }

    int place() {
        return widgets.createWidget(QuickBalanceWidget.class, R.layout.quick_balance_auth);
    }

    Intent act(String a, int id) {
        return new Intent(app, QuickBalanceWidget.class).setAction(pkg + a).putExtra(EXTRA_APPWIDGET_ID, id);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(Intent i) {
        app.sendBroadcast(i);
        idle();
    }

    Intent sent() {
        List<Intent> b = shadowOf(app).getBroadcastIntents();
        return b.get(b.size() - 1);
    }

    void work(Intent i) {
        Robolectric.buildService(QuickBalanceService.class).create().get().onHandleWork(i);
    }

    static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    View view(int id, int v) {
        return widgets.getViewFor(id).findViewById(v);
    }

    String text(int id, int v) {
        return ((TextView) view(id, v)).getText().toString();
    }

    @Test
    public void placedWidgetEnrollsAndShowsTheChosenBalance() throws Exception {
        Path data = Files.createTempFile("qb", ".json");
        data.toFile().deleteOnExit();
        Files.copy(Paths.get(Gateway.DEFAULT_DATA_FILE), data, StandardCopyOption.REPLACE_EXISTING);
        gateway.stop();
        gateway = Gateway.start(0, data.toString());
        setBaseUrl(gateway.url());

        int id = place();
        view(id, R.id.auth_login).performClick();
        assertEquals("/widget-enroll", shadowOf(app).getNextStartedActivity().getStringExtra("actionPage"));
        MainActivity activity = launch();
        String jwt = jwt("member-1001", 3600);
        ((WidgetAuthService) shadowOf(activity.getWebViewInstance()).getJavascriptInterface("widget")).setAuthToken(jwt);
        idle();
        assertEquals(jwt, prefs().getString("WidgetAuthToken", null));
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()), text(id, R.id.fi_name));

        view(id, R.id.account_selection).performClick();
        idle();
        work(sent());
        long dispatchers = dispatchers();
        idleUntil(() -> view(id, R.id.account_list) != null);
        ListView list = (ListView) view(id, R.id.account_list);
        Intent adapter = ((RemoteViewsAdapter) ReflectionHelpers.getField(list, "mRemoteAdapter")).getRemoteViewsServiceIntent();
        QuickBalanceRemoteViewsFactory rows = new QuickBalanceRemoteViewsFactory(app, adapter);
        rows.onDataSetChanged();
        assertEquals(3, rows.getCount());
        // the launcher's list host: rows from the factory, a tap sends the template with the row's fill-in
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.getCount(); }
            public Object getItem(int i) { return null; }
            public long getItemId(int i) { return i; }
            public View getView(int i, View v, ViewGroup parent) {
                RemoteViews row = rows.getViewAt(i);
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(app, parent);
            }
        });
        list.layout(0, 0, 400, 800);
        View item = list.getChildAt(0);
        assertEquals("Everyday Checking", ((TextView) item).getText().toString());
        list.performItemClick(item, 0, 0);
        idle();
        assertEquals("1001-01", accounts().getString("" + id, null));
        work(sent());
        assertEquals("Everyday Checking", text(id, R.id.account_name));
        assertEquals("$2,450.17", text(id, R.id.balance));
        assertEquals("Monday, Jan 6, 2025 02:30 PM", text(id, R.id.as_of_date));
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());

        Files.writeString(data, Files.readString(data).replace("$2,450.17", "$2,000.00").replace("14:30:00.000Z", "14:30:00Z"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(15 * 60000L, alarm.interval);
        work(shadowOf(alarm.operation).getSavedIntent());
        idleUntil(() -> text(id, R.id.balance).equals("$2,000.00"));
        assertEquals("2025-01-06T14:30:00Z", text(id, R.id.as_of_date));
        assertEquals(dispatchers, dispatchers());
    }

    @Test
    public void disabledUserOrMissingLockResetsTheWidget() throws Exception {
        token("member-3003", 3600);
        int id = place();
        send(act(".AUTHENTICATED", id));
        assertNotNull(alarms.peekNextScheduledAlarm());
        account(id, "3003-01");
        work(new Intent(pkg + ".APPWIDGET_UPDATE"));
        idleUntil(() -> view(id, R.id.auth_login) != null);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(prefs().contains("WidgetAuthToken"));

        token("member-1001", 3600);
        send(act(".AUTHENTICATED", id));
        assertNotNull(alarms.peekNextScheduledAlarm());
        lock(false);
        send(act(".APPWIDGET_UPDATE", id));
        assertEquals(PASSCODE, text(id, R.id.err_msg));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(prefs().contains("WidgetAuthToken"));
        assertEquals(PASSCODE, text(place(), R.id.err_msg));
    }

    @Test
    public void expiredTokenAsksToAuthenticate() throws Exception {
        token("member-1001", -60);
        int id = place();
        assertNotNull(view(id, R.id.account_selection));
        work(act(".DISPLAY_ACCOUNT_LIST", id));
        idle();
        assertEquals(pkg + ".AUTHENTICATE", sent().getAction());
        assertNotNull(view(id, R.id.auth_login));
    }

    @Test
    public void noListWhenEveryAccountHasAWidget() throws Exception {
        token("member-1001", 3600);
        int[] ids = widgets.createWidgets(QuickBalanceWidget.class, R.layout.quick_balance_auth, 4);
        account(ids[0], "1001-01");
        account(ids[1], "1001-02");
        account(ids[2], "1001-03");
        work(act(".DISPLAY_ACCOUNT_LIST", ids[3]));
        idleUntil(() -> view(ids[3], R.id.err_msg) != null);
        assertEquals("No additional accounts can be added.", text(ids[3], R.id.err_msg));
    }

    @Test
    public void changedRefreshMinutesRestartsTheAlarm() throws Exception {
        token("member-2002", 3600);
        int id = place();
        send(act(".AUTHENTICATED", id));
        assertEquals(15 * 60000L, alarms.peekNextScheduledAlarm().interval);
        account(id, "2002-01");
        work(new Intent(pkg + ".APPWIDGET_UPDATE"));
        idleUntil(() -> "30".equals(prefs().getString("WIDGET_REFRESH_MINUTES", null)));
        assertEquals("Share Savings", text(id, R.id.account_name));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(30 * 60000L, alarms.peekNextScheduledAlarm().interval);
    }
}
