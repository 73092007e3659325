/*
 * Covers push-based sign-in approval from end to end. This includes the notification permission
 * prompt and its limit, asking for the permission from a recreated activity, the RSA key whose
 * public half the page enrolls, turning push messages into notifications, and the approval
 * screen's accept and decline calls to the gateway. Tests that answer a request first enroll the
 * key with the gateway over HTTP. They then open PushAuthActivity with extras from data(), press a
 * button and wait with idleUntil for the activity to finish or show the gateway's reply. The
 * failure cases point the base URL at a closed port or at a server that answers with an error and
 * no data.
 */
package com.jalretia;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.hsfcu.banking.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class PushAuthTest extends AppTestBase {

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static MainActivity main(MainActivity m) {
        return (MainActivity) shadowOf(m.getWebViewInstance()).getJavascriptInterface("main");
    }

    /**
     * Map.of holds at most ten pairs, and this call uses exactly ten with the varying pair. It
     * throws on a duplicate key, so key must not repeat one of the fixed names.
     */
    private static Map<String, String> data(String nonce, String key, String value) {
        return new HashMap<>(Map.of("eventType", "LOGIN", "nonce", nonce, "title", "Sign in?",
                "body", "Approve this sign-in", "timestamp", "Today 10:00", "userId", "u1",
                "sessionId", "s1", "transactionId", "T42", "unlockContent", "Call 555-0100", key, value));
    }

    private PushAuthActivity open(String nonce, String key, String value) {
        Intent intent = new Intent(app, PushAuthActivity.class);
        // Each pair becomes a string extra, the same shape the notification's intent carries.
        data(nonce, key, value).forEach(intent::putExtra);
        return Robolectric.buildActivity(PushAuthActivity.class, intent).setup().get();
    }

    // What the bank's page does with the key after pushAuthEnroll.
    private void enroll() throws Exception {
        // Creates the key pair under the alias PushAuthRSAKey and posts the returned public key
        // with the device id, so PushAuthActivity later has a registered key to sign with.
        String body = new JSONObject().put("deviceId", MainActivity.getDeviceId(app))
                .put("publicKey", new CryptoHelper().generateKeyPair("PushAuthRSAKey", false)).toString();
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create(gateway.url() + "/gateway/web/public/risk/push-auth/enroll"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
    }

    @Test
    public void notificationPromptAgreeSkipAndLimit() {
        // When a rationale is due, the prompt shows the app's disclosure dialog before any system
        // request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true);
        MainActivity m = launch();
        main(m).promptForPermission(POST_NOTIFICATIONS);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.prominent_disclosure_title_post_notification),
                text(d, androidx.appcompat.R.id.alertTitle));
        assertEquals(app.getString(R.string.prominent_disclosure_post_notification), text(d, android.R.id.message));
        // Agreeing starts the system request on code 107 and records that the permission was asked
        // for.
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(107, shadowOf(m).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, shadowOf(m).getLastRequestedPermission().requestedPermissions);
        assertTrue(BankingApplication.isNotificationPermissionRequested());

        // Each decline raises the prompt count for the permission by one, from 1 up to 3.
        for (int i = 1; i <= 3; i++) {
            main(m).promptForPermission(POST_NOTIFICATIONS);
            d = (AlertDialog) ShadowDialog.getLatestDialog();
            d.getButton(BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals(i, BankingApplication.getPermissionPromptCount(POST_NOTIFICATIONS));
        }
        // After three declines no new dialog appears: the latest dialog is still the one dismissed
        // last.
        main(m).promptForPermission(POST_NOTIFICATIONS);
        idle();
        assertSame(d, ShadowDialog.getLatestDialog());
        assertFalse(d.isShowing());
    }

    @Test
    public void recreatedActivityAsksAndEnrolls() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity old = c.get();
        // A configuration change: Android makes a new MainActivity in the same process.
        MainActivity m = c.recreate().get();
        assertNotSame(old, m);
        // Called on the recreated activity, the request has to come from that instance; the old
        // one records no request.
        main(m).pushAuthGetPublicKey();
        idle();
        assertNull(shadowOf(old).getLastRequestedPermission());
        assertEquals(107, shadowOf(m).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{POST_NOTIFICATIONS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        // Delivers the answer the way the framework routes requestPermissions results, so the
        // activity's own result handling runs instead of a direct call to
        // onRequestPermissionsResult.
        shadowOf(m).internalCallDispatchActivityResult("@android:requestPermissions:", 107, Activity.RESULT_OK, answer);
        idle();
        // Once the permission is granted, the pending key request completes by sending the PEM to
        // the page.
        assertTrue(shadowOf(m.getWebViewInstance()).getLastEvaluatedJavascript().startsWith("pushAuthEnroll('-----BEGIN PUBLIC KEY-----"));
    }

    @Test
    public void publicKeyIsSentToThePageAndKept() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        MainActivity m = launch();
        String pem = main(m).pushAuthGetPublicKey();
        idle();
        // Newlines in the PEM are escaped as \n, so the key fits inside one single-quoted
        // JavaScript string.
        assertEquals("pushAuthEnroll('" + pem.replace("\n", "\\n") + "');",
                shadowOf(m.getWebViewInstance()).getLastEvaluatedJavascript());
        assertTrue(pem.startsWith("-----BEGIN PUBLIC KEY-----\n") && pem.endsWith("\n-----END PUBLIC KEY-----"));
        // Removing the armour lines and newlines leaves base64 of an X.509 public key encoding,
        // which KeyFactory parses.
        String base64 = pem.replaceAll("-----[A-Z ]+-----|\n", "");
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        assertEquals(2048, key.getModulus().bitLength());
        // A second call returns the same PEM, so the key is kept and not generated again.
        assertEquals(pem, main(m).pushAuthGetPublicKey());
    }

    @Test
    public void pushMessagesNotifyAndTokenReachesThePage() {
        A3FirebaseMessagingService s = Robolectric.setupService(A3FirebaseMessagingService.class);
        Map<String, String> d = data("n1", "deviceName", "Pixel 8");
        // The first message carries the login fields; the second carries only a title, a body and
        // an actionPage.
        s.onMessageReceived(new RemoteMessage.Builder("x").setData(d).build());
        s.onMessageReceived(new RemoteMessage.Builder("x")
                .setData(Map.of("title", "Hi", "body", "News", "actionPage", "/offers")).build());
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        assertEquals(2, nm.size());
        // The login message's notification is read as id 1 and the plain one as id 2.
        Notification n = nm.getNotification(1);
        assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertEquals("Sign in?", n.extras.getString(Notification.EXTRA_TITLE));
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PushAuthActivity.class.getName(), i.getComponent().getClassName());
        // Every push field reaches the approval screen as a string extra with the same name.
        d.forEach((k, v) -> assertEquals(v, i.getStringExtra(k)));
        Intent other = shadowOf(nm.getNotification(2).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("/offers", other.getStringExtra("actionPage"));
        assertEquals("News", nm.getNotification(2).extras.getString(Notification.EXTRA_TEXT));

        // The token is kept when it arrives and handed to a page only later, when
        // registerVendorPushId writes it into session storage.
        s.onNewToken("tok-7");
        MainActivity m = launch();
        ShadowWebView web = shadowOf(m.getWebViewInstance());
        m.registerVendorPushId();
        idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("sessionStorage.setItem('vendorPushId', 'tok-7');"));
    }

    @Test
    public void authorizeIsSignedAndAccepted() throws Exception {
        enroll();
        PushAuthActivity a = open("n2", "location", "Austin, TX");
        // Accepting signs the answer with the enrolled key and posts it; the gateway's acceptance
        // makes the activity finish.
        a.onAccept(null);
        idleUntil(a::isFinishing);
    }

    @Test
    public void declineAndReplayShowTheGatewaysAnswer() throws Exception {
        enroll();
        PushAuthActivity a = open("n3", "location", "Austin, TX");
        a.onDecline(null);
        // The gateway answers the decline. Its title and body are shown, both buttons are hidden,
        // and the screen stays open.
        idleUntil(() -> text(a, R.id.push_auth_title).equals("Transaction Declined"));
        assertTrue(text(a, R.id.push_auth_body).startsWith("Transaction T42 was declined."));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.push_auth_authorize).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.push_auth_decline).getVisibility());
        assertFalse(a.isFinishing());

        // The same nonce again: the gateway reports the request as already answered, and that text
        // is shown without finishing.
        PushAuthActivity b = open("n3", "location", "Austin, TX");
        b.onAccept(null);
        idleUntil(() -> text(b, R.id.push_auth_title).equals("Request Already Answered"));
        assertTrue(text(b, R.id.push_auth_body).startsWith("This request has already been answered."));
        assertFalse(b.isFinishing());
    }

    /**
     * Shared failure check: the error appears as a custom-view toast, and the activity finishes
     * only after two more seconds.
     */
    private void answerFailsWithToastThenFinishes(String nonce) throws Exception {
        ShadowToast.reset();
        PushAuthActivity a = open(nonce, "location", "Austin, TX");
        a.onAccept(null);
        // The toast uses a custom layout, so its text is read from that view's R.id.text.
        idleUntil(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null);
        TextView t = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("A network error occurred", t.getText().toString());
        assertFalse(a.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(a.isFinishing());
    }

    @Test
    public void failedAnswersShowToastThenFinish() throws Exception {
        // No key enrolled yet: signing fails.
        answerFailsWithToastThenFinishes("n4");
        enroll();
        // Binding port 0 and closing the socket leaves a port nothing listens on, so the request
        // fails to connect.
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        setBaseUrl("http://127.0.0.1:" + port);
        answerFailsWithToastThenFinishes("n8");

        // A server that answers 401 with a result code but no data field; this failure takes the
        // same toast-then-finish path.
        HttpServer gatewayWithoutData = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gatewayWithoutData.createContext("/", x -> {
            byte[] noData = "{\"resultCode\":\"INVALID_SIGNATURE\"}".getBytes();
            x.sendResponseHeaders(401, noData.length);
            x.getResponseBody().write(noData);
            x.close();
        });
        gatewayWithoutData.start();
        setBaseUrl("http://127.0.0.1:" + gatewayWithoutData.getAddress().getPort());
        try {
            answerFailsWithToastThenFinishes("n9");
        } finally {
            gatewayWithoutData.stop(0);
        }
    }

    @Test
    public void locationVariantsLayOut() {
        // A deviceName push shows the device name and its explanation, with no accuracy link.
        PushAuthActivity a = open("n5", "deviceName", "Pixel 8");
        assertEquals("Pixel 8", text(a, R.id.push_auth_location));
        assertNull(a.findViewById(R.id.location_accuracy_link));
        assertEquals(app.getString(R.string.device_name_message), text(a, R.id.location_accuracy_description));

        // A location given as an IP address shows neither the link nor the description.
        a = open("n6", "location", "From IP Address 10.0.0.1");
        assertEquals("From IP Address 10.0.0.1", text(a, R.id.push_auth_location));
        assertNull(a.findViewById(R.id.location_accuracy_link));
        assertNull(a.findViewById(R.id.location_accuracy_description));

        // A place-name location gets the accuracy link, which opens an explanation dialog closed
        // by its positive button.
        a = open("n7", "location", "Austin, TX");
        a.findViewById(R.id.location_accuracy_link).performClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.location_accuracy_title), text(d, androidx.appcompat.R.id.alertTitle));
        assertEquals(app.getString(R.string.location_accuracy_text), text(d, android.R.id.message));
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
    }
}
