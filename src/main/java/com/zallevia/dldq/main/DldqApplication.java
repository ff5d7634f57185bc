/*
 * Sets up process-wide services when the application starts and holds the state pages share: the
 * logged-in User, the contact map, the WeChat API object, and the chat account name and password
 * kept in the "hxInfo" preferences. Other code reaches it through the static getInstance.
 */
package com.zallevia.dldq.main;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zallevia.dldq.model.HxUser;
import com.zallevia.dldq.model.User;

import java.util.Map;

public class DldqApplication extends Application {
	public static Context applicationContext;
	private static DldqApplication instance;

	// 聊天账号（环信）保存的首选项
	private static final String HX_PREFERENCE_NAME = "hxInfo";
	private static final String PREF_USERNAME = "username";
	private static final String PREF_PWD = "pwd";

	private User mUser;
	private Map<String, HxUser> mContactList;
	private IWXAPI mWeixinApi;

	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = this;
		// instance is set here, so getInstance returns null until the application's onCreate has
		// run.
		instance = this;

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options).build();
		// The loader is configured before any page calls displayImage, with memory and disk
		// caching on by default.
		ImageLoader.getInstance().init(config);

		mWeixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
		mWeixinApi.registerApp("YOUR_WEIXIN_APP_ID");
	}

	public static DldqApplication getInstance() {
		return instance;
	}

	public User getLoginUser() {
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}

	private SharedPreferences getHxPreferences() {
		return getSharedPreferences(HX_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public String getUserName() {
		// Null means no chat account was saved; ChatActivity then skips its automatic login.
		return getHxPreferences().getString(PREF_USERNAME, null);
	}

	public void setUserName(String username) {
		// commit writes synchronously, so the value is stored when the call returns.
		getHxPreferences().edit().putString(PREF_USERNAME, username).commit();
	}

	public String getPassword() {
		return getHxPreferences().getString(PREF_PWD, null);
	}

	public void setPassword(String pwd) {
		getHxPreferences().edit().putString(PREF_PWD, pwd).commit();
	}

	public void setContactList(Map<String, HxUser> contactList) {
		mContactList = contactList;
	}

	public IWXAPI getWeixinApi() {
		return mWeixinApi;
	}
}
