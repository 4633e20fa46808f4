package com.evrovan.map.loc;

import java.util.List;

/**
 * What one net locate request tells the server (NetRunner.NetTask.prepareBasis fills it).
 */
class LocateBasis2 {
	pdomain.ScanRecordVO scanRcd;
	List<pdomain.GsmCellVO> historyGsmCellLs;
	List<pdomain.CdmaCellVO> historyCdmaCellls;
	int phoneType;
	String deviceId;
	String subscriberId;
	String model;
	byte[] uuid;
	String networkOperator;
	int networkType;
	String simOperator;
	boolean isNetworkRoaming;
	String userSmKey;
	String productVersion;
	String productName;
	pdomain.AllCellListVO allCellGroup;
	pdomain.LinkedWifiVO hostWifi;

	public pdomain.LocInfo lastGpsLocation;
	public pdomain.LocInfo lastNetworkLocation;
	public Coord coord;
	public byte showflag;

	void setScanRcd(pdomain.ScanRecordVO scanRcd) {
		this.scanRcd = scanRcd;
	}

	void setHistoryGsmCellLs(List<pdomain.GsmCellVO> cells) {
		this.historyGsmCellLs = cells;
	}

	void setHistoryCdmaCellls(List<pdomain.CdmaCellVO> cells) {
		this.historyCdmaCellls = cells;
	}

	void setPhoneType(int phoneType) {
		this.phoneType = phoneType;
	}

	void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	void setModel(String model) {
		this.model = model;
	}

	void setUuid(byte[] uuid) {
		this.uuid = uuid;
	}

	void setNetworkOperator(String networkOperator) {
		this.networkOperator = networkOperator;
	}

	void setNetworkType(int networkType) {
		this.networkType = networkType;
	}

	void setSimOperator(String simOperator) {
		this.simOperator = simOperator;
	}

	void setIsNetworkRoaming(boolean roaming) {
		this.isNetworkRoaming = roaming;
	}

	void setUserSmKey(String userSmKey) {
		this.userSmKey = userSmKey;
	}

	void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	void setProductName(String productName) {
		this.productName = productName;
	}

	void setAllCellGroup(pdomain.AllCellListVO allCellGroup) {
		this.allCellGroup = allCellGroup;
	}

	void setHostWifi(pdomain.LinkedWifiVO hostWifi) {
		this.hostWifi = hostWifi;
	}
}
