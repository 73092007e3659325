/*
 * Both methods follow the same path. They build a request from the page's WebAuthn JSON, hand it
 * to the Credential Manager and report back through Callback. The response JSON goes to onResult,
 * and a "type: message" string goes to onError. A request the library rejects is reported at once,
 * on the calling thread. Library results arrive on the main executor. Each call makes its own
 * CancellationSignal and keeps no reference to it, so nothing here cancels a request once it has
 * started.
 */
package com.jalretia;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

/**
 * Creates and gets passkeys through the Credential Manager. Callbacks run on the main thread.
 */
public class CredentialManagerHandler {

    private final String logTag = "CredentialManagerHandler";
    private final Activity activity;
    /**
     * Created once for this handler, bound to the activity passed in.
     */
    private final CredentialManager credentialManager;

    /**
     * For each request, exactly one of the two methods is called.
     */
    public interface Callback {
        // The WebAuthn response JSON.
        void onResult(String json);

        void onError(String message);
    }

    public CredentialManagerHandler(Activity activity) {
        this.activity = activity;
        this.credentialManager = CredentialManager.create(activity);
    }

    // requestJson: the WebAuthn PublicKeyCredentialCreationOptions as JSON.
    public void createPasskey(String requestJson, Callback callback) {
        CreatePublicKeyCredentialRequest request;
        try {
            // A request the constructor refuses makes it throw IllegalArgumentException. That is
            // reported through onError before anything asynchronous starts.
            request = new CreatePublicKeyCredentialRequest(requestJson);
        } catch (IllegalArgumentException ex) {
            Log.error(logTag, "createPasskey() invalid request: " + ex.getMessage());
            callback.onError("Invalid request: " + ex.getMessage());
            return;
        }

        // The activity is the context the system's passkey UI is shown from.
        credentialManager.createCredentialAsync(activity, request, new CancellationSignal(),
                ContextCompat.getMainExecutor(activity),
                new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                    @Override
                    public void onResult(CreateCredentialResponse response) {
                        Log.debug(logTag, "createPasskey() succeeded");
                        // The cast relies on a public-key request giving a public-key response;
                        // the registration JSON reaches the caller unchanged.
                        callback.onResult(((CreatePublicKeyCredentialResponse) response).getRegistrationResponseJson());
                    }

                    @Override
                    public void onError(CreateCredentialException ex) {
                        Log.error(logTag, "createPasskey() failed: " + ex.getType() + ": " + ex.getMessage());
                        // The error text is the library's type string, then ": ", then its
                        // message.
                        callback.onError(ex.getType() + ": " + ex.getMessage());
                    }
                });
    }

    // requestJson: the WebAuthn PublicKeyCredentialRequestOptions as JSON.
    public void getPasskey(String requestJson, Callback callback) {
        GetCredentialRequest request;
        try {
            // Only a public-key option is added, so only passkeys can be returned.
            request = new GetCredentialRequest.Builder()
                    .addCredentialOption(new GetPublicKeyCredentialOption(requestJson))
                    .build();
        } catch (IllegalArgumentException ex) {
            Log.error(logTag, "getPasskey() invalid request: " + ex.getMessage());
            callback.onError("Invalid request: " + ex.getMessage());
            return;
        }

        credentialManager.getCredentialAsync(activity, request, new CancellationSignal(),
                ContextCompat.getMainExecutor(activity),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        Credential credential = response.getCredential();
                        // Any other kind of credential is reported as an error that names its
                        // type.
                        if (credential instanceof PublicKeyCredential) {
                            Log.debug(logTag, "getPasskey() succeeded");
                            callback.onResult(((PublicKeyCredential) credential).getAuthenticationResponseJson());
                        } else {
                            Log.error(logTag, "getPasskey() got a credential of type " + credential.getType());
                            callback.onError("Unexpected credential type: " + credential.getType());
                        }
                    }

                    @Override
                    public void onError(GetCredentialException ex) {
                        Log.error(logTag, "getPasskey() failed: " + ex.getType() + ": " + ex.getMessage());
                        callback.onError(ex.getType() + ": " + ex.getMessage());
                    }
                });
    }
}
