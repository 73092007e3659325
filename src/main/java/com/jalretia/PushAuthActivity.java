/*
 * Shows a full-screen push-authentication request built from intent extras and sends the user's
 * Authorize or Decline answer through PushAuthService. onCreate fills in the title, timestamp,
 * body, unlock text, and either the device name or the location, and rewires the ConstraintLayout
 * when rows are removed. An answer disables the buttons and sends a signed response. A successful
 * Authorize closes the task. A successful Decline, or a 401 carrying data, swaps to a result view;
 * other errors show a toast and close after two seconds. One Handler schedules the runnables that
 * hide and show the action bar and system bars, and controlsVisible tracks which state was last
 * asked for.
 */
package com.jalretia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.DialogFragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.hsfcu.banking.R;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Full-screen activity that lets the user authorize or decline a push
 * authentication request, and shows or hides the system UI on interaction.
 */
public class PushAuthActivity extends AppCompatActivity {
    private final String logTag = "PushAuthActivity";

    /**
     * Created with the activity, on the main thread, so every runnable posted here runs on the UI
     * thread and may touch views.
     */
    private final android.os.Handler handler = new android.os.Handler();

    /**
     * Removing before posting keeps at most one hide pending, so each call restarts the countdown.
     * Calls at t=0 and t=2000 with 3000 hide at t=5000.
     */
    private void postAutoHide(int millis) {
        handler.removeCallbacks(hideAfterTimeoutRunnable);
        handler.postDelayed(hideAfterTimeoutRunnable, millis);
    }

    /**
     * Both buttons are disabled before the request goes out, so a second tap cannot send another
     * answer. Only the authorize button is also greyed.
     */
    private void disableButtons() {

        Button button = findViewById(R.id.push_auth_authorize);
        button.setEnabled(false);
        button.setBackgroundColor(Color.GRAY);

        button = findViewById(R.id.push_auth_decline);
        button.setEnabled(false);


    }

    /**
     * Turns the request screen into a result screen. It hides the location, time, buttons and
     * unlock text, then shows the server's title and body with phone numbers made tappable.
     * INVISIBLE keeps the space of hidden views, so constraints that point at them still hold.
     * authResult.getData() must not be null here.
     */
    private void displayDeclineView(PushAuthResult authResult) {

        Log.debug(logTag, "displayDeclineView");

        ImageView image = findViewById(R.id.location_image);
        image.setVisibility(View.INVISIBLE);

        TextView textView = findViewById(R.id.push_auth_location);
        textView.setVisibility(View.INVISIBLE);

        image = findViewById(R.id.clock_image);
        image.setVisibility(View.INVISIBLE);

        textView = findViewById(R.id.push_auth_timestamp);
        textView.setVisibility(View.INVISIBLE);

        Button button = findViewById(R.id.push_auth_authorize);
        button.setVisibility(View.INVISIBLE);

        button = findViewById(R.id.push_auth_decline);
        button.setVisibility(View.INVISIBLE);

        textView = findViewById(R.id.push_auth_unlock_content);
        textView.setVisibility(View.INVISIBLE);

        textView = findViewById(R.id.push_auth_title);
        textView.setText(authResult.getData().getTitle());

        textView = findViewById(R.id.push_auth_body);
        textView.setText(authResult.getData().getBody());
        Linkify.addLinks(textView, Linkify.PHONE_NUMBERS);
    }

