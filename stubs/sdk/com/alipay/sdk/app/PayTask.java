// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app.PayTask), which shows Alipay's pay
// screen and answers how it ended. No Alipay is on this device, so no payment can be made: every
// order ends cancelled (resultStatus 6001), in Alipay's result format.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={操作已经取消。};result={}";
	}
}
