// Stand-in for Tencent Location SDK (com.tencent.map.geolocation): one position fix.
package com.tencent.map.geolocation;

public interface TencentLocation {

	int ERROR_OK = 0;
	/** No provider of the device had a position. */
	int ERROR_UNKNOWN = 404;

	double getLatitude();

	double getLongitude();

	/** Metres. */
	float getAccuracy();

	/** The street address, or null when none is known. */
	String getAddress();
}
