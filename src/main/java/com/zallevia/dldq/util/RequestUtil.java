/*
 * Sends server requests through one shared asynchronous HTTP client and hands each reply to an
 * OnDataLoadedListener as JSON text, or null when the device is offline or the request fails. Both
 * request methods target REQUEST_URL itself; getParams supplies the fields every request shares,
 * to which callers add their own. Each reply handler is held in RUNNING from the moment it is
 * passed to the client until its onFinish runs.
 */
package com.zallevia.dldq.util;

import android.util.Log;

import com.zallevia.dldq.main.DldqApplication;
import com.zallevia.dldq.main.OnDataLoadedListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RequestUtil {
	
	// 正式服务器环境URL地址
	public static final String REQUEST_URL = System.getProperty("dldq.router.url", "http://server.example:8080/router");
	
	// 我的积分历史记录
	public static final String SHOW_POINT_HISTORY = "http://server.example:9091/appuser/detail/markscore?userId=";
	
	// 积分分享、赚好评链接
	public static final String SHARE_TO_WEIXIN_URL = "http://server.example:8080/share/spread?appKey=android&userId=";
	
	// 商品分享微信链接地址
	public static final String SHARE_GOOD_TO_WEIXIN_URL = "http://server.example:8080/share/goods?appKey=android&userId=";
	
	// 用户协议
	public static final String USER_AGREEMENT = "http://server.example:8080/protocol";
	
	/**
	 * 全球地址
	 */
	public static final String COUNTRY_AREA = "index.php?c=mobile&a=conarea";
	
	/**
	 * 获取验证码
	 */
	public static final String GET_VERTIFY_CODE = "index.php?c=mobile&a=sendimcode";
	
	/**
	 * 验证用户名
	 */
	public static final String VERTIFY_PHONE = "index.php?c=mobile&a=checkUserName";

	/**
	 * 用户注册
	 */
	public static final String USER_REGISTER = "index.php?c=mobile&a=register";

	/**
	 * 用户登录
	 */
	public static final String USER_LOGIN = "index.php?c=mobile&a=login";
	
	/**
	 * 登出
	 */
	public static final String LOGIN_OFF = "index.php?c=mobile&a=logout";
	
	/**
	 * 修改用户信息
	 */
	public static final String UPDATE_USERINFO = "index.php?c=mobile&a=updateuserinfo";
	
	/**
	 * 产品信息
	 */
	public static final String PRODUCT_INFO = "index.php?c=mobile&a=getGoodsListByPageNum";
	
	/**
	 * 获取验证码（找回密码）
	 */
	public static final String FORGET_PASSWORD_VERTIFY_CODE = "index.php?c=mobile&a=forgetpassword";
	
	/**
	 * 重置密码（找回密码）
	 */
	public static final String RESET_PASSWORD = "index.php?c=mobile&a=resetpassword";
	
	/**
	 * 重置密码（登录状态下使用）
	 */
	public static final String LOGIN_RESET_PASSWORD = "index.php?c=mobile&a=userOldPwdResetPwd";
	
	/**
	 * One client shared by every request made through this class.
	 */
	private static final AsyncHttpClient INSTANCE = new AsyncHttpClient();
	
	// loopj 1.4.4 holds a reply handler only weakly while the reply waits for the main thread, so a
	// garbage collection then loses the reply: each handler is kept here until it has finished
	private static final Set<AsyncHttpResponseHandler> RUNNING = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());
	
	/**
	 * Returns its argument so a handler can be registered inline; each handler's onFinish removes
	 * it again, so the set holds only requests still in flight.
	 */
	private static AsyncHttpResponseHandler keep(final AsyncHttpResponseHandler handler) {
		RUNNING.add(handler);
		return handler;
	}
	
	/**
	 * Joins a path constant to the router URL with a slash, e.g. USER_LOGIN gives REQUEST_URL +
	 * "/index.php?c=mobile&a=login"; the two request methods below send to REQUEST_URL without
	 * calling it.
	 */
	public static String getUrl(String url) {
		return REQUEST_URL + "/" + url;
	}
	
	/**  post请求    线程操作**/
	public static void requestResultPost(RequestParams params,
			final OnDataLoadedListener listener) {
		// Offline, no request is made: the message is shown and the listener gets null at once on
		// the calling thread. POST checks with isNetworkAvailable, GET with checkNetWork.
		if (!DldqUtils.isNetworkAvailable(DldqApplication.applicationContext)) {
			DldqUtils.showNoNetWork(DldqApplication.applicationContext);
			if (listener != null) {
				listener.onDataLoaded(null);
			}
		} else {
			// the parameters stay out of the log: login and password requests carry the password
			Log.e("netlog", "POST-------request");
			INSTANCE.post(REQUEST_URL, params, keep(new JsonHttpResponseHandler(){
				
				@Override
				public void onFinish() {
					// Runs after either success or failure, so the handler leaves RUNNING in both
					// cases.
					RUNNING.remove(this);
				}
				
				@Override
				public void onSuccess(JSONObject data) {
					// The listener receives the parsed reply object turned back into a JSON
					// string.
					super.onSuccess(data);
					Log.e("netlog", "POST--------" + data.toString());
					if (listener != null) {
						listener.onDataLoaded(data.toString());
					}
				}
				
				@Override
				public void onFailure(Throwable e, JSONObject data) {
					// A failure shows the connection error and passes null, the same value as the
					// offline path, so callers need only one check for missing data.
					super.onFailure(e, data);
					DldqUtils.showConnectionError(DldqApplication.applicationContext);
					if (listener != null) {
						listener.onDataLoaded(null);
					}
				}
				
				// loopj hands a failure whose body is not JSON (an error page) to this form
				@Override
				public void onFailure(Throwable e, String content) {
					// The cast picks the JSONObject overload; a bare null would fit both forms and
					// not compile. Both failure forms thus end in one message and one null
					// callback.
					onFailure(e, (JSONObject) null);
				}
			}));
		}
	}
	
	/**  get请求    线程操作**/
	public static void requestResultGet(RequestParams params,
			final OnDataLoadedListener listener) {
		if (!DldqUtils.checkNetWork(DldqApplication.applicationContext)) {
			DldqUtils.showNoNetWork(DldqApplication.applicationContext);
			if (listener != null) {
				listener.onDataLoaded(null);
			}
		} else {
			Log.e("netlog", "GET-------request: " + params);
			INSTANCE.get(REQUEST_URL, params, keep(new JsonHttpResponseHandler(){
				
				@Override
				public void onFinish() {
					RUNNING.remove(this);
				}
				
				@Override
				public void onSuccess(JSONObject data) {
					super.onSuccess(data);
					Log.e("netlog", "GET--------" + data.toString());
					if (listener != null) {
						listener.onDataLoaded(data.toString());
					}
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					// Single place for GET failures: connection error shown, listener given null.
					super.onFailure(error, content);
					DldqUtils.showConnectionError(DldqApplication.applicationContext);
					if (listener != null) {
						listener.onDataLoaded(null);
					}
				}
				
				// loopj hands a failure with no body (server unreachable) to this form
				@Override
				public void onFailure(Throwable error, JSONObject data) {
					// Forwards to the String form; the cast is needed for the same overload reason
					// as in the POST handler.
					onFailure(error, (String) null);
				}
				
			}));
		}
	}
	
	/**
	 * Builds the fields shared by every request; a new RequestParams is made per call, so callers
	 * can add to it freely.
	 */
	public static RequestParams getParams() {
		RequestParams params = new RequestParams();
		params.put("appKey", "android");
		params.put("v", "1.0");
		params.put("messageFormat", "json");
		params.put("locale", "zh_CN");
		// One timestamp feeds both signCode and timeStamp so they match; reading the clock twice
		// could let them differ by a millisecond.
		String timeStamp = System.currentTimeMillis() + "";
		params.put("signCode", DldqUtils.getSignCode(timeStamp));
		params.put("timeStamp", timeStamp);
		return params;
	}
 
}
