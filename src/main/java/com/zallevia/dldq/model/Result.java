/*
 * A mutable holder for one server reply: a success flag, the message text, and the data part still
 * as raw JSON text, which a caller has to decode itself.
 */
package com.zallevia.dldq.model;

/**
 * 服务器返回结果，由DldqUtils.parseResult填写
 */
public class Result {

	private boolean success;// 请求是否成功（statusCode为200）
	private String message;// 服务器返回的提示信息
	private String data;// data字段的原始JSON文本

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
