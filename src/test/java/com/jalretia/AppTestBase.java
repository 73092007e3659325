/*
 * Gives every Robolectric test a freshly started application. Before each test it installs and
 * resets the keystore provider, clears static state the app keeps across activity launches, starts
 * a local gateway on a free port and points the pref_url preference at it; after the test it stops
 * that gateway. Subclasses then launch MainActivity through launch() and use idleUntil to wait for
 * results that arrive on other threads.
 */
package com.jalretia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.jalretia.GPay.VisaSdkConfigComplete;
import com.jalretia.device.AndroidKeyStoreProvider;
import com.jalretia.gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Each test runs as a fresh app process: the gateway stand-in on 127.0.0.1 is the bank's server
 * (pref_url points at it) and the keystore stand-in is the device's AndroidKeyStore.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected Gateway gateway;

    @Before
    public void startDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        AndroidKeyStoreProvider.reset();
        // Static state of the app lives as long as its process: each test starts a new one.
        MainActivity.activityRef = null;
        ReflectionHelpers.setStaticField(BankingApplication.class, "requestQueue", null);
        // The wallet tests assert on this flag both ways, so every test must start with it
        // cleared.
        VisaSdkConfigComplete.getInstance().completed = false;
        // FileProvider caches its roots statically, while each test gets new app directories.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Port 0 lets the system pick a free port, so the address is only known after start and is
        // read back through url().
        gateway = Gateway.start(0);
        setBaseUrl(gateway.url());
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    protected void setBaseUrl(String url) {
        // commit() rather than apply() writes the value before the activity under test reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_url", url).commit();
    }

    protected MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // returning it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Runs the main looper until the condition holds; network answers come from other threads. */
    protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds with a 25 ms sleep each, so a condition gets about ten seconds before
        // the assertion below fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle runs callbacks posted since the final check. The assertion then turns a
        // timeout into a test failure instead of a silent return.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
