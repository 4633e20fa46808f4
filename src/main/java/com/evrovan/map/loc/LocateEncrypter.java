package com.evrovan.map.loc;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request's wire encoding: the basis as JSON, in URL-safe unpadded Base64 (the form's "data").
 */
class LocateEncrypter {
	private final LocateBasis2 basis;

	LocateEncrypter(LocateBasis2 basis) {
		this.basis = basis;
	}

	/** The encoded request, or null when the basis cannot be written. */
	String build() {
		try {
			JSONObject json = new JSONObject();
			putil.BaseUtil.optPut(json, "coord", basis.coord == null ? null : basis.coord.name());
			json.put("flag", basis.showflag);
			putil.BaseUtil.optPut(json, "key", basis.userSmKey);
			putil.BaseUtil.optPut(json, "pv", basis.productVersion);
			putil.BaseUtil.optPut(json, "pn", basis.productName);
			putil.BaseUtil.optPut(json, "did", basis.deviceId);
			putil.BaseUtil.optPut(json, "sid", basis.subscriberId);
			putil.BaseUtil.optPut(json, "model", basis.model);
			putil.BaseUtil.optPut(json, "uuid", basis.uuid == null ? null : putil.Base64Encoder.encodeToString(basis.uuid));
			putil.BaseUtil.optPut(json, "op", basis.networkOperator);
			putil.BaseUtil.optPut(json, "sim", basis.simOperator);
			json.put("nt", basis.networkType);
			json.put("pt", basis.phoneType);
			json.put("roam", basis.isNetworkRoaming);
			if (basis.scanRcd != null) {
				JSONArray aps = new JSONArray();
				for (pdomain.WifiVO w : basis.scanRcd.wifis) {
					JSONObject ap = new JSONObject();
					putil.BaseUtil.optPut(ap, "mac", w.bssid);
					putil.BaseUtil.optPut(ap, "ssid", w.ssid);
					ap.put("level", w.level);
					ap.put("freq", w.frequency);
					aps.put(ap);
				}
				json.put("wifi", aps);
				json.put("wifiTime", basis.scanRcd.time);
			}
			if (basis.hostWifi != null) {
				JSONObject host = new JSONObject();
				putil.BaseUtil.optPut(host, "mac", basis.hostWifi.bssid);
				putil.BaseUtil.optPut(host, "ssid", basis.hostWifi.ssid);
				host.put("rssi", basis.hostWifi.rssi);
				json.put("host", host);
			}
			JSONArray cells = new JSONArray();
			if (basis.allCellGroup != null) {
				for (int[] cell : basis.allCellGroup.cells) {
					JSONArray c = new JSONArray();
					for (int v : cell)
						c.put(v);
					cells.put(c);
				}
			}
			json.put("cells", cells);
			if (basis.historyGsmCellLs != null) {
				JSONArray gsm = new JSONArray();
				for (pdomain.GsmCellVO c : basis.historyGsmCellLs)
					gsm.put(new JSONArray().put(c.lac).put(c.cid).put(c.time));
				json.put("gsm", gsm);
			}
			if (basis.historyCdmaCellls != null) {
				JSONArray cdma = new JSONArray();
				for (pdomain.CdmaCellVO c : basis.historyCdmaCellls)
					cdma.put(new JSONArray().put(c.nid).put(c.sid).put(c.bsid).put(c.bsLon).put(c.bsLat).put(c.time));
				json.put("cdma", cdma);
			}
			putil.BaseUtil.optPut(json, "gps", locInfo(basis.lastGpsLocation));
			putil.BaseUtil.optPut(json, "net", locInfo(basis.lastNetworkLocation));
			return putil.Base64Encoder.encodeToString(putil.BaseUtil.getUTF8Bytes(json.toString()));
		} catch (Exception e) {
			putil.LogUtil.log("LocateEncrypter: " + e);
			return null;
		}
	}

	private static JSONObject locInfo(pdomain.LocInfo loc) throws Exception {
		if (loc == null)
			return null;
		return new JSONObject().put("x", loc.lon).put("y", loc.lat).put("r", loc.acc).put("t", loc.time);
	}
}
