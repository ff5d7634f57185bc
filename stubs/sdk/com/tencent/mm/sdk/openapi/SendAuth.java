// Stand-in for the WeChat SDK (old libammsdk, com.tencent.mm.sdk.openapi): signing in with WeChat.
package com.tencent.mm.sdk.openapi;

public class SendAuth {

	public static class Req extends BaseReq {

		public String scope;
		public String state;
	}
}
