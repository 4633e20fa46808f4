/*
 * Holds an address split into country, province, city, district, street and street number, along
 * with a LatLng point and a coordinate-system tag, and joins the parts into display strings. Every
 * text field starts empty rather than null, the point starts as a fresh LatLng, and the tag starts
 * as BAIDU. getFullAddress puts country and province in front of getAddressDetail's result. Both
 * methods stop at the first empty level, so any lower level is dropped whenever a level above it
 * is missing.
 */
package com.torsazo.speech.location;

import companion.misc.LatLng;
import companion.misc.StringUtils;

public class SpeechLocation {
  private String country;
  private String province;
  private String city;
  private String district;
  private String street;
  private String streetNumber;
  private String address;
  private LatLng location;
  private SpeechLocation.Type coordType;

  /**
   * Empty strings keep toDebugString from printing "null" for parts that were never set, although
   * the setters can still store null.
   */
  public SpeechLocation() {
    this.country = "";
    this.province = "";
    this.city = "";
    this.district = "";
    this.street = "";
    this.streetNumber = "";
    this.address = "";
    this.location = new LatLng();
    this.coordType = SpeechLocation.Type.BAIDU;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setProvince(String province) {
    this.province = province;
  }

  public String getCity() {
    return this.city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public void setDistrict(String district) {
    this.district = district;
  }

  public String getStreet() {
    return this.street;
  }

  public void setStreet(String street) {
    this.street = street;
  }

  public LatLng getLocation() {
    return this.location;
  }

  public void setLocation(LatLng point) {
    this.location = point;
  }

  /**
   * Appends city, district, street and street number with no separator, each one only if every
   * level above it is non-empty. For example, city "A", district "" and street "S" yield just "A".
   */
  public String getAddressDetail() {
    StringBuffer buffer = new StringBuffer();
    if(StringUtils.isNotEmpty(this.city)) {
      buffer.append(this.city);
      if(StringUtils.isNotEmpty(this.district)) {
        buffer.append(this.district);
        if(StringUtils.isNotEmpty(this.street)) {
          buffer.append(this.street);
          if(StringUtils.isNotEmpty(this.streetNumber)) {
            buffer.append(this.streetNumber);
          }
        }
      }
    }

    return buffer.toString();
  }

  /**
   * Returns an empty string unless both country and province are non-empty. Otherwise it returns
   * country, then province, then the detail, so a blank city gives country plus province only.
   */
  public String getFullAddress() {
    StringBuffer buffer = new StringBuffer();
    if(StringUtils.isNotEmpty(this.country)) {
      buffer.append(this.country);
      if(StringUtils.isNotEmpty(this.province)) {
        buffer.append(this.province);
        buffer.append(this.getAddressDetail());
      }
    }

    return buffer.toString();
  }

  /**
   * Joins all six text parts and the latitude and longitude with commas, printing empty parts as
   * blank fields. A null point passed to setLocation makes this throw NullPointerException.
   */
  public String toDebugString() {
    return (new StringBuffer()).append(this.country).append(",").append(
        this.province).append(",").append(this.city).append(",").append(
        this.district).append(",").append(this.street).append(",").append(
        this.streetNumber).append(",").append(this.location.getLatitude()).append(
        ",").append(this.location.getLongitude()).toString();
  }

  /**
   * Coordinate-system labels for coordType.
   */
  public static enum Type {
    BAIDU,
    GCJ;

    private Type() {
    }
  }
}
