package com.mm.neopanicguard.neopg.objects;

import java.io.Serializable;

/**
 * A contact read from the phone's address book, with all of its phone numbers and emails.
 */
public class ABContact implements Serializable {
    public String firstName;
    public String lastName;
    public String[] phones;
    public String[] emails;
}
