package com.evrovan.map.loc;

/**
 * The coordinate systems a fix can be given in. GPS reads WGS-84; GCJ02 is the offset system of maps
 * in China (putil.Convertor_LL_Mer.LL2GCJ02); SG is the vendor map's own plane, Mercator metres of the
 * GCJ-02 position (putil.Convertor_LL_Mer.LL2Mer), x east and y north.
 */
public enum Coord {
	SG, GCJ02, WGS84;

	/** Converts a WGS-84 position to this system: {x, y}, longitude first. */
	double[] fromWgs84(double lon, double lat) {
		if (this == WGS84)
			return new double[] { lon, lat };
		double[] gcj = putil.Convertor_LL_Mer.LL2GCJ02(lon, lat);
		return this == GCJ02 ? gcj : putil.Convertor_LL_Mer.LL2Mer(gcj[0], gcj[1]);
	}

	/** Degrees {lon, lat} of a position in this system (SG metres go back through Mer2LL). */
	double[] toDegrees(double x, double y) {
		return this == SG ? putil.Convertor_LL_Mer.Mer2LL(x, y) : new double[] { x, y };
	}
}
