/*
 * Serializable holder for one location result: coordinates, accuracy, bearing and speed, type and
 * confidence bytes, address parts, and an error code with message, all public and starting at
 * default values.
 */
package com.torsazo.wear.location;

import java.io.Serializable;

public class SgLocationInfo implements Serializable {
    public long createTime;
    public double latitude;
    public double longitude;
    public double altitude;
    public float accuracy;
    public float bearing;
    public float speed;
    public byte type;
    public byte confidence;
    public String address;
    public String country;
    public String province;
    public String city;
    public int errorCode;
    public String errorMsg;

    public SgLocationInfo() {
    }
}
