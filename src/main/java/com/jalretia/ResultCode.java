/*
 * Server result codes, matched by name against the reply's resultCode string.
 */
package com.jalretia;

enum ResultCode {
    OK,
    ACCOUNT_NOT_FOUND,
    WIDGET_DISABLED
}
