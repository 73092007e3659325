/*
 * onPostMessage parses each message and refuses it while another request is pending. Otherwise it
 * hands the request JSON and a callback to CredentialManagerHandler. The callback goes through
 * finishRequest, which answers only if its request is still the pending one, so answers arriving
 * after onPageStarted are dropped. Every answer is built in reply and posted through the coroutine
 * scope.
 */
package com.jalretia;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the page's passkey requests posted to `__webauthn_interface__`:
 * {"type":"create"|"get","request":{...}}. Each is answered through the reply proxy with
 * {"type":..,"status":"success"|"error","data":..}, data being the WebAuthn response or the error
 * message. One request at a time.
 */
public class PasskeyWebListener implements WebViewCompat.WebMessageListener {

    private final String logTag = "PasskeyWebListener";
    private final Activity activity;
    private final CoroutineScope coroutineScope;
    private final CredentialManagerHandler credentialManagerHandler;

    // Marks the request in progress; null when none is.
    private Object pendingRequest;

    public PasskeyWebListener(Activity activity, CoroutineScope coroutineScope, CredentialManagerHandler credentialManagerHandler) {
        this.activity = activity;
        this.coroutineScope = coroutineScope;
        this.credentialManagerHandler = credentialManagerHandler;
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        Log.debug(logTag, "onPostMessage() from " + sourceOrigin);

        // Only the top-level document may ask for passkeys; a sub frame gets no reply at all.
        if (!isMainFrame) {
            Log.info(logTag, "Ignoring a passkey request from a sub frame");
            return;
        }

        // type starts as null so an error reply can still be sent when parsing fails first; that
        // reply then has no type field, because JSONObject.put with null removes the key.
        String type = null;
        String request;
        try {
            JSONObject json = new JSONObject(message.getData());
            type = json.getString("type");
            // The request object is passed on re-serialised as a string; a missing type, a missing
            // request or a request that is not an object throws into the catch.
            request = json.getJSONObject("request").toString();
        } catch (JSONException ex) {
            Log.error(logTag, "Invalid passkey request: " + ex.getMessage());
            reply(replyProxy, type, "error", "Invalid request: " + ex.getMessage());
            return;
        }

        // Checked after parsing, so even a refused request is answered with its type; the pending
        // request is left untouched.
        if (pendingRequest != null) {
            reply(replyProxy, type, "error", "A passkey request is already pending");
            return;
        }

        // A fresh identity token; the callback captures it so a late answer can be matched against
        // pendingRequest by reference.
        Object thisRequest = new Object();
        String requestType = type;
        CredentialManagerHandler.Callback callback = new CredentialManagerHandler.Callback() {
            @Override
            public void onResult(String json) {
                try {
                    // Success data is embedded as a JSON object, not a string; output that doesn't
                    // parse becomes an error reply instead.
                    finishRequest(thisRequest, replyProxy, requestType, "success", new JSONObject(json));
                } catch (JSONException ex) {
                    finishRequest(thisRequest, replyProxy, requestType, "error", "Invalid response: " + ex.getMessage());
                }
            }

            @Override
            public void onError(String errorMessage) {
                finishRequest(thisRequest, replyProxy, requestType, "error", errorMessage);
            }
        };

        // pendingRequest is set just before each call, so a callback that fires synchronously
        // still finds itself pending; an unknown type leaves nothing pending.
        switch (type) {
            case "create":
                pendingRequest = thisRequest;
                credentialManagerHandler.createPasskey(request, callback);
                break;
            case "get":
                pendingRequest = thisRequest;
                credentialManagerHandler.getPasskey(request, callback);
                break;
            default:
                Log.error(logTag, "Unknown passkey request type: " + type);
                reply(replyProxy, type, "error", "Unknown request type: " + type);
        }
    }

    // A new page drops the request in progress; its answer is not sent.
    public void onPageStarted() {
        // Clearing the token also frees the slot, so the new page can start a request before the
        // old answer arrives.
        pendingRequest = null;
    }

    private void finishRequest(Object request, JavaScriptReplyProxy replyProxy, String type, String status, Object data) {
        if (request != pendingRequest) {
            Log.info(logTag, "Dropping the answer of a request no longer pending");
            return;
        }
        // Cleared before replying, so the page can send its next request as soon as it sees this
        // answer.
        pendingRequest = null;
        reply(replyProxy, type, status, data);
    }

    private void reply(JavaScriptReplyProxy replyProxy, String type, String status, Object data) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("status", status);
            json.put("data", data);
        } catch (JSONException ex) {
            Log.exception(logTag, ex.getMessage(), ex);
        }
        String reply = json.toString();

        // The scope MainActivity gives runs on the main thread, where the reply proxy is used.
        BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> {
            replyProxy.postMessage(reply);
            return Unit.INSTANCE;
        });
    }
}
