// Stand-in for Tencent Map SDK (com.tencent.tencentmap.mapsdk.map.Projection): turns map points into
// pixels of a MapView, in the Web Mercator projection that map tiles use (256-pixel tiles).
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Point;

public class Projection {

	static final int TILE_SIZE = 256;
	private static final double EQUATOR_METRES = 40075016.686;
	private static final double MAX_LATITUDE = 85.05112878;

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/** Where the point is on the view, in pixels from its top left; into out when it is not null. */
	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mapView.getMapCenter();
		double size = worldSize(mapView.getZoomLevel());
		out.x = (int) Math.round(worldX(point, size) - worldX(center, size) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(point, size) - worldY(center, size) + mapView.getHeight() / 2.0);
		return out;
	}

	/** Pixels that so many metres span on the equator; away from it, divide by cos(latitude). */
	public float metersToEquatorPixels(float metres) {
		return (float) (metres * worldSize(mapView.getZoomLevel()) / EQUATOR_METRES);
	}

	static double worldSize(int zoom) {
		return TILE_SIZE * Math.pow(2, zoom);
	}

	static double worldX(GeoPoint point, double size) {
		return (point.getLongitudeE6() / 1e6 + 180) / 360 * size;
	}

	static double worldY(GeoPoint point, double size) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, point.getLatitudeE6() / 1e6));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}
}
