// Stand-in for the WeChat SDK (old libammsdk, com.tencent.mm.sdk.openapi): the link to the WeChat app.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	/** Whether WeChat took the request. */
	boolean sendReq(BaseReq req);

	/** The API level of the WeChat app on the device; 0 when there is none. */
	int getWXAppSupportAPI();
}
