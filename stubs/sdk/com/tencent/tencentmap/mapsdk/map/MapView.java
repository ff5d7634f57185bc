// Stand-in for Tencent Map SDK (com.tencent.tencentmap.mapsdk.map.MapView). Tencent's map tiles
// can't be had: this draws plain ground with the tile grid of the current centre and zoom, and the
// overlays over it, and offers the zoom buttons.
package com.tencent.tencentmap.mapsdk.map;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

public class MapView extends FrameLayout {

	static final int MIN_ZOOM = 4;
	static final int MAX_ZOOM = 18;

	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final Paint gridPaint = new Paint();
	/** Tiananmen, Beijing, until the map is moved. */
	private GeoPoint center = new GeoPoint(39908700, 116397500);
	private int zoom = 10;
	private ZoomControls zoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		gridPaint.setColor(Color.rgb(0xD6, 0xD1, 0xC7));
		gridPaint.setStrokeWidth(1);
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

	/** Shows or hides the +/- buttons at the bottom right. */
	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setZoomLevel(zoom + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setZoomLevel(zoom - 1);
				}
			});
			addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.RIGHT));
			updateZoomButtons();
		} else if (!on && zoomControls != null) {
			removeView(zoomControls);
			zoomControls = null;
		}
	}

	void setZoomLevel(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		updateZoomButtons();
		invalidate();
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	private void updateZoomButtons() {
		if (zoomControls != null) {
			zoomControls.setIsZoomInEnabled(zoom < MAX_ZOOM);
			zoomControls.setIsZoomOutEnabled(zoom > MIN_ZOOM);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xEF, 0xEB, 0xE3));
		// The tile edges, so that moving and zooming show.
		double size = Projection.worldSize(zoom);
		double left = Projection.worldX(center, size) - getWidth() / 2.0;
		double top = Projection.worldY(center, size) - getHeight() / 2.0;
		int tile = Projection.TILE_SIZE;
		for (double x = Math.ceil(left / tile) * tile; x < left + getWidth(); x += tile) {
			canvas.drawLine((float) (x - left), 0, (float) (x - left), getHeight(), gridPaint);
		}
		for (double y = Math.ceil(top / tile) * tile; y < top + getHeight(); y += tile) {
			canvas.drawLine(0, (float) (y - top), getWidth(), (float) (y - top), gridPaint);
		}
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this);
		}
	}
}
