// Stand-in for Tencent Location SDK (com.tencent.map.geolocation): where position fixes are sent.
package com.tencent.map.geolocation;

public interface TencentLocationListener {

	/** error is TencentLocation.ERROR_OK when location holds a fix; reason says why otherwise. */
	void onLocationChanged(TencentLocation location, int error, String reason);

	void onStatusUpdate(String name, int status, String desc);
}
