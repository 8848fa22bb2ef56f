/*
 * Stand-in for com.github.tamir7.contacts.Contact: one device contact with the fields the app reads.
 */
package com.github.tamir7.contacts;

import java.util.ArrayList;
import java.util.List;

public class Contact {

    /**
     * Only PhoneNumber here; the library's Field offers many more.
     */
    public enum Field {
        PhoneNumber
    }

    String givenName;
    String familyName;
    String companyName;
    final List<Email> emails = new ArrayList<>();

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public List<Email> getEmails() {
        return emails;
    }
}
