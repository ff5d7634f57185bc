// Stand-in for Tencent Map SDK (com.tencent.tencentmap.mapsdk.map.MapController): moves and zooms
// its MapView.
package com.tencent.tencentmap.mapsdk.map;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoom) {
		mapView.setZoomLevel(zoom);
	}

	/** Centres the map on the point (at once; there is no animation). */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}
}
