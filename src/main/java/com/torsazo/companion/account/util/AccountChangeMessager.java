/*
 * Builds a new AccountChangeNotifier for the given context, passing null as its second argument.
 */
package com.torsazo.companion.account.util;

import android.content.Context;

import mms.AccountChangeNotifier;

public class AccountChangeMessager {
    public static AccountChangeNotifier create(Context context) {
        return new AccountChangeNotifier(context, null);
    }
}
