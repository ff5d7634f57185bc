package com.zallevia.dldq.model;

/**
 * 支付宝支付结果
 * PayTask.pay返回的字符串形如：resultStatus={9000};memo={...};result={...}
 * resultStatus：9000支付成功、8000等待确认、其他为失败（6001用户取消）
 */
public class AlipayResult {

	public String resultStatus;

	public AlipayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		// Parts are name={value} joined by ";". A value runs up to the next "};", or to the last
		// "}" for the final part, so a "}" inside memo or result does not cut it short.
		int pos = 0;
		int len = rawResult.length();
		while (pos < len) {
			int open = rawResult.indexOf("={", pos);
			if (open < 0) {
				break;
			}
			String name = rawResult.substring(pos, open).trim();
			int close = rawResult.indexOf("};", open + 2);
			if (close < 0) {
				close = rawResult.lastIndexOf('}');
				if (close < open + 2) {
					break;
				}
			}
			if ("resultStatus".equals(name)) {
				resultStatus = rawResult.substring(open + 2, close);
			}
			pos = close + 2;
		}
	}
}
