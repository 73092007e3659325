/*
 * Holds one constant, TRANSFER_FUNDS, the only event named so far.
 */
package com.jalretia;

/**
 * Events the web application reports through handleSpaEvent().
 */
public enum SpaEvent {
    TRANSFER_FUNDS
}
