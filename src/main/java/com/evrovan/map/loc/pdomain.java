package com.evrovan.map.loc;

import java.util.ArrayList;
import java.util.List;

/**
 * The values a locate request is built from: Wi-Fi scans, cells, last fixes.
 */
class pdomain {

	static class WifiVO {
		final String bssid;
		final String ssid;
		final int level;
		int frequency;
		String capabilities;

		WifiVO(String bssid, String ssid, int level) {
			this.bssid = bssid;
			this.ssid = ssid;
			this.level = level;
		}
	}

	static class ScanRecordVO {
		final List<WifiVO> wifis;
		final long time;

		ScanRecordVO(List<WifiVO> wifis, long time) {
			this.wifis = wifis;
			this.time = time;
		}
	}

	/** The access point the phone is connected to. */
	static class LinkedWifiVO {
		final String bssid;
		final String ssid;
		final int rssi;
		int ip_address;
		int link_speed;
		int network_id;
		String phoneNetCardMacAddress;
		int wifiState;
		long gainTime;

		LinkedWifiVO(String bssid, String ssid, int rssi) {
			this.bssid = bssid;
			this.ssid = ssid;
			this.rssi = rssi;
		}
	}

	static class GsmCellVO {
		final int lac;
		final int cid;
		final long time;

		GsmCellVO(int lac, int cid, long time) {
			this.lac = lac;
			this.cid = cid;
			this.time = time;
		}

		boolean isValid() {
			return putil.BaseUtil.isValidLacCid(lac, cid);
		}

		/** The same cell, whenever it was seen. */
		@Override
		public boolean equals(Object o) {
			return o instanceof GsmCellVO && ((GsmCellVO) o).lac == lac && ((GsmCellVO) o).cid == cid;
		}

		@Override
		public int hashCode() {
			return lac * 31 + cid;
		}
	}

	static class CdmaCellVO {
		final int nid;
		final int sid;
		final int bsid;
		final int bsLon;
		final int bsLat;
		final long time;

		CdmaCellVO(int nid, int sid, int bsid, int bsLon, int bsLat, long time) {
			this.nid = nid;
			this.sid = sid;
			this.bsid = bsid;
			this.bsLon = bsLon;
			this.bsLat = bsLat;
			this.time = time;
		}

		boolean isValid() {
			return putil.BaseUtil.isValidCdma(sid, bsid, nid);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CdmaCellVO))
				return false;
			CdmaCellVO c = (CdmaCellVO) o;
			return c.nid == nid && c.sid == sid && c.bsid == bsid;
		}

		@Override
		public int hashCode() {
			return (nid * 31 + sid) * 31 + bsid;
		}
	}

	static class SignalStrengthVO {
		public int cdmaDbm;
		public int cdmaEcio;
		public int evdoDbm;
		public int evdoEcio;
		public int evdoSnr;
		public int gsmBitErrorRate;
		public int gsmSignalStrength;
	}

	/** Every cell seen, each as {type, flag, 0, mcc/sid, mnc/bsid, lac/nid/psc, cid} (putil.LocateUtil). */
	static class AllCellListVO {
		final List<int[]> cells = new ArrayList<int[]>();

		void addCell(int[] cell) {
			cells.add(cell);
		}
	}

	static class CellInfoGroupVO {
		long gainTime;
		String mccMnc;

		void setGainTime(long gainTime) {
			this.gainTime = gainTime;
		}

		void setMccMnc(String mccMnc) {
			this.mccMnc = mccMnc;
		}
	}

	static class WifiMInfo {
		long gainTime;
		LinkedWifiVO linkedWifi;

		void setGainTime(long gainTime) {
			this.gainTime = gainTime;
		}

		void setLinkedWifi(LinkedWifiVO linkedWifi) {
			this.linkedWifi = linkedWifi;
		}
	}

	/** A last fix from the system: accuracy in whole metres, time in ms since 1970. */
	static class LocInfo {
		final double lon;
		final double lat;
		final int acc;
		final long time;

		LocInfo(double lon, double lat, int acc, long time) {
			this.lon = lon;
			this.lat = lat;
			this.acc = acc;
			this.time = time;
		}
	}

	static class GpsInfo {
		final double lon;
		final double lat;
		final double alt;
		final float acc;
		final long time;
		final float speed;
		final float bearing;
		final long now;
		String type;

		GpsInfo(double lon, double lat, double alt, float acc, long time, float speed, float bearing, long now) {
			this.lon = lon;
			this.lat = lat;
			this.alt = alt;
			this.acc = acc;
			this.time = time;
			this.speed = speed;
			this.bearing = bearing;
			this.now = now;
		}

		void setType(String type) {
			this.type = type;
		}
	}
}
