/*
 * A pick runs in three steps. Once the activity reaches ON_CREATE, onStateChanged registers the
 * picker. pickContact stores the callback and, if READ_CONTACTS is held, launches the picker. The
 * picked URI then comes to onContactPicked, which uses readContact and firstValue to build a
 * Contact and pass it to the callback. The launcher and the callback are the state that links
 * these calls.
 */
package com.jalretia;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.function.Consumer;

/**
 * Lets the user pick a contact from the address book. The picker launcher is registered on the
 * activity's result registry when its owner is created, so the observer must be added in onCreate.
 */
public class ContactService implements LifecycleEventObserver {
    private static final String LOG_TAG = "ContactService";

    private final ActivityResultRegistry registry;
    private final Context context;
    /**
     * Null until ON_CREATE has been seen, so pickContact must not be called before then.
     */
    private ActivityResultLauncher<Void> pickContactLauncher;
    /**
     * Only the latest callback is kept; a second pickContact before a result replaces the first.
     */
    private Consumer<Contact> callback;

    public ContactService(ActivityResultRegistry registry, Context context) {
        this.registry = registry;
        this.context = context;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            // Registering with the owner ties the launcher to its lifecycle, and the registry
            // unregisters it on ON_DESTROY. "pickContact" is the key the result is delivered
            // under.
            pickContactLauncher = registry.register("pickContact", owner, new ActivityResultContracts.PickContact(), this::onContactPicked);
        }
    }

    /**
     * Opens the contact picker and hands the picked contact to the callback. Without READ_CONTACTS
     * it only asks for it (103); MainActivity calls again once it is granted.
     */
    public void pickContact(Consumer<Contact> callback) {
        // The callback is stored before the permission check, so it is already set even when this
        // call only asks for permission.
        this.callback = callback;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Log.debug(LOG_TAG, "pickContact(): asking for READ_CONTACTS");
            ActivityCompat.requestPermissions(MainActivity.getInstance(), new String[]{Manifest.permission.READ_CONTACTS}, 103);
            return;
        }

        // PickContact takes no input, hence null.
        pickContactLauncher.launch(null);
    }

    private void onContactPicked(Uri contactUri) {
        // A null URI means the user left the picker without choosing.
        if (contactUri == null) {
            Log.debug(LOG_TAG, "onContactPicked(): no contact picked");
            return;
        }

        try {
            Contact contact = readContact(contactUri);
            if (contact == null) {
                Log.error(LOG_TAG, "onContactPicked(): contact not found: " + contactUri);
                return;
            }
            callback.accept(contact);
        } catch (Exception x) {
            Log.exception(LOG_TAG, x.getMessage(), x);
        }
    }

    private Contact readContact(Uri contactUri) {
        ContentResolver resolver = context.getContentResolver();
        String id;
        String name;

        try (Cursor cursor = resolver.query(contactUri,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // The indexes follow the projection: 0 is _ID and 1 is DISPLAY_NAME, read from the
            // first row only.
            id = cursor.getString(0);
            name = cursor.getString(1);
        }

        // Each lookup is a separate query by contact id; a contact with several numbers or
        // addresses yields only the first row the provider returns.
        String phone = firstValue(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
        String email = firstValue(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.CONTACT_ID, id);

        return new Contact(name, phone, email);
    }

    // The first value of a contact's data rows (phone numbers, email addresses), or null.
    private String firstValue(ContentResolver resolver, Uri uri, String column, String contactIdColumn, String contactId) {
        // The id is bound to the "?" placeholder, not joined into the selection text.
        try (Cursor cursor = resolver.query(uri, new String[]{column}, contactIdColumn + " = ?", new String[]{contactId}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }
}
