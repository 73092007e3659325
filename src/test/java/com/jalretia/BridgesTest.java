/*
 * Calls the JavaScript bridges that MainActivity registers on its WebView the way the page would,
 * and checks what comes back to the page as evaluated JavaScript. Each test launches the activity
 * through bridge() and calls one bridge method. It then answers the Android side by hand:
 * permission results, activity results, content queries, location updates or service availability.
 * Finally page() drains the main looper and reads the last script the activity ran. Permission
 * checks rely on a fixed request code per feature, and the passkey tests build their own listener
 * around the launched activity.
 */
package com.jalretia;

import static android.Manifest.permission.*;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import com.jalretia.GPay.CardTokenizer;
import com.jalretia.GPay.VisaSdkConfigComplete;

import kotlinx.coroutines.CoroutineScopeKt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class BridgesTest extends AppTestBase {
    /**
     * Passed to onRequestPermissionsResult as a granted result, because
     * PackageManager.PERMISSION_GRANTED is 0.
     */
    private static final int OK = 0;
    private MainActivity a;
    private ShadowWebView web;

    /**
     * Launches a new activity on every call and replaces both a and web, so a test must fetch
     * every bridge it needs from the same launch.
     */
    private Object bridge(String name) {
        a = launch();
        web = shadowOf(a.getWebViewInstance());
        return web.getJavascriptInterface(name);
    }

    /**
     * The idle lets queued evaluateJavascript calls run before the last script is read.
     */
    private String page() {
        shadowOf(Looper.getMainLooper()).idle();
        return web.getLastEvaluatedJavascript();
    }

    /**
     * Only the most recent request is checked, so call this right after the bridge call it
     * verifies and before anything else asks for permissions.
     */
    private void asked(int code, String... perms) {
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(code, r.requestCode);
        assertArrayEquals(perms, r.requestedPermissions);
    }

    /**
     * Answers the contact flow's queries. Path /contacts/7 returns the contact row itself. Any
     * other path returns a phone row when it ends in phones, or an email row otherwise, but only
     * when the first selection argument is 7. Every other query gets an empty cursor with the
     * requested columns.
     */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] args, String o) {
            String path = u.getPath();
            MatrixCursor c = new MatrixCursor(p);
            if (path.equals("/contacts/7")) c.addRow(new Object[]{"7", "Ann Lee"});
            else if (args != null && args[0].equals("7"))
                c.addRow(new Object[]{path.endsWith("phones") ? "555-0100" : "ann@example.com"});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickedContactReachesPage() {
        // Registered under the system contacts authority, so the app's contact queries land in the
        // provider above.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        ((MainActivity) bridge("main")).selectContact();
        asked(103, READ_CONTACTS);
        shadowOf(app).grantPermissions(READ_CONTACTS);
        // The grant is recorded in the shadow before the callback runs, so a permission check made
        // during the callback finds the permission held.
        a.onRequestPermissionsResult(103, new String[]{READ_CONTACTS}, new int[]{OK});
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        // The JSON joins three queries: the name from the contact row, and the phone and email
        // from the lookups keyed by id 7. The whole object is passed as one single-quoted string
        // argument.
        assertEquals("contactSelected('{\"name\":\"Ann Lee\",\"phone\":\"555-0100\",\"email\":\"ann@example.com\"}');", page());
    }

    @Test
    public void grantedLocationReachesPage() {
        ((LocationService) bridge("gps")).requestLocation();
        asked(106, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager lm = a.getSystemService(LocationManager.class);
        // The provider is enabled before the permission callback, so it is available when the
        // activity starts listening after the grant.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        a.onRequestPermissionsResult(106, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, new int[]{OK, OK});
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(40.5);
        l.setLongitude(-74.25);
        l.setAccuracy(12);
        l.setTime(System.currentTimeMillis());
        // Wall-clock time and elapsed realtime are both set to now, so the simulated location is
        // current when it is delivered.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        // An accuracy of 12 prints as 12 in the page's JSON, while the coordinates keep their
        // fractions.
        assertEquals("locationReceived('{\"latitude\":40.5,\"longitude\":-74.25,\"accuracy\":12}');", page());
    }

    @Test
    public void checkPhotoReachesPage() throws Exception {
        ((CheckImageCaptureService) bridge("rdc")).checkImageCapture("front");
        asked(100, CAMERA);
        shadowOf(app).grantPermissions(CAMERA);
        a.onRequestPermissionsResult(100, new String[]{CAMERA}, new int[]{OK});
        IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        // 1200 is the camera request code, and both outcomes below are delivered under it.
        assertEquals(1200, cam.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The bytes go to the cache file named by the output URI's last segment, where the app's
        // file provider maps that URI.
        Files.write(new File(app.getCacheDir(), out.getLastPathSegment()).toPath(), jpeg);
        a.onActivityResult(1200, RESULT_OK, null);
        assertEquals("checkImageCaptured('front', '" + Base64.encodeToString(jpeg, Base64.NO_WRAP) + "');", page());
        // A cancelled capture still calls back with the same side, but with an empty image string.
        a.onActivityResult(1200, RESULT_CANCELED, null);
        assertEquals("checkImageCaptured('front', '');", page());
    }

    @Test
    public void walletConfigRegistersWallet() {
        ((MainActivity) bridge("main")).setMobileAppConfig("{\"walletProvider\":\"PSCU\",\"walletProviderClientId\":\"abc\"}");
        // The looper is drained so the config is handled and the wallet bridge exists before it is
        // looked up.
        page();
        assertTrue(web.getJavascriptInterface("wallet") instanceof CardTokenizer);
        assertTrue(VisaSdkConfigComplete.getInstance().completed);
        a.onActivityResult(200, RESULT_OK, null);
        // The result for request code 200 is passed to the page as walletResult with the code and
        // a success flag, with no trailing semicolon.
        assertEquals("walletResult(200, true)", page());
    }

    @Test
    public void unknownWalletProviderRegistersNothing() {
        ((MainActivity) bridge("main")).setMobileAppConfig("{\"walletProvider\":\"Other\",\"walletProviderClientId\":\"abc\"}");
        page();
        // Only the recognised provider name registers anything; any other value leaves both the
        // bridge and the completion flag untouched.
        assertNull(web.getJavascriptInterface("wallet"));
        assertFalse(VisaSdkConfigComplete.getInstance().completed);
    }

    /**
     * Collects every reply the listener posts, in order, instead of sending it to a page.
     */
    static class Reply extends JavaScriptReplyProxy {
        final List<String> got = new ArrayList<>();
        public void postMessage(String m) { got.add(m); }
    }

    // MainActivity keeps its listener out of reach (WEB_MESSAGE_LISTENER is unsupported here): one built as it does.
    private PasskeyWebListener passkeys() {
        bridge("main");
        // Built on the activity just launched and a main-thread coroutine scope, so replies arrive
        // on the looper that page() drains.
        return new PasskeyWebListener(a, CoroutineScopeKt.CoroutineScope(CoroutineScopeKt.MainScope().getCoroutineContext()), new CredentialManagerHandler(a));
    }

    private Reply post(PasskeyWebListener l, String request) {
        Reply r = new Reply();
        // Wraps the request JSON in a create message and reports it as coming from the main frame
        // of the site's https origin.
        l.onPostMessage(a.getWebViewInstance(), new WebMessageCompat("{\"type\":\"create\",\"request\":" + request + "}"),
                Uri.parse("https://olb.creditunion.example"), true, r);
        return r;
    }

    /**
     * A minimal creation request with a challenge, a relying party whose id matches the origin's
     * host, and a user entry.
     */
    private static final String CREATE = "{\"challenge\":\"YWJj\",\"rp\":{\"id\":\"olb.creditunion.example\",\"name\":\"CU\"},"
            + "\"user\":{\"id\":\"dTE\",\"name\":\"u1\",\"displayName\":\"U\"}}";
    /**
     * Prefix of every error reply to a create message. Tests append the quoted message text and
     * the closing brace where the text is fixed.
     */
    private static final String ERROR = "{\"type\":\"create\",\"status\":\"error\",\"data\":";

    @Test
    public void passkeyCreateIsAnsweredWithError() {
        // With the credential service marked unavailable, the well-formed request also fails and
        // its error names UNSUPPORTED; the empty request fails either way.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        PasskeyWebListener l = passkeys();
        Reply bad = post(l, "{}"), ok = post(l, CREATE);
        page();
        assertTrue(bad.got.get(0).startsWith(ERROR));
        assertTrue(ok.got.get(0).startsWith(ERROR));
        assertTrue(ok.got.get(0).contains("UNSUPPORTED"));
    }

    @Test
    public void secondPasskeyRequestWhilePendingIsRefused() {
        PasskeyWebListener l = passkeys(); // Robolectric's credential service never answers
        // Both posts reach the same listener before the looper runs, so the second one arrives
        // while the first is still outstanding.
        Reply first = post(l, CREATE), second = post(l, CREATE);
        page();
        // Nothing completes the first request, so it gets no reply at all and only the refusal is
        // sent.
        assertEquals(List.of(), first.got);
        assertEquals(List.of(ERROR + "\"A passkey request is already pending\"}"), second.got);
    }

    @Test
    public void deviceSetupFollowsLockAndBiometrics() {
        // Registration is read from this preference, separately from the lock and biometric state
        // that is toggled below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("BiometricRegistered", true).commit();
        KeyguardManager km = app.getSystemService(KeyguardManager.class);
        ShadowBiometricManager bm = Shadow.extract(app.getSystemService(BiometricManager.class));
        shadowOf(km).setIsDeviceSecure(true);
        bm.setCanAuthenticate(true);
        // fpAuth and bioAuth come from the same launch; calling bridge() again would start a
        // second activity.
        BiometricAuth fp = (BiometricAuth) bridge("fpAuth");
        assertTrue(fp.isDeviceSetup());
        assertTrue(((BiometricAuth) web.getJavascriptInterface("bioAuth")).isRegistered());
        // isDeviceSetup is checked again on every call. It needs both usable biometrics and a
        // secured device, so clearing either one makes it false.
        bm.setCanAuthenticate(false);
        assertFalse(fp.isDeviceSetup());
        bm.setCanAuthenticate(true);
        shadowOf(km).setIsDeviceSecure(false);
        assertFalse(fp.isDeviceSetup());
    }
}
