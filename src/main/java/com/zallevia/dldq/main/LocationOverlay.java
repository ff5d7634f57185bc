package com.zallevia.dldq.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.tencent.tencentmap.mapsdk.map.GeoPoint;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.Overlay;
import com.tencent.tencentmap.mapsdk.map.Projection;

/**
 * 定位图层: the marker on the located point, with a circle as wide as the fix's accuracy.
 * Nothing is drawn until setGeoCoords is called.
 */
public class LocationOverlay extends Overlay {

	private Bitmap mMarker;
	private float mAccuracy;
	private GeoPoint mGeoPoint;
	private Paint mFillPaint;
	private Paint mEdgePaint;

	public LocationOverlay(Bitmap marker) {
		mMarker = marker;
		mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(0x301E78FF);
		mEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mEdgePaint.setStyle(Paint.Style.STROKE);
		mEdgePaint.setStrokeWidth(2);
		mEdgePaint.setColor(0x801E78FF);
	}

	/** Metres. */
	public void setAccuracy(float accuracy) {
		mAccuracy = accuracy;
	}

	public void setGeoCoords(GeoPoint point) {
		mGeoPoint = point;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView) {
		if (mGeoPoint == null) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point point = projection.toPixels(mGeoPoint, null);
		// Mercator stretches distances by 1/cos(latitude) away from the equator.
		double latitude = Math.toRadians(mGeoPoint.getLatitudeE6() / 1e6);
		float radius = (float) (projection.metersToEquatorPixels(mAccuracy) / Math.cos(latitude));
		canvas.drawCircle(point.x, point.y, radius, mFillPaint);
		canvas.drawCircle(point.x, point.y, radius, mEdgePaint);
		// The marker's tip, at the middle of its bottom edge, stands on the point.
		canvas.drawBitmap(mMarker, point.x - mMarker.getWidth() / 2f, point.y - mMarker.getHeight(), null);
	}
}
