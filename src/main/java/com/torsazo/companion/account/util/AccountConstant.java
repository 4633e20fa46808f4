package com.torsazo.companion.account.util;

public class AccountConstant {

    /**
     * Ordinals as the service and BodyInfo use them: 0 female, 1 male.
     */
    public enum Sex {
        FEMALE,
        MALE
    }
}
