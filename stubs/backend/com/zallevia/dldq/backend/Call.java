// Stand-in for the app's server (backend): one router request, its params and helpers to answer it.
package com.zallevia.dldq.backend;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public class Call {
	public final Backend backend;
	public final Store store;
	public final String method;
	/** The request's params (query and url-encoded body together). */
	public final Map<String, String> params;
	/** The reply's "message" on success; a method may set its own. */
	public String message = "操作成功";

	Call(Backend backend, String method, Map<String, String> params) {
		this.backend = backend;
		this.store = backend.store();
		this.method = method;
		this.params = params;
	}

	/** The param's value, or null when it is absent. */
	public String param(String name) {
		return params.get(name);
	}

	public String param(String name, String def) {
		String v = params.get(name);
		return v == null ? def : v;
	}

	/** The param's trimmed value; refuses with "<label>不能为空" when absent or blank. */
	public String need(String name, String label) {
		String v = params.get(name);
		if (v == null || v.trim().isEmpty())
			throw new Refusal(label + "不能为空");
		return v.trim();
	}

	/** The param as a number; def when absent or blank; refuses when it is not a number. */
	public int intParam(String name, int def) {
		String v = params.get(name);
		if (v == null || v.trim().isEmpty())
			return def;
		try {
			return (int) Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			throw new Refusal("参数格式错误：" + name);
		}
	}

	/** The user named by the "userId" param (the app's way of saying who is calling), or null. */
	public JsonObject userOrNull() {
		return store.table("users").get(params.get("userId"));
	}

	/** The calling user (param "userId"); refuses with LOGIN_OFF when the id names no user. */
	public JsonObject user() {
		JsonObject u = userOrNull();
		if (u == null)
			throw new Refusal(Refusal.LOGIN_OFF, "用户不存在，请重新登录");
		return u;
	}

	/** A stored image path ("/img/a.png") as a URL on this server; full URLs stay as they are. */
	public String url(String path) {
		return backend.url(path);
	}

	/** A URL the app sends (this server's, or the UpYun host's) as the path stored for it. */
	public String localPath(String url) {
		return backend.localPath(url);
	}

	/**
	 * Page "currentPage" (1-based, default 1) of the list, "pageSize" (default defaultSize) items long;
	 * empty past the end.
	 */
	public <T> List<T> page(List<T> all, int defaultSize) {
		int page = Math.max(1, intParam("currentPage", 1));
		int size = Math.max(1, intParam("pageSize", defaultSize));
		int from = Math.min(all.size(), (page - 1) * size);
		int to = Math.min(all.size(), from + size);
		return all.subList(from, to);
	}

	public void log(String line) {
		store.log(line);
	}
}
