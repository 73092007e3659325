/*
 * Two void callbacks that carry the prompted permission names; the implementer decides what
 * follows either outcome.
 */
package com.jalretia;

/**
 * Told by PermissionsPrompt which button the person chose: Agree reports the permissions as
 * granted, Skip as denied.
 */
public interface PermissionPromptCallbackInterface {
    void onPermissionGranted(String[] permissions);

    void onPermissionDenied(String[] permissions);
}
