/*
 * Tests MainActivity as the host of the bank site. Covered are loading at startup, the base-URL
 * prompt, the settings screen, the error page, the back button, which incoming intents may change
 * the page, file saving and downloads through the file provider, the file chooser, media
 * permission requests from the page, and widget refreshes after page events. Each test calls
 * start() to launch the activity and keep its WebView, shadow and site URL in fields. It then
 * calls the WebView client callbacks or bridges by hand and reads the last loaded URL or evaluated
 * script. Looper idling is explicit, so anything the activity posts shows up only after idle() or
 * idle3s().
 */
package com.jalretia;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.*;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;

import apptentive.com.android.feedback.Apptentive;

import com.hsfcu.banking.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

public class MainActivityTest extends AppTestBase {
    /**
     * Prefix of the content URIs the app's file provider hands out. The path after it starts with
     * the provider root, such as cache/ or downloads/.
     */
    private static final String FP = "content://com.hsfcu.banking.GenericFileProvider/";
    private MainActivity a;
    private WebViewA3 w;
    private ShadowWebView sw;
    /**
     * Set to the gateway URL by start(). The empty-URL test sets it itself, before clearing the
     * preference.
     */
    private String b;

    @Test
    public void startLoadsTheSiteAndPostsTheAppVersion() throws Exception {
        // actionPage is appended to the base URL on the first launch, the same way onNewIntent
        // treats it later.
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).putExtra("actionPage", "/accounts"));
        WebViewA3 webView = activity.getWebViewInstance();
        ShadowWebView engine = shadowOf(webView);
        assertEquals(gateway.url() + "/accounts", engine.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());

        // onPageFinished hides the progress bar and shows the WebView; until it runs the bar stays
        // visible.
        engine.getWebViewClient().onPageFinished(webView, engine.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        // The version reaches the gateway through a background request, so the test waits for it
        // instead of idling once.
        idleUntil(() -> gateway.appVersion("examplefi") != null);
        assertTrue(gateway.appVersion("examplefi").contains("\"version\":\"2024120501\""));
    }

    @Test
    public void emptyBaseUrlAsksForItAndOkSavesAndLoads() {
        b = gateway.url();
        // With an empty base URL nothing is loaded, and the URL dialog is shown instead.
        setBaseUrl("");
        start();
        assertNull(url());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.url)).setText(b);
        // The positive button saves the typed URL as the base URL, loads it and dismisses the
        // dialog.
        click(d);
        assertEquals(b, BankingApplication.getBaseUrl());
        assertEquals(b, url());
        assertFalse(d.isShowing());
    }

    @Test
    public void errorPageOpensSettingsAndResult100Reloads() throws Exception {
        start();
        assertNull(ShadowDialog.getLatestDialog());
        WebResourceError e = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        };
        // An error for a subresource, where isForMainFrame is false, leaves the site URL loaded.
        sw.getWebViewClient().onReceivedError(w, req(false), e);
        assertEquals(b, url());
        // Only an error for the main frame loads the bundled error page.
        sw.getWebViewClient().onReceivedError(w, req(true), e);
        assertEquals("file:///android_asset/error.html", url());
        // The bundled page calls back through the webView bridge, which is the path the next step
        // takes.
        assertTrue(new String(app.getAssets().open("error.html").readAllBytes()).contains("webView.openSettings()"));

        ((WebViewA3) sw.getJavascriptInterface("webView")).openSettings();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // 100 is the settings request code; a RESULT_OK for it reloads from the newly saved
        // pref_url.
        assertEquals(100, r.requestCode);
        SetPreferencesActivity s = Robolectric.buildActivity(SetPreferencesActivity.class, r.intent).setup().get();
        PreferencesFragment f = (PreferencesFragment) s.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) f.findPreference("pref_url")).setText("http://127.0.0.1:9");
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        // The reload reads pref_url again, so the value entered in the preference fragment becomes
        // the loaded URL.
        assertEquals("http://127.0.0.1:9", url());
    }

    @Test
    public void backButtonRules() {
        start();
        // Back on a signed-in page asks for confirmation; accepting it loads the logged-out page
        // with logout=1.
        w.loadUrl(b + "/accounts");
        a.onBackPressed();
        click((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(b + "/logged-out?logout=1", url());
        // Clears the finishing flag so the back presses that follow are judged from a clean state.
        shadowOf(a).resetIsFinishing();
        a.onBackPressed();
        assertEquals(b, url());

        // On an off-site page, back uses the WebView history when there is any and otherwise
        // returns to the site root.
        w.loadUrl("https://elsewhere.example/");
        sw.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        w.loadUrl("https://elsewhere.example/");
        sw.setCanGoBack(false);
        a.onBackPressed();
        assertEquals(b, url());

        // On the login-help page, back is handed to the page's own router through ngAppBack and
        // the activity stays; on the login page, back finishes the activity.
        w.loadUrl(b + "/login-help");
        a.onBackPressed();
        idle();
        assertEquals("ngAppBack()", sw.getLastEvaluatedJavascript());
        assertFalse(a.isFinishing());
        w.loadUrl(b + "/login");
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void viewIntentsLoadOnlyTheSiteAndActionPageOpens() {
        start();
        // A VIEW link loads only when its origin matches the configured site. A foreign host and
        // the same host on another port are both ignored, so the root stays loaded.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/accounts")));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/accounts")));
        assertEquals(b, url());
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(b + "/pay")));
        assertEquals(b + "/pay", url());
        a.onNewIntent(new Intent().putExtra("actionPage", "/cards"));
        assertEquals(b + "/cards", url());
        // An actionPage that would change the host once joined to the base URL is refused, and the
        // previous page stays.
        a.onNewIntent(new Intent().putExtra("actionPage", "@evil.example/cards"));
        assertEquals(b + "/cards", url());
    }

    @Test
    public void saveAndOpenFileOpensItThroughTheFileProvider() throws Exception {
        start();
        // The base64 payload of the data: URL is decoded, written under the cache's DownloadCache
        // folder, and opened with a read grant.
        main().saveAndOpenFile("data:application/pdf;base64,JVBERi0xLjQ=", "application/pdf", "may.pdf");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The VIEW intent carries the read-grant flag and no other flags.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, i.getFlags());
        assertTrue(i.getDataString().startsWith(FP + "cache/DownloadCache/may"));
        assertEquals("%PDF-1.4", new String(app.getContentResolver().openInputStream(i.getData()).readAllBytes()));
    }

    @Test
    @Config(shadows = DM.class)
    public void completedDownloadOpensTheFile() {
        // On a device Download/ lies in external storage; make Robolectric's two roots agree.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        start();
        // The download listener hands the request to DownloadManager; the app only acts later, on
        // the completion broadcast.
        sw.getDownloadListener().onDownloadStart(b + "/statement", "UA", "attachment; filename=\"may.pdf\"", "application/pdf", 8);
        DownloadManager.Request r = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(b + "/statement", shadowOf(r).getUri().toString());
        shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A completion for id 7, which this test never enqueued, opens nothing; the request was
        // read back as id 0, which the next broadcast names.
        complete(7);
        assertNull(shadowOf(a).getNextStartedActivity());
        complete(0);
        assertEquals(FP + "downloads/may.pdf", shadowOf(a).getNextStartedActivity().getDataString());
        // Opening the finished download also tells the page to clear its spinner.
        assertEquals("clearSpinner()", sw.getLastEvaluatedJavascript());
    }

    @Test
    public void fileChooserResultReachesThePage() {
        start();
        Uri[][] got = new Uri[1][];
        Uri pick = Uri.parse("content://media/external/images/1");
        Intent r = choose(got).intent;
        // Next to the picker built from the page's params, the chooser offers a camera capture as
        // an extra initial intent.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) r.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        shadowOf(a).receiveResult(r, Activity.RESULT_OK, new Intent().setData(pick));
        // A picked item arrives as the result's data and reaches the page callback as a
        // one-element array.
        assertArrayEquals(new Uri[]{pick}, got[0]);
        // A photo from the camera option comes back without data.
        shadowOf(a).receiveResult(choose(got).intent, Activity.RESULT_OK, null);
        // A result without data gives the callback the photo path the WebView set up for the
        // camera option.
        assertEquals(w.cameraPhotoPath, got[0][0].toString());
        // Filled with an empty array first, so the null check proves that a cancel delivers null
        // rather than that the callback never ran.
        got[0] = new Uri[0];
        shadowOf(a).receiveResult(choose(got).intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void pageCameraRequestAsks104AndIsGranted() {
        start();
        List<List<String>> grants = new ArrayList<>();
        // Video capture maps to the CAMERA permission. Since that is not yet held, the request
        // waits on code 104 and grants nothing.
        PermissionRequest p = media(grants, RESOURCE_VIDEO_CAPTURE);
        sw.getWebChromeClient().onPermissionRequest(p);
        ShadowActivity.PermissionsRequest q = shadowOf(a).getLastRequestedPermission();
        assertEquals(104, q.requestCode);
        assertArrayEquals(new String[]{CAMERA}, q.requestedPermissions);
        assertTrue(grants.isEmpty());
        shadowOf(app).grantPermissions(CAMERA);
        // The pending page request gets its grant only after the permission result, and only for
        // the resource it asked for.
        a.onRequestPermissionsResult(104, q.requestedPermissions, new int[]{0});
        assertEquals(List.of(List.of(RESOURCE_VIDEO_CAPTURE)), grants);

        // A video call's request with both permissions held takes one grant naming both.
        grants.clear();
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        sw.getWebChromeClient().onPermissionRequest(media(grants, RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE));
        // This time there is no request: both permissions are already held, so the grant happens
        // at once.
        assertEquals(List.of(List.of(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)), grants);
    }

    /**
     * Records each grant as a list. deny records nothing, so a denial shows up as no new grant.
     */
    private PermissionRequest media(List<List<String>> grants, String... resources) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(b); }
            public String[] getResources() { return resources; }
            public void grant(String[] r) { grants.add(Arrays.asList(r)); }
            public void deny() { }
        };
    }

    @Test
    public void transferFundsRefreshesAPlacedWidget() {
        start();
        // Cleared so the counts below include only events from this test.
        Apptentive.getEngagedEvents().clear();
        main().handleSpaEvent("TRANSFER_FUNDS");
        // Handling is delayed: the event and any refresh appear only after the looper advances
        // three seconds.
        idle3s();
        assertEquals(List.of("TRANSFER_FUNDS"), Apptentive.getEngagedEvents());
        // Before a widget exists no refresh is sent, though the event is still recorded.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(QuickBalanceWidget.class, R.layout.quick_balance_auth);
        // An unknown event name produces neither a recorded event nor a refresh, which is why the
        // count below is 2.
        main().handleSpaEvent("NOPE");
        idle3s();
        assertTrue(refreshes().isEmpty());
        main().handleSpaEvent("TRANSFER_FUNDS");
        assertTrue(refreshes().isEmpty());
        idle3s();
        assertEquals(2, Apptentive.getEngagedEvents().size());
        assertEquals(1, refreshes().size());
        // The refresh carries refreshNoCache set to true.
        assertTrue(refreshes().get(0).getBooleanExtra("refreshNoCache", false));
    }

    /** Robolectric's download cursor lacks COLUMN_MEDIA_TYPE, which the receiver only logs. */
    @Implements(DownloadManager.class)
    public static class DM extends ShadowDownloadManager {
        /**
         * Returns index 99 for the media type column instead of throwing; every other column goes
         * to the normal lookup.
         */
        @Implementation
        protected Cursor query(DownloadManager.Query q) {
            return new CursorWrapper(super.query(q)) {
                public int getColumnIndexOrThrow(String c) {
                    return c.equals(DownloadManager.COLUMN_MEDIA_TYPE) ? 99 : super.getColumnIndexOrThrow(c);
                }
            };
        }
    }

    private void start() {
        a = launch();
        w = a.getWebViewInstance();
        sw = shadowOf(w);
        b = gateway.url();
    }

    private String url() { return sw.getLastLoadedUrl(); }

    private MainActivity main() { return (MainActivity) sw.getJavascriptInterface("main"); }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void idle3s() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); }

    /**
     * Idles after the click so the dialog's handler and any load it posts have run before the test
     * asserts.
     */
    private void click(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void complete(long id) {
        // Sent as an app broadcast with the given id, so the activity's completion receiver sees
        // it.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    private List<Intent> refreshes() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (app.getPackageName() + ".APPWIDGET_UPDATE").equals(i.getAction())).collect(toList());
    }

    private WebResourceRequest req(boolean main) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{WebResourceRequest.class},
                (p, m, x) -> m.getName().equals("getUrl") ? Uri.parse(b) : main);
    }

    private ShadowActivity.IntentForResult choose(Uri[][] got) {
        // The lambda stores whatever the chooser delivers in got[0], including null.
        sw.getWebChromeClient().onShowFileChooser(w, v -> got[0] = v, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        return shadowOf(a).getNextStartedActivityForResult();
    }
}
