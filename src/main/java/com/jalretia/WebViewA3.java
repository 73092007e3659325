/*
 * initialize must be called once after inflation. It stores the activity, enables JavaScript and
 * DOM storage, installs the page client, chrome client and download listener, then loads the base
 * URL plus the requested page. The clients call into MainActivity, and MainActivity calls back
 * through the public fields and getters after permission and activity results. Three things are
 * parked across those round trips: the file chooser callback, the media PermissionRequest, and a
 * download waiting for storage access.
 */
package com.jalretia;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The web view of MainActivity: page loading, file uploads, media permissions and downloads.
 * It is also the page's `webView` bridge.
 */
public class WebViewA3 extends WebView {
    private final String logTag = "WebViewA3";

    // Read by MainActivity's file chooser result.
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Set by createCameraIntent for the current chooser; both are null when no photo file could be
     * made, and the path carries a file: prefix.
     */
    public String cameraPhotoPath;
    public Uri cameraPhotoUri;
    public ValueCallback uploadMessage;

    private MainActivity activity;
    private boolean isDeviceSetup;
    /**
     * Kept so MainActivity can grant the page's request once the system permission dialog answers
     * (codes 104 and 105).
     */
    private PermissionRequest videoPermissionRequest;
    private PermissionRequest audioPermissionRequest;

    // A download waiting for the storage permission (request 102).
    private DownloadManager.Request pendingDownload;
    private String pendingFileName;

