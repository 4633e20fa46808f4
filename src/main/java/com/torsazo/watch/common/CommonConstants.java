package com.torsazo.watch.common;

public class CommonConstants {
    /** A pairing token that starts with this comes from a watch being set up for the first time. */
    public static final String TOKEN_PREFIX = "first_setup:";
}
