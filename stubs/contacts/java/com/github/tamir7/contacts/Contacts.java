/*
 * Stand-in for com.github.tamir7.contacts (not served by any reachable registry): only the members
 * the app calls, reading the device's contacts provider through ContactsContract.
 */
package com.github.tamir7.contacts;

import android.content.Context;

public final class Contacts {

    private static Context context;

    private Contacts() {
    }

    public static void initialize(Context context) {
        Contacts.context = context.getApplicationContext();
    }

    public static Query getQuery() {
        return new Query(context);
    }
}
