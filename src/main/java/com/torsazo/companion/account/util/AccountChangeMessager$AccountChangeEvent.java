/*
 * Two account events, one for login and one for logout.
 */
package com.torsazo.companion.account.util;

public enum AccountChangeMessager$AccountChangeEvent {
        OnLogin,
        OnLogout
    }