    /**
     * Only the inflation constructor exists; nothing is set up until initialize runs.
     */
    public WebViewA3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(MainActivity activity, boolean isDeviceSetup, PasskeyWebListener passkeyWebListener, String pageToOpen) {
        this.activity = activity;
        this.isDeviceSetup = isDeviceSetup;

        WebSettings settings = getSettings();
        // The @JavascriptInterface methods below work only with JavaScript enabled.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The passkey listener is told first, so a request from the previous page can't be
                // answered into the new one.
                passkeyWebListener.onPageStarted();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.debug(logTag, "onPageFinished(" + url + ")");

                // Runs after every finished load, reloads and the error page included, so all
                // these calls repeat each time.
                setVisibility(View.VISIBLE);
                activity.hideSpinner();
                activity.setRefreshing(false);
                activity.registerVendorPushId();
                activity.scheduleTmxOrgIdFetch();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failed subresources such as images are ignored; only a failed main document
                // swaps in the bundled error page.
                if (request.isForMainFrame()) {
                    Log.e(logTag, "onReceivedError(" + request.getUrl() + "): " + error.getDescription());
                    view.loadUrl("file:///android_asset/error.html");
                }
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                // Only one chooser at a time: an earlier one is answered with nothing.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                // Kept in the public field so MainActivity's result handler can deliver the chosen
                // URIs.
                filePathCallback = callback;

                // The page's accept types shape the chooser. The camera is only an extra first
                // choice, so the chooser still opens when no photo file can be made.
                Intent chooserIntent = Intent.createChooser(fileChooserParams.createIntent(), null);
                Intent cameraIntent = createCameraIntent();
                if (cameraIntent != null) {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                }
                activity.fileChooserLauncher.launch(chooserIntent);
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // A request takes one answer: when every media permission it names is held, one
                // grant names all its media resources.
                List<String> media = new ArrayList<>(Arrays.asList(request.getResources()));
                // Keeps only the two media kinds, so nothing else in the request is ever granted.
                media.retainAll(Arrays.asList(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
                // For example, video plus audio with both CAMERA and RECORD_AUDIO held is granted
                // in one call here; with only CAMERA held, it falls through.
                if (!media.isEmpty()
                        && (!media.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) || holds(Manifest.permission.CAMERA))
                        && (!media.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) || holds(Manifest.permission.RECORD_AUDIO))) {
                    request.grant(media.toArray(new String[0]));
                    return;
                }
                boolean handled = false;
                // With a permission missing, each media resource is handled alone: the request is
                // kept in the matching field, and askOrGrant either asks the system (104 camera,
                // 105 microphone) or grants that resource by itself.
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                        videoPermissionRequest = request;
                        askOrGrant(request, resource, Manifest.permission.CAMERA, 104);
                        handled = true;
                    } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        audioPermissionRequest = request;
                        askOrGrant(request, resource, Manifest.permission.RECORD_AUDIO, 105);
                        handled = true;
                    }
                }
                // Reached only when the request names neither camera nor microphone.
                if (!handled) {
                    // The default: deny
                    super.onPermissionRequest(request);
                }
            }
        });

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                try {
                    // The name comes from Content-Disposition, else the URL's last segment, else a
                    // generic name with an extension from the MIME type.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    Log.info(logTag, "onDownloadStart() url: " + url + ", fileName: " + fileName);

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);
                    // The download manager fetches the file itself, outside the web view, so the
                    // page's cookies and user agent are copied onto its request.
                    request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setTitle(fileName);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    // Before Android 10 the public Download directory needs the storage permission.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                            && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // One download can wait at a time; a second one arriving before the answer
                        // replaces it.
                        pendingDownload = request;
                        pendingFileName = fileName;
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        return;
                    }
                    enqueueDownload(activity, request, fileName);
                } catch (Exception x) {
                    Log.exception(logTag, x.getMessage(), x);
                }
            }
        });

        String baseUrl = BankingApplication.getBaseUrl();
        // An empty base URL skips both the version log and the load.
        if (!baseUrl.isEmpty()) {
            activity.logAppVersion();
            // pageToOpen is appended as is, with no separator added; an empty one loads the base
            // URL itself.
            loadUrl(baseUrl + pageToOpen);
        }
    }

    /**
     * Read by MainActivity after code 104. It is never cleared in this class, so it holds the
     * latest video request.
     */
    public PermissionRequest getVideoPermissionRequest() {
        return videoPermissionRequest;
    }

    public PermissionRequest getAudioPermissionRequest() {
        return audioPermissionRequest;
    }

    /**
     * Called after the storage permission request (102): starts the waiting download if the
     * permission was granted.
     */
    public void handleStoragePermissionResult(Context context) {
        try {
            // Nothing waiting, e.g. when the download started with the permission already held, or
            // on Android 10 and up.
            if (pendingDownload == null) {
                return;
            }
            // Rechecks the permission instead of reading result arrays, so the current state
            // decides.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                enqueueDownload(context, pendingDownload, pendingFileName);
            } else {
                Log.info(logTag, "Storage permission denied, download dropped: " + pendingFileName);
            }
            // Cleared after either outcome, so the parked download is tried at most once.
            pendingDownload = null;
            pendingFileName = null;
        } catch (Exception x) {
            Log.exception(logTag, x.getMessage(), x);
        }
    }

    // region methods available from within the Web application via the webView object ***********

    @JavascriptInterface
    public boolean isDeviceSetup() {
        return isDeviceSetup;
    }

    @JavascriptInterface
    public void openSettings() {
        Log.verbose(logTag, "openSettings()");
        // MainActivity's onActivityResult reloads the base URL on 100.
        Intent intent = new Intent(activity, SetPreferencesActivity.class);
        activity.startActivityForResult(intent, 100);
    }

    // endregion

    private boolean holds(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void askOrGrant(PermissionRequest request, String resource, String permission, int requestCode) {
        if (!holds(permission)) {
            // MainActivity's onRequestPermissionsResult grants the kept request.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        } else {
            // Already held: only this one resource is granted, not the whole request.
            request.grant(new String[]{resource});
        }
    }

    /**
     * An intent to take a photo into a cache file, remembered in cameraPhotoPath/cameraPhotoUri;
     * null when the file can't be made.
     */
    private Intent createCameraIntent() {
        // Both are reset first, so a failed attempt never leaves an earlier chooser's photo in
        // place.
        cameraPhotoPath = null;
        cameraPhotoUri = null;
        try {
            // createTempFile adds a unique part between prefix and suffix in the app cache, so
            // separate chooser calls never share a photo file.
            File photoFile = File.createTempFile("photo_", ".jpg", activity.getCacheDir());
            // The authority must match the FileProvider declared in the manifest, or getUriForFile
            // throws and no camera choice is offered.
            Uri photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".GenericFileProvider", photoFile);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Set only after the intent is fully built, so both stay null if anything above
            // throws.
            cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
            cameraPhotoUri = photoUri;
            return intent;
        } catch (Exception x) {
            Log.exception(logTag, x.getMessage(), x);
            return null;
        }
    }

    private void enqueueDownload(Context context, DownloadManager.Request request, String fileName) {
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id from enqueue identifies this download to the download manager; it is handed to
        // MainActivity together with true.
        long downloadId = downloadManager.enqueue(request);
        Log.info(logTag, "Download enqueued: " + downloadId);
        activity.putDownloadId(downloadId, true);
    }
}
