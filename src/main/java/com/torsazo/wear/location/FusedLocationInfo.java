package com.torsazo.wear.location;

import android.os.Bundle;

/**
 * One fix of the fused-location app, in GCJ-02 as that app sends it: position, accuracy, motion, the
 * address parts it resolved, and errorCode/errorMsg (-1 and "NO_ERROR" for a fix). It travels as the
 * data bundle of a Message, one entry per field under the field's name.
 */
public class FusedLocationInfo {
    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;
    private float bearing;
    private float speed;
    private String address;
    private String city;
    private String country;
    private String county;
    private String province;
    private byte confidence;
    private byte type;
    private long createTime;
    private int errorCode;
    private String errorMsg;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public byte getConfidence() {
        return confidence;
    }

    public void setConfidence(byte confidence) {
        this.confidence = confidence;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Reads the fields from the reply bundle of the fused-location app into this object.
     */
    public FusedLocationInfo fromBundle(Bundle bundle) {
        latitude = bundle.getDouble("latitude");
        longitude = bundle.getDouble("longitude");
        altitude = bundle.getDouble("altitude");
        accuracy = bundle.getFloat("accuracy");
        bearing = bundle.getFloat("bearing");
        speed = bundle.getFloat("speed");
        address = bundle.getString("address");
        city = bundle.getString("city");
        country = bundle.getString("country");
        county = bundle.getString("county");
        province = bundle.getString("province");
        confidence = bundle.getByte("confidence");
        type = bundle.getByte("type");
        createTime = bundle.getLong("createTime");
        errorCode = bundle.getInt("errorCode");
        errorMsg = bundle.getString("errorMsg");
        return this;
    }
}
