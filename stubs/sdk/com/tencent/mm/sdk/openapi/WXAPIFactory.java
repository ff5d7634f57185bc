// Stand-in for the WeChat SDK (old libammsdk, com.tencent.mm.sdk.openapi). No WeChat app is on this
// device: the app id is taken, but no request reaches WeChat and no API level is supported.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new NoWeChatApi();
	}

	private static class NoWeChatApi implements IWXAPI {

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			return false;
		}

		@Override
		public int getWXAppSupportAPI() {
			return 0;
		}
	}
}
