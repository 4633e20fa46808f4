package com.torsazo.wear.contacts;

/** One number of a KeepedContact: the number and its ContactsContract Phone.TYPE. */
public class PhoneNumberInfo {
    public String number;
    public int type;
}
