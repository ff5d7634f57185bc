package com.zallevia.dldq.util;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/** 又拍云表单上传的 policy 与签名 */
public class UpYunUtils {

	/**
	 * 生成 policy：保存路径、过期时间、空间名的 JSON，再做 Base64
	 */
	public static String makePolicy(String saveKey, long expiration, String bucket)
			throws UpYunException {
		try {
			JSONObject json = new JSONObject();
			json.put("save-key", saveKey);
			json.put("expiration", expiration);
			json.put("bucket", bucket);
			return Base64.encodeToString(json.toString().getBytes(), Base64.NO_WRAP);
		} catch (JSONException e) {
			throw new UpYunException(10, e.getMessage());
		}
	}

	/**
	 * 签名：MD5 十六进制小写
	 */
	public static String signature(String source) {
		return DldqUtils.signature(source);
	}
}
