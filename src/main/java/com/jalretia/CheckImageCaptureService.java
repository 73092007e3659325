/*
 * A capture runs in two calls joined by request codes and a cache file. The page calls
 * checkImageCapture. That either asks for CAMERA (100/101) or starts the camera app (1200/1201),
 * which writes into photoFile(side). The activity result then comes to handleActivityResult, which
 * maps the code back to the side. It reads the same file, encodes it and calls the page's
 * checkImageCaptured on the view's thread.
 */
package com.jalretia;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

/**
 * The page's `rdc` bridge: photographs the front or back of a check with the camera app and hands
 * the photo to the page as checkImageCaptured('<side>', '<base64 JPEG>').
 */
public class CheckImageCaptureService {
    private final String logTag = "CheckImageCaptureService";

    private final Activity activity;
    private final WebViewA3 webView;

    public CheckImageCaptureService(Activity activity, WebViewA3 webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * side is "front" or "back". Without CAMERA it only asks for it (100 front, 101 back) and
     * MainActivity calls again once it is granted.
     */
    @JavascriptInterface
    public void checkImageCapture(String side) {
        Log.debug(logTag, "checkImageCapture(" + side + ")");
        // Anything other than "front", including null, is treated as the back.
        boolean front = "front".equals(side);

        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The request code carries the side, so the permission result can tell which side
                // to retry.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, front ? 100 : 101);
                return;
            }

            // The camera app writes the photo to our cache file through the FileProvider.
            File photo = photoFile(front ? "front" : "back");
            // The authority, package name plus ".GenericFileProvider", has to match the provider's
            // declared authority, or getUriForFile throws IllegalArgumentException.
            Uri photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".GenericFileProvider", photo);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Gives the camera app write access to this one URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Each side has a fixed file, so a new capture overwrites the previous photo of that
            // side.
            activity.startActivityForResult(intent, front ? 1200 : 1201);
        } catch (Exception x) {
            Log.exception(logTag, x.getMessage(), x);
        }
    }

    /**
     * Results 1200 (front) and 1201 (back) are the camera's; any other request code is only logged.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.debug(logTag, "handleActivityResult() requestCode: " + requestCode + ", resultCode: " + resultCode);

        if (requestCode != 1200 && requestCode != 1201) {
            return;
        }

        String side = (requestCode == 1200) ? "front" : "back";
        try {
            // A cancelled capture gives the page an empty image.
            String image = "";
            if (resultCode == Activity.RESULT_OK) {
                // The camera app saves the photo as JPEG.
                image = Utils.encode(Files.readAllBytes(photoFile(side).toPath()));
            }

            // For example, a cancelled back capture gives checkImageCaptured('back', '');
            String script = "checkImageCaptured('" + side + "', '" + image + "');";
            // post puts evaluateJavascript on the view's UI thread.
            webView.post(() -> webView.evaluateJavascript(script, null));
        } catch (Exception x) {
            Log.exception(logTag, x.getMessage(), x);
        }
    }

    private File photoFile(String side) {
        // For example, check_front.jpg in the app's cache directory; both the capture and the
        // result use this path.
        return new File(activity.getCacheDir(), "check_" + side + ".jpg");
    }
}
