// Stand-in for Tencent Location SDK (com.tencent.map.geolocation.TencentLocationManager). Tencent's
// own positioning service can't be had; this asks Android's LocationManager for the newest last
// known position of its providers, and Android's Geocoder for the address. With no position, the
// listener gets TencentLocation.ERROR_UNKNOWN. Coordinates are as Android gives them (WGS84).
package com.tencent.map.geolocation;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class TencentLocationManager {

	private static TencentLocationManager instance;

	private final Context context;
	private final LocationManager locationManager;
	private final Handler handler;
	private final Map<TencentLocationListener, Runnable> updates = new HashMap<TencentLocationListener, Runnable>();

	private TencentLocationManager(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		handler = new Handler(Looper.getMainLooper());
	}

	public static synchronized TencentLocationManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new TencentLocationManager(app);
		}
		return instance;
	}

	/**
	 * The listener hears on the main thread, first at once and then every request interval,
	 * until removeUpdates. Answers 0 (the request was taken).
	 */
	public int requestLocationUpdates(final TencentLocationRequest request, final TencentLocationListener listener) {
		removeUpdates(listener);
		Runnable update = new Runnable() {
			@Override
			public void run() {
				deliver(listener);
				handler.postDelayed(this, request.getInterval());
			}
		};
		updates.put(listener, update);
		handler.post(update);
		// This stub answers 0 whatever the request; Tencent's SDK answers a non-zero code when it
		// can't take the request.
		return 0;
	}

	public void removeUpdates(TencentLocationListener listener) {
		Runnable update = updates.remove(listener);
		if (update != null) {
			handler.removeCallbacks(update);
		}
	}

	private void deliver(TencentLocationListener listener) {
		Location best = null;
		String reason;
		try {
			// Only cached positions are read and no provider is asked for a new fix, so the same
			// position can come back every interval, unlike Tencent's SDK, which locates the
			// device anew.
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
			reason = "no position known";
		} catch (SecurityException e) {
			reason = "location permission not granted";
		}
		if (best == null) {
			listener.onLocationChanged(null, TencentLocation.ERROR_UNKNOWN, reason);
		} else {
			listener.onLocationChanged(new Fix(best, addressOf(best)), TencentLocation.ERROR_OK, "OK");
		}
	}

	private String addressOf(Location location) {
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (found == null || found.isEmpty()) {
				return null;
			}
			Address address = found.get(0);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				sb.append(address.getAddressLine(i));
			}
			return sb.length() == 0 ? null : sb.toString();
		} catch (IOException e) {
			return null;
		}
	}

	private static class Fix implements TencentLocation {

		private final Location location;
		private final String address;

		Fix(Location location, String address) {
			this.location = location;
			this.address = address;
		}

		@Override
		public double getLatitude() {
			return location.getLatitude();
		}

		@Override
		public double getLongitude() {
			return location.getLongitude();
		}

		@Override
		public float getAccuracy() {
			return location.getAccuracy();
		}

		@Override
		public String getAddress() {
			return address;
		}
	}
}
