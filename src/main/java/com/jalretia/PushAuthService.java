/*
 * Builds, signs and posts a push-authentication answer. sendResponse turns the PushAuthResponse
 * fields into a JSON string, signs that exact string with SHA256withRSA using a private key from
 * the Android Keystore, encodes the signature with Utils.encode, and passes both to sendAuth.
 * sendAuth wraps them in a body with data and signature keys and POSTs it through the
 * application's Volley queue. The result field chooses the success listener: AUTHORIZE goes to
 * finishListener, anything else to resultListener. An exception before queueing shows a toast and
 * is handed to errorListener as a VolleyError.
 */
package com.jalretia;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hsfcu.banking.R;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

import org.json.JSONException;
import org.json.JSONObject;

public class PushAuthService {

    private final String logTag = "PushAuthService";

    public PushAuthService() {

    }

    /**
     * The endpoint is the application base URL followed by a fixed path. auth is the answer's
     * result string and only selects the success listener.
     */
    private void sendAuth(String json, String signature, String auth, String baseUrl,
                          Response.Listener finishListener,
                          Response.Listener resultListener,
                          Response.ErrorListener errorListener) {

        Log.debug(logTag, "calling sendAuth");
        // The app's one request queue serves every call.
        RequestQueue queue = BankingApplication.getRequestQueue();

        String authUrl = "/gateway/web/public/risk/push-auth/authenticate";
        String endpoint = baseUrl + authUrl;

        Log.debug(logTag, "sending auth to " + endpoint);

        JSONObject jsonBody = new JSONObject();
        try {
            // data is stored as a JSON string, not a nested object, so the receiver gets the exact
            // text the signature was computed over.
            jsonBody.put("data", json);
            jsonBody.put("signature", signature);
        } catch (JSONException ex) {
            Log.error(logTag, ex.getMessage());
        }

        Response.Listener responseListener = null;
        // Any value other than AUTHORIZE, including DECLINE, routes success to resultListener.
        if (auth.equals("AUTHORIZE")) {
            responseListener = finishListener;
        } else {
            responseListener = resultListener;
        }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, endpoint, jsonBody,
                responseListener,
                errorListener);

        queue.add(req);
    }

    public void sendResponse(PushAuthResponse pushAuthResponse,
                             Response.Listener finishListener,
                             Response.Listener resultListener,
                             Response.ErrorListener errorListener) {

        String signature;
        String baseUrl;
        String json;
        String auth;

        Log.info(logTag, "sendResponse()");
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("deviceId", pushAuthResponse.deviceId);
            jsonBody.put("sessionId", pushAuthResponse.sessionId);
            jsonBody.put("userId", pushAuthResponse.userId);
            jsonBody.put("eventType", pushAuthResponse.eventType);
            jsonBody.put("transactionId", pushAuthResponse.transactionId);
            jsonBody.put("nonce", pushAuthResponse.nonce);
            jsonBody.put("result", pushAuthResponse.result);
            jsonBody.put("timestamp", pushAuthResponse.timestamp);

            json = jsonBody.toString();

            // The Android Keystore must be loaded, with a null parameter, before keys can be read
            // from it.
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            keystore.load(null);

            // Looks up the signing key by its alias with no password; the key never leaves the
            // keystore.
            PrivateKey pk = (PrivateKey) keystore.getKey("PushAuthRSAKey", null);
            Signature signatureObj = Signature.getInstance("SHA256withRSA");
            signatureObj.initSign(pk);
            // Signs the UTF-8 bytes of the same json string that sendAuth sends as data, so any
            // change to json after this line would break verification.
            signatureObj.update(json.getBytes("UTF-8"));
            byte[] signatureBytes = signatureObj.sign();
            signature = Utils.encode(signatureBytes);
            Log.debug(logTag, "json: ** redacted **");
            Log.debug(logTag, "signature: ** redacted **");

            baseUrl = BankingApplication.getBaseUrl();
            auth = pushAuthResponse.result;

            sendAuth(json, signature, auth, baseUrl, finishListener, resultListener, errorListener);
        } catch (Exception ex) {
            // The error listener lets the calling screen show its error and close.
            Log.exception(logTag, ex.getMessage(), ex);
            Context context = BankingApplication.getAppContext();
            CharSequence text = context.getResources().getString(R.string.push_auth_failure);
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            // Called synchronously on the caller's thread, which is why PushAuthActivity's toast
            // code moves itself onto the UI thread.
            errorListener.onErrorResponse(new VolleyError(ex));
        }
    }
}
