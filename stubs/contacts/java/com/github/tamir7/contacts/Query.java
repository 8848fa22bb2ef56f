/*
 * Stand-in for com.github.tamir7.contacts.Query: finds the raw contacts that have a phone number
 * equal to the given one, then reads their name, organisation and e-mail rows from
 * ContactsContract.Data.
 */
package com.github.tamir7.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Query {

    private final Context context;
    private String phoneNumber;

    Query(Context context) {
        this.context = context;
    }

    /**
     * Fields other than PhoneNumber are ignored in this stub, while the library filters on
     * whichever of its supported fields is given.
     */
    public Query whereEqualTo(Contact.Field field, Object value) {
        if (field == Contact.Field.PhoneNumber) {
            phoneNumber = String.valueOf(value);
        }
        return this;
    }

    public List<Contact> find() {
        ContentResolver resolver = context.getContentResolver();
        Set<Long> rawIds = new LinkedHashSet<>();
        Cursor phones = resolver.query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID},
                Data.MIMETYPE + "=? AND " + CommonDataKinds.Phone.NUMBER + "=?",
                new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phoneNumber}, null);
        if (phones != null) {
            while (phones.moveToNext()) {
                rawIds.add(phones.getLong(0));
            }
            phones.close();
        }

        List<Contact> contacts = new ArrayList<>();
        for (long rawId : rawIds) {
            Contact contact = new Contact();
            Cursor rows = resolver.query(Data.CONTENT_URI,
                    new String[]{Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3},
                    Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(rawId)}, null);
            if (rows != null) {
                while (rows.moveToNext()) {
                    String mime = rows.getString(0);
                    if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                        contact.givenName = rows.getString(2);
                        contact.familyName = rows.getString(3);
                    } else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                        contact.companyName = rows.getString(1);
                    } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
                        contact.emails.add(new Email(rows.getString(1)));
                    }
                }
                rows.close();
            }
            contacts.add(contact);
        }
        return contacts;
    }
}
