/*
 * Holds a coordinate pair and an administrative address as strings that start empty, plus a
 * LocationDetail and a Type that starts as BAIDU. getAddress and getDescription build display text
 * through nested text checks. serialize writes eight comma-separated fields in the same order that
 * parse reads them back by index, so the two must change together.
 */
package com.torsazo.speech.location;

import com.torsazo.speech.util.StringUtil;

public class Location {
	public enum Type {
		BAIDU, GCJ
	}

	private String longitude = "";
	private String latitude = "";
	private String province = "";
	private String city = "";
	private String district = "";
	private String street = "";
	private String place = "";

	/**
	 * Starts as a fresh LocationDetail, so serialize can read its values on a Location that was
	 * never parsed.
	 */
	private LocationDetail detail = new LocationDetail();

	private Type type = Type.BAIDU;

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public LocationDetail getDetail() {
		return detail;
	}

	public void setDetail(LocationDetail detail) {
		this.detail = detail;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	/**
	 * Each part is appended only when every part before it also has text, with no separator
	 * between parts. For example, province "P", city "" and district "D" give "P", because the
	 * empty city stops the chain before the district.
	 */
	public String getAddress() {
		StringBuffer buffer = new StringBuffer();
		if (StringUtil.hasText(province)) {
			buffer.append(province);
			if (StringUtil.hasText(city)) {
				buffer.append(city);
				if (StringUtil.hasText(district)) {
					buffer.append(district);
					if (StringUtil.hasText(street)) {
						buffer.append(street);
					}
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Longitude and latitude are joined directly, with no separator, and then followed by the
	 * address. If latitude has no text, only the longitude is returned. If longitude has no text,
	 * the result is empty.
	 */
	public String getDescription() {
		StringBuffer buffer = new StringBuffer();
		if (StringUtil.hasText(longitude)) {
			buffer.append(longitude);
			if (StringUtil.hasText(latitude)) {
				buffer.append(latitude);
				buffer.append(getAddress());
			}
		}
		return buffer.toString();
	}

	/**
	 * Field order is longitude, latitude, province, city, district, street, then the detail's two
	 * values, which matches indexes 0 to 7 in parse. place and type are not written, so a parsed
	 * copy keeps their defaults.
	 */
	public String serialize() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(longitude).append(",").append(latitude).append(",")
				.append(province).append(",").append(city).append(",")
				.append(district).append(",").append(street).append(",")
				.append(detail.getFirstValue()).append(",").append(detail.getSecondValue());
		return buffer.toString();
	}

	/**
	 * Null or blank text gives a Location with empty defaults. Any other text must split into at
	 * least eight fields, or indexing throws. Trailing empty fields are kept, so
	 * "1,2,,,,,," yields eight fields.
	 */
	public static Location parse(String text) {
		Location loc = new Location();
		if (StringUtil.hasText(text)){
			String[] locs = text.split(",", -1);

			loc.setLongitude(StringUtil.normalize(locs[0]));
			loc.setLatitude(StringUtil.normalize(locs[1]));
			loc.setProvince(StringUtil.normalize(locs[2]));
			loc.setCity(StringUtil.normalize(locs[3]));
			loc.setDistrict(StringUtil.normalize(locs[4]));
			loc.setStreet(StringUtil.normalize(locs[5]));

			// Fields 6 and 7 are the two detail values written last by serialize; they are passed
			// to create as they are, without normalize.
			LocationDetail detail = LocationDetail.create(locs[6],
					locs[7]);
			// The detail gets the same normalized province as the Location itself, taken again
			// from field 2.
			detail.setProvince(StringUtil.normalize(locs[2]));
			loc.setDetail(detail);
		}
		return loc;
	}
}
