// Stand-in for Tencent Map SDK (com.tencent.tencentmap.mapsdk.map.GeoPoint): a point on the map in
// microdegrees.
package com.tencent.tencentmap.mapsdk.map;

public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
