// Stand-in for Tencent Map SDK (com.tencent.tencentmap.mapsdk.map.Overlay): something drawn over the
// map. MapView calls draw each time it draws itself.
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Canvas;

public abstract class Overlay {

	protected void draw(Canvas canvas, MapView mapView) {
	}
}
