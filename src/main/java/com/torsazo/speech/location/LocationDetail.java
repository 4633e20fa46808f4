package com.torsazo.speech.location;

/**
 * The two extra values a serialized Location carries after its address, with the province they
 * belong to.
 */
public class LocationDetail {
	private String firstValue = "";
	private String secondValue = "";
	private String province = "";

	public static LocationDetail create(String firstValue, String secondValue) {
		LocationDetail detail = new LocationDetail();
		detail.firstValue = firstValue;
		detail.secondValue = secondValue;
		return detail;
	}

	public String getFirstValue() {
		return firstValue;
	}

	public String getSecondValue() {
		return secondValue;
	}

	public void setProvince(String province) {
		this.province = province;
	}
}
