/*
 * Shows a Tencent map in one of two modes chosen by the "latitude" intent extra. A nonzero value
 * displays that passed-in point together with the longitude extra. A zero value tracks the
 * device's own position while the screen is resumed, and the right action bar button returns the
 * latest fix to the caller as a result. onResume and onPause start and stop location updates, and
 * each fix moves the map and the marker overlay and sets the latitude, longitude and address
 * fields that sendLocation reads.
 */
package com.zallevia.dldq.main;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.zallevia.dldq.R;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.tencentmap.mapsdk.map.GeoPoint;
import com.tencent.tencentmap.mapsdk.map.MapActivity;
import com.tencent.tencentmap.mapsdk.map.MapView;

/**
 * 腾讯地图
 */
@SuppressWarnings("deprecation")
public class TecentMapActivity extends MapActivity implements TencentLocationListener, View.OnClickListener {

	private MapView mMapView;
	private LocationOverlay mLocationOverlay;
	private TencentLocationManager mLocationManager;
	private TextView mNextView;
	private ImageView mBackBtn;
	private TextView mTitle;
	/**
	 * Both stay 0 until a point is passed in or a fix arrives; a latitude of 0 selects picking
	 * mode.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private ProgressDialog progressDialog;
	private String address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tecent_map);

		mLocationManager = TencentLocationManager.getInstance(this);
		
		Intent intent = getIntent();
		// Longitude is read only when latitude is nonzero, since 0 means no point was passed.
		latitude = intent.getDoubleExtra("latitude", 0);
		if (latitude != 0){
			longitude = intent.getDoubleExtra("longitude", 0);
		}
		
		initViews();
		
		initMapView();
	}
	
	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setTextColor(Color.BLACK);
		mTitle.setText(R.string.location_message);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		// The send button appears only in picking mode.
		if (latitude == 0) {
			//发地理位置
			mNextView.setText(R.string.send_str);
			mNextView.setOnClickListener(this);
			mNextView.setVisibility(View.VISIBLE);
		} else {
			//显示对方地理位置
			mNextView.setVisibility(View.GONE);
		}
	}
	
	private void initMapView() {
		mMapView = (MapView) findViewById(R.id.mapviewOverlay);
		mMapView.setBuiltInZoomControls(true);
		// Both modes start at zoom level 17; the built-in controls let the user change it.
		mMapView.getController().setZoom(17);
		Bitmap bmpMarker = BitmapFactory.decodeResource(getResources(), R.drawable.icon_marka);
		// One overlay draws the marker bitmap at a point with an accuracy; both modes reuse it.
		mLocationOverlay = new LocationOverlay(bmpMarker);
		mMapView.addOverlay(mLocationOverlay);
	}

	@Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        startLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
        stopLocation();
    }
	
	/**
	 * Wait dialog shown until the first location callback. It cannot be closed by touching
	 * outside; cancelling it, such as with the back key, finishes the activity.
	 */
	private void showMapWithLocationClient() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在确定你的位置...");
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Log.d("map", "cancel retrieve location");
				finish();
			}
		});
		progressDialog.show();
	}
	
	@Override
	public void onClick(View v) {
		if (v == mBackBtn) {
			finish();
		} else if (v == mNextView) {
			//发送地理位置
			sendLocation();
		}
	}

	/**
	 * Returns the last fix to the caller inside the launching intent with RESULT_OK. Before any
	 * fix has arrived these are 0, 0 and a null address.
	 */
	public void sendLocation() {
		Intent intent = getIntent();
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		intent.putExtra("address", address);
		setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	@Override
	public void onLocationChanged(TencentLocation location, int error, String reason) {
		// Closed on every callback, whether or not the fix succeeded.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		// On an error the map and the stored fields keep their earlier values.
		if (error == TencentLocation.ERROR_OK) {
			// 定位成功			
			mMapView.getController().animateTo(of(location));
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			address = location.getAddress();
			mLocationOverlay.setAccuracy(location.getAccuracy());
			mLocationOverlay.setGeoCoords(of(location));
			mMapView.invalidate();
		}
	}

	@Override
	public void onStatusUpdate(String name, int status, String desc) {
		
	}
	
	private void startLocation() {
		// A passed-in location is drawn with a fixed accuracy of 30 and requests no updates. The
		// intent is asked, because latitude also holds the device's own fix once one arrived.
		if (getIntent().getDoubleExtra("latitude", 0) != 0) {
			mMapView.getController().animateTo(of(latitude, longitude));
			mLocationOverlay.setAccuracy(30);
			mLocationOverlay.setGeoCoords(of(latitude, longitude));
			mMapView.invalidate();
		} else {
			showMapWithLocationClient();
			// Asks for a new fix every 5000 ms while resumed.
			TencentLocationRequest request = TencentLocationRequest.create();
			request.setInterval(5000);
			mLocationManager.requestLocationUpdates(request, this);
		}
	}
	
	private void stopLocation() {
        mLocationManager.removeUpdates(this);
        // startLocation shows a new wait dialog on resume.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
	
	/**
	 * Converts degrees to the integer microdegrees GeoPoint takes; the cast drops any fraction, so
	 * 30.5 becomes 30500000.
	 */
	private static GeoPoint of(TencentLocation location) {
        return new GeoPoint(
                (int) (location.getLatitude() * 1e6),
                (int) (location.getLongitude() * 1e6)
        );
    }

    /**
     * Same conversion for the stored or passed-in coordinates.
     */
    private static GeoPoint of(double latitude, double longitude) {
        return new GeoPoint(
                (int) (latitude * 1e6),
                (int) (longitude * 1e6)
        );
    }

}
