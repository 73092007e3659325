/*
 * Carries one picked contact's name, phone and email to Gson for the page.
 */
package com.jalretia;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a contact picked from the address book, handed to the page as contactSelected().
 * Phone and email are null when the contact has none, and Gson then leaves them out.
 */
public class Contact {
    /**
     * The annotations fix the JSON keys, so renaming the fields leaves the page's keys unchanged.
     */
    @SerializedName("name")
    private String name;

    @SerializedName("phone")
    private String phone;

    @SerializedName("email")
    private String email;

    public Contact(String name, String phone, String email) {
        this.name = name;
        this.phone = phone;
        this.email = email;
    }
}