    /**
     * Success listener for AUTHORIZE: logs the reply and closes the screen through the finish
     * override.
     */
    private Response.Listener createFinishListener() {

        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.debug(logTag, "Response: " + response.toString());
                finish();
            }
        };

    }

    /**
     * Runs on the UI thread because the toast and its inflated layout must be built there, while
     * Volley or PushAuthService may call from elsewhere.
     */
    private void showErrorToast(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.push_auth_toast_layout,
                        findViewById(R.id.push_auth_toast_container));
                TextView text = layout.findViewById(R.id.text);
                text.setText(msg);

                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();

                // Closes the screen 2000 ms after the short toast appears, so an error always ends
                // the flow.
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                Log.debug(logTag, "got inside run()");
                                finish();
                            }
                        },
                        2000);

            }
        });
    }

    /**
     * Success listener for any non-AUTHORIZE answer: parses the reply into PushAuthResult and
     * shows it with displayDeclineView.
     */
    private Response.Listener createResultListener() {

        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.debug(logTag, "Response: " + response.toString());


                Gson gson = new Gson();
                PushAuthResult authResult = gson.fromJson(response.toString(), PushAuthResult.class);

                displayDeclineView(authResult);

            }
        };
    }

    /**
     * Only a 401 whose body holds a result with data is shown as a result. Every other failure shows
     * the generic toast and closes the screen.
     */
    private void onNetworkError(VolleyError error) {
        String msg = "A network error occurred";

        // When the error has neither a message nor a network response, nothing is logged and the
        // code drops straight to the toast.
        if (error.getMessage() != null || error.networkResponse != null) {
            Log.error(logTag, "Error: " + error.getMessage());

            if (error.networkResponse != null) {
                NetworkResponse response = error.networkResponse;
                if (response.statusCode == 401) {

                    if (response.data != null) {
                        // The raw error body is read as UTF-8 text so Gson can parse the same
                        // PushAuthResult shape that a successful decline returns.
                        String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        Gson gson = new Gson();
                        PushAuthResult authResult = gson.fromJson(json, PushAuthResult.class);

                        // Both checks are needed because displayDeclineView reads getData()
                        // without a guard. A 401 without data falls through to the toast.
                        if (authResult != null && authResult.getData() != null) {
                            displayDeclineView(authResult);
                            return;
                        }
                    }
                }

            }
        }
        showErrorToast(msg);
    }

    /**
     * Both Volley failures and PushAuthService's own exceptions, which it wraps in a VolleyError,
     * go through onNetworkError.
     */
    private Response.ErrorListener createErrorListener() {

        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onNetworkError(error);
            }
        };

    }

    /**
     * Gathers the request identifiers from the launching intent, plus the device id and a fresh
     * timestamp, and sends them with result "AUTHORIZE" or "DECLINE". PushAuthService uses that
     * same string to choose between the finish listener and the result listener.
     */
    private void sendAuthResponse(String result) {
        String deviceId = MainActivity.getDeviceId(getApplicationContext());
        Intent intent = getIntent();
        String userId = intent.getStringExtra("userId");
        String nonce = intent.getStringExtra("nonce");
        String sessionId = intent.getStringExtra("sessionId");
        String eventType = intent.getStringExtra("eventType");
        String transactionId = intent.getStringExtra("transactionId");
        String timestamp = Utils.getTimestamp();

        PushAuthResponse response = new PushAuthResponse(deviceId, sessionId, userId, eventType, transactionId, nonce, result, timestamp);
        disableButtons();
        PushAuthService service = new PushAuthService();
        service.sendResponse(response, createFinishListener(), createResultListener(), createErrorListener());
    }

    /**
     * Delay in milliseconds between UI widget updates and a change of the
     * status and navigation bar.
     */
    private static final int UI_ANIMATION_DELAY = 300;

    /**
     * Root layout view, set in onCreate. The hide and show runnables and the constraint changes
     * use it, so they must run after onCreate.
     */
    private View fullscreenContent;

    /**
     * Applies immersive sticky full-screen flags: the status and navigation bars are hidden, and a
     * swipe brings them back only for a moment.
     */
    private final Runnable hideUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {

            fullscreenContent.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /**
     * Lets postAutoHide cancel and re-post one shared object, since removeCallbacks matches by
     * reference.
     */
    private final Runnable hideAfterTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Shows the action bar again; it is posted 300 ms after showControls restores the system bars.
     */
    private final Runnable showUiRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };


    /**
     * Routes every close (Authorize success, the error-toast timer, onClose) through
     * finishAndRemoveTask, so the screen also leaves the recent-tasks list.
     */
    @Override
    public void finish() {

        super.finishAndRemoveTask();
    }

    /**
     * Takes a View so it matches the signature Android needs for click handlers named in layout
     * XML.
     */
    public void onAccept(View view) {
        sendAuthResponse("AUTHORIZE");
    }

    public void onDecline(View view) {
        sendAuthResponse("DECLINE");
    }

    public void onClose(View view) {
        finish();
    }

    /**
     * ACTION_DOWN restarts a 3000 ms auto-hide, and ACTION_UP forwards a click for accessibility.
     * Returning false leaves the event to the view's own handling.
     */
    private final View.OnTouchListener fullscreenTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    postAutoHide(3_000);
                    break;
                case MotionEvent.ACTION_UP:
                    view.performClick();
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Keeps the content laid out full-screen while the bars come back, cancels any pending bar
     * hide, and shows the action bar 300 ms later.
     */
    private void showControls() {
        fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        controlsVisible = true;

        // Schedule a runnable to display UI elements after a delay
        handler.removeCallbacks(hideUiRunnable);
        handler.postDelayed(showUiRunnable, UI_ANIMATION_DELAY);
    }

    /**
     * Called from the root view's click listener, so each tap flips between the two states
     * according to controlsVisible.
     */
    private void toggleControls() {
        if (controlsVisible == true) {
            hideControls();

        } else {
            showControls();
        }
    }

    /**
     * Hides the action bar at once and removes the bars 300 ms later. Cancelling showUiRunnable
     * first stops a pending show from bringing the action bar back.
     */
    private void hideControls() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        controlsVisible = false;

        // Schedule a runnable to remove the status and navigation bar after a delay
        handler.removeCallbacks(showUiRunnable);
        handler.postDelayed(hideUiRunnable, UI_ANIMATION_DELAY);
    }

    /**
     * Starts false but is set to true in onCreate, since the action bar is visible when the screen
     * opens.
     */
    private boolean controlsVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.debug(logTag, "onCreate");

        // Must come before any findViewById call in this method, or every lookup would return
        // null.
        setContentView(R.layout.activity_push_auth);

        controlsVisible = true;
        fullscreenContent = findViewById(R.id.fullscreen_content);

        fullscreenContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls();
            }
        });

        Intent intent = getIntent();
        String locationText = intent.getStringExtra("location");
        String timestamp = intent.getStringExtra("timestamp");
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        String unlockContent = intent.getStringExtra("unlockContent");
        String deviceName = intent.getStringExtra("deviceName");

        TextView textView = findViewById(R.id.push_auth_title);
        textView.setText(title);

        textView = findViewById(R.id.push_auth_timestamp);
        textView.setText(timestamp);


        TextView locationAccuracyDescription = findViewById(R.id.location_accuracy_description);
        View locationAccuracyLink = findViewById(R.id.location_accuracy_link);

        TextView pushAuthLocation = findViewById(R.id.push_auth_location);

        // A non-empty device name takes priority over the location text. The location icon becomes
        // a devices icon, and the accuracy link is dropped.
        if (deviceName != null && !deviceName.equals("")) {
            pushAuthLocation.setText(deviceName);

            // Use the devices icon for the device name.
            ImageView locationImage = findViewById(R.id.location_image);
            locationImage.setImageResource(R.drawable.baseline_devices_24);
            locationImage.setColorFilter(Color.BLACK);

            // Show the device name message beneath the location.
            locationAccuracyDescription.setText(R.string.device_name_message);

            // Remove the link because this is not needed for Device Name.
            ViewGroup parent = (ViewGroup) locationAccuracyLink.getParent();
            parent.removeView(locationAccuracyLink);

            ConstraintLayout layout = (ConstraintLayout) fullscreenContent;
            ConstraintSet constraints = new ConstraintSet();
            constraints.clone(layout);
            constraints.connect(R.id.location_accuracy_description, ConstraintSet.BOTTOM,
                    R.id.clock_image, ConstraintSet.TOP);

            constraints.connect(R.id.clock_image, ConstraintSet.TOP,
                    R.id.location_accuracy_description, ConstraintSet.BOTTOM);

            constraints.connect(R.id.push_auth_timestamp, ConstraintSet.TOP,
                    R.id.location_accuracy_description, ConstraintSet.BOTTOM);
            constraints.applyTo(layout);

        } else {
            // When there is no device name, the location extra must be present, since startsWith
            // is called on it.
            pushAuthLocation.setText(locationText);

            // An IP-based location removes both the accuracy description and the link, then hangs
            // the clock and timestamp directly under the location text.
            if (locationText.startsWith("From IP Address")) {
                // Remove the description and the link
                ViewGroup parent = (ViewGroup) locationAccuracyDescription.getParent();
                parent.removeView(locationAccuracyDescription);

                parent = (ViewGroup) locationAccuracyLink.getParent();
                parent.removeView(locationAccuracyLink);

                ConstraintLayout layout = (ConstraintLayout) fullscreenContent;
                ConstraintSet constraints = new ConstraintSet();
                constraints.clone(layout);
                constraints.connect(R.id.push_auth_location, ConstraintSet.BOTTOM,
                        R.id.clock_image, ConstraintSet.TOP);

                constraints.connect(R.id.clock_image, ConstraintSet.TOP,
                        R.id.push_auth_location, ConstraintSet.BOTTOM);

                constraints.connect(R.id.push_auth_timestamp, ConstraintSet.TOP,
                        R.id.push_auth_location, ConstraintSet.BOTTOM);
                constraints.applyTo(layout);


            } else {
                // Otherwise the description stays, and the link opens a dialog explaining location
                // accuracy. One fragment instance is built up front and shown on each click.
                String accuracyText = getString(R.string.location_accuracy_text);
                String accuracyTitle = getString(R.string.location_accuracy_title);

                DialogFragment noticeFragment = new NoticeDialogFragment(accuracyTitle, accuracyText);
                locationAccuracyLink.setOnClickListener(new TextView.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noticeFragment.show(getSupportFragmentManager(), "locationAccuracyDialog");
                    }
                });
            }
        }

        textView = findViewById(R.id.push_auth_body);
        textView.setText(body);

        // Unlock text is linkified for phone numbers, the same as the body in the result view.
        textView = findViewById(R.id.push_auth_unlock_content);
        textView.setText(unlockContent);
        Linkify.addLinks(textView, Linkify.PHONE_NUMBERS);
    }

    /**
     * Posting the first hide 100 ms after creation lets the window appear before the action bar
     * and system bars go away.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the controls shortly after the activity has been created.
        postAutoHide(100);
    }
}
