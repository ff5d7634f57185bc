// Stand-in for Tencent Map SDK (com.tencent.tencentmap.mapsdk.map.MapView). Tencent's map tiles
// can't be had: this draws plain ground with the overlays over it at the current centre and zoom.
package com.tencent.tencentmap.mapsdk.map;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	/** Tiananmen, Beijing, until the map is moved. */
	private GeoPoint center = new GeoPoint(39908700, 116397500);
	private int zoom = 10;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void addOverlay(Overlay overlay) {
		overlays.add(overlay);
		invalidate();
	}

	/** The stand-in has no zoom buttons. */
	public void setBuiltInZoomControls(boolean on) {
	}

	void setZoomLevel(int level) {
		zoom = level;
		invalidate();
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xEF, 0xEB, 0xE3));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this);
		}
	}
}
