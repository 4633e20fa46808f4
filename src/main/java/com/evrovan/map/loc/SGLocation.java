package com.evrovan.map.loc;

import android.os.SystemClock;

import org.json.JSONObject;

/**
 * One locate result: a fix (type 4 GPS, 5 net) or an error (code 1 deny, 2 fail, 3 timeout).
 */
public class SGLocation {
	public static final byte TYPE_GPS = 4;
	public static final byte TYPE_NET = 5;
	public static final int ERROR_DENY = 1;
	public static final int ERROR_FAIL = 2;
	public static final int ERROR_TIMEOUT = 3;

	private final byte type;
	private final int errorCode;
	private final String errorMsg;
	private long createTime = System.currentTimeMillis();
	private long createClock = SystemClock.elapsedRealtime();
	private double longitude;
	private double latitude;
	private Coord coord = Coord.SG;

	public float accuracy;
	public float speed;
	public float bearing;
	public double altitude;
	public String province = "";
	public String city = "";
	public String county = "";
	public String address = "";
	public byte confidence;
	/** The server's answer, for a net fix. */
	public JSONObject resp;
	public int wifiChangeState;

	public SGLocation(byte type) {
		this.type = type;
		this.errorCode = 0;
		this.errorMsg = null;
	}

	public SGLocation(int errorCode, String errorMsg) {
		this.type = 0;
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public boolean hasError() {
		return errorCode != 0;
	}

	/** SystemClock.elapsedRealtime() when this result was made. */
	public long getCreateClock() {
		return createClock;
	}

	/**
	 * Sets the position in coord. A GPS fix comes in WGS-84 and is converted to coord; the server's
	 * net fix is already given in coord.
	 */
	public void setLonLat(double lon, double lat, Coord coord) {
		double[] xy = type == TYPE_GPS ? coord.fromWgs84(lon, lat) : new double[] { lon, lat };
		this.longitude = xy[0];
		this.latitude = xy[1];
		this.coord = coord;
	}

	/** Distance in metres between two positions. */
	public static double distance(SGLocation a, SGLocation b) {
		double[] p = a.coord.toDegrees(a.longitude, a.latitude);
		double[] q = b.coord.toDegrees(b.longitude, b.latitude);
		if (p[0] == q[0] && p[1] == q[1])
			return 0;
		double d = putil.Convertor_LL_Mer.DistanceLL(p[0], p[1], q[0], q[1]);
		// acos of a rounding error just above 1 for two very close points
		return Double.isNaN(d) ? 0 : d;
	}

	/** The old position and its details, with the new result's time. */
	public static SGLocation copyFrom(SGLocation newLoc, SGLocation oldLoc) {
		SGLocation loc = new SGLocation(oldLoc.type);
		loc.longitude = oldLoc.longitude;
		loc.latitude = oldLoc.latitude;
		loc.coord = oldLoc.coord;
		loc.accuracy = oldLoc.accuracy;
		loc.speed = oldLoc.speed;
		loc.bearing = oldLoc.bearing;
		loc.altitude = oldLoc.altitude;
		loc.province = oldLoc.province;
		loc.city = oldLoc.city;
		loc.county = oldLoc.county;
		loc.address = oldLoc.address;
		loc.confidence = oldLoc.confidence;
		loc.resp = oldLoc.resp;
		loc.wifiChangeState = newLoc.wifiChangeState;
		loc.createTime = newLoc.createTime;
		loc.createClock = newLoc.createClock;
		return loc;
	}

	public long getCreateTime() {
		return createTime;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public Coord getCoord() {
		return coord;
	}

	public double getAltitude() {
		return altitude;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public float getBearing() {
		return bearing;
	}

	public float getSpeed() {
		return speed;
	}

	public byte getType() {
		return type;
	}

	public byte getConfidence() {
		return confidence;
	}

	public String getAddress() {
		return address;
	}

	/** The country the server names ("country" in its answer), or "". */
	public String getCountry() {
		return resp == null ? "" : resp.optString("country", "");
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getCounty() {
		return county;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	@Override
	public String toString() {
		return hasError() ? "SGLocation[error " + errorCode + " " + errorMsg + "]"
				: "SGLocation[" + type + " " + longitude + "," + latitude + " " + coord + " " + address + "]";
	}
}
