/*
 * Serializable holder for a phone battery reading as level and scale values.
 */
package com.torsazo.companion;

import java.io.Serializable;

public class PhoneBatteryInfo implements Serializable {
    private static final long serialVersionUID = 1;
    public int level;
    public int scale;
}
