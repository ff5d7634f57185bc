/*
 * Persists app settings and cached data in one private SharedPreferences file through a single
 * shared instance. getInstance builds the instance on its first call and takes a fresh editor from
 * the file on every call. Each setter puts its value through that static editor and commits at
 * once, while getters read straight from the file with a fixed default. Flags, numbers and strings
 * are stored directly, the current user as Gson JSON, and the chat map and push list as
 * Java-serialized bytes wrapped in Base64 text; refresh-time setters take no argument and record
 * the moment they are called.
 */
package com.zallevia.dldq.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zallevia.dldq.model.JPushModel;
import com.zallevia.dldq.model.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class PreferenceUtils {
	/**
	 * Created by the first getInstance call and kept for the life of the process; the Context
	 * passed to later calls is not used to reopen the file.
	 */
	private static PreferenceUtils mPreferenceUtils = null;
	// 首选项名字
	public static final String PREFERENCE_NAME = "saveInfo";

	// 当前登录用户信息的保存
	private String CURRENT_USERS_INFO = "current_users_info";

	// 设置通知
	private String SHARED_KEY_SETTING_NOTIFICATION = "shared_key_setting_notification";
	// 设置提示音
	private String SHARED_KEY_SETTING_SOUND = "shared_key_setting_sound";
	// 设置震动
	private String SHARED_KEY_SETTING_VIBRATE = "shared_key_setting_vibrate";
	// 设置免提话筒
	private String SHARED_KEY_SETTING_SPEAKER = "shared_key_setting_speaker";

	// 登录方式
	private String LOGIN_TYPE = "login_type";
	
	// 默认地址
	private String DEFAULT_ADDRESS = "default_address";

	// 聊天列表
	private String CHAT_HISTORY_USERS_INFO = "chat_history_users_info";

	// 推送
	private String PUSH_HISTORY_INFO = "push_history_info";
	// 未读通知数量
	private String PUSH_HISTORY_COUNT = "push_history_count";
	
	// 最后一次刷新时间
	private String PRODUCT_LAST_REFRESH_TIME = "product_last_refresh_time";
	/**
	 * Each refresh-time key holds the System.currentTimeMillis() of the last matching set call.
	 * The string values, not the field names, are the keys on disk, so changing a value leaves
	 * data saved under the old key unreachable.
	 */
	private String MY_FOLLOW_LAST_REFRESH_TIME = "my_follow_last_refresh_time";
	private String MY_FANS_LAST_REFRESH_TIME = "my_fans_last_refresh_time";
	private String MY_RELEASE_LAST_REFRESH_TIME = "my_release_last_refresh_time";
	private String TA_FOLLOW_LAST_REFRESH_TIME = "ta_follow_last_refresh_time";
	private String TA_FANS_LAST_REFRESH_TIME = "ta_fans_last_refresh_time";
	private String TA_RELEASE_LAST_REFRESH_TIME = "ta_release_last_refresh_time";
	
	private String MY_APPLY_LAST_REFRESH_TIME = "my_apply_last_refresh_time";
	private String MY_ORDER_LAST_REFRESH_TIME = "my_order_last_refresh_time";
	private String MY_WISHES_LAST_REFRESH_TIME = "my_wishes_last_refresh_time";
	private String FOUND_BUYER_LAST_REFRESH_TIME = "found_buyer_last_refresh_time";
	private String FOUND_STROLL_LAST_REFRESH_TIME = "found_stroll_last_refresh_time";
	private String FOUND_MORE_LAST_REFRESH_TIME = "found_more_last_refresh_time";
	
	// 绑定支付宝
	private String BIND_ALIPAY_ACCOUNT = "bind_aplipay_account";

	// 是否首次使用
	private String FIRST_USAGING = "first_usaging";

	/**
	 * Static and assigned in the constructor, so every instance method reads the same file.
	 */
	private static SharedPreferences mSharedPreferences;
	/**
	 * Replaced by every getInstance call; all setters write through whichever editor the latest
	 * call produced.
	 */
	private static SharedPreferences.Editor editor;

	private PreferenceUtils(Context cxt) {
		mSharedPreferences = cxt.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
	}

	public static PreferenceUtils getInstance(Context cxt) {
		if (mPreferenceUtils == null) {
			mPreferenceUtils = new PreferenceUtils(cxt);
		}
		// Taken on every call, not just the first, so each caller starts from an editor with no
		// pending changes left by an older one.
		editor = mSharedPreferences.edit();
		return mPreferenceUtils;
	}

	public void clearPreferences() {
		// clear() drops every key in the file, including the saved user, settings, login type and
		// all refresh times, and commit() writes the change synchronously before returning.
		editor.clear().commit();
	}

	/**
	 * 设置通知
	 * 
	 * @param enabled
	 */
	public void setSettingMsgNotification(boolean enabled) {
		editor.putBoolean(SHARED_KEY_SETTING_NOTIFICATION, enabled);
		editor.commit();
	}

	public boolean getSettingMsgNotification() {
		// Defaults to true when the key was never written, so notifications count as on for a new
		// install; the sound, vibrate and speaker getters follow the same rule.
		return mSharedPreferences.getBoolean(SHARED_KEY_SETTING_NOTIFICATION,
				true);
	}

	/**
	 * 设置声音
	 * 
	 * @param enabled
	 */
	public void setSettingMsgSound(boolean enabled) {
		editor.putBoolean(SHARED_KEY_SETTING_SOUND, enabled);
		editor.commit();
	}

	public boolean getSettingMsgSound() {
		return mSharedPreferences.getBoolean(SHARED_KEY_SETTING_SOUND, true);
	}

	/**
	 * 设置震动
	 * @param enabled
	 */
	public void setSettingMsgVibrate(boolean enabled) {
		editor.putBoolean(SHARED_KEY_SETTING_VIBRATE, enabled);
		editor.commit();
	}

	public boolean getSettingMsgVibrate() {
		return mSharedPreferences.getBoolean(SHARED_KEY_SETTING_VIBRATE, true);
	}

	/**
	 * 设置免提话筒
	 * @param enabled
	 */
	public void setSettingMsgSpeaker(boolean enabled) {
		editor.putBoolean(SHARED_KEY_SETTING_SPEAKER, enabled);
		editor.commit();
	}

	public boolean getSettingMsgSpeaker() {
		return mSharedPreferences.getBoolean(SHARED_KEY_SETTING_SPEAKER, true);
	}

	/**
	 * 商品列表最后刷新时间保存
	 */
	public void setProductLastRefreshTime() {
		// Records the time of the call itself, not a time passed in by the caller.
		editor.putLong(PRODUCT_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getProductLastRefreshTime() {
		// When nothing was saved the default is the current time, so a list never refreshed
		// reports now: a read at 12:00:05 with no stored value returns 12:00:05 rather than zero.
		// The other refresh getters share this default.
		return mSharedPreferences.getLong(PRODUCT_LAST_REFRESH_TIME, System.currentTimeMillis());
	}

	/**
	 * 我的关注最后刷新时间保存
	 */
	public void setMyFollowLastRefreshTime() {
		editor.putLong(MY_FOLLOW_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getMyFollowLastRefreshTime() {
		return mSharedPreferences.getLong(MY_FOLLOW_LAST_REFRESH_TIME, System.currentTimeMillis());
	}
	
	/**
	 * 我的粉丝最后刷新时间保存
	 */
	public void setMyFansLastRefreshTime() {
		editor.putLong(MY_FANS_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getMyFansLastRefreshTime() {
		return mSharedPreferences.getLong(MY_FANS_LAST_REFRESH_TIME, System.currentTimeMillis());
	}
	
	/**
	 * 他的关注最后刷新时间保存
	 */
	public void setTaFollowLastRefreshTime() {
		editor.putLong(TA_FOLLOW_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getTaFollowLastRefreshTime() {
		return mSharedPreferences.getLong(TA_FOLLOW_LAST_REFRESH_TIME, System.currentTimeMillis());
	}
	
	/**
	 * 他的粉丝最后刷新时间保存
	 */
	public void setTaFansLastRefreshTime() {
		editor.putLong(TA_FANS_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getTaFansLastRefreshTime() {
		return mSharedPreferences.getLong(TA_FANS_LAST_REFRESH_TIME, System.currentTimeMillis());
	}
	
	/**
	 * 我的看场最后刷新时间保存
	 */
	public void setMyReleaseLastRefreshTime() {
		editor.putLong(MY_RELEASE_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getMyReleaseLastRefreshTime() {
		return mSharedPreferences.getLong(MY_RELEASE_LAST_REFRESH_TIME, System.currentTimeMillis());
	}

	/**
	 * 他的看场最后刷新时间保存
	 */
	public void setTaReleaseLastRefreshTime() {
		editor.putLong(TA_RELEASE_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getTaReleaseLastRefreshTime() {
		return mSharedPreferences.getLong(TA_RELEASE_LAST_REFRESH_TIME, System.currentTimeMillis());
	}
	
	
	/**
	 * 登陆方式
	 */
	public void setLoginType(int type) {
		editor.putInt(LOGIN_TYPE, type);
		editor.commit();
	}

	public int getLoginType() {
		// Returns 1 when no login type has been saved.
		return mSharedPreferences.getInt(LOGIN_TYPE, 1);
	}
	
	/**
	 * 默认地址
	 */
	public void setDefaultAddress(String address) {
		editor.putString(DEFAULT_ADDRESS, address);
		editor.commit();
	}

	public String getDefaultAddress() {
		// Null until an address has been saved.
		return mSharedPreferences.getString(DEFAULT_ADDRESS, null);
	}
	
	/**
	 * 求看最后刷新时间保存
	 */
	public void setMyAppliesLastRefreshTime() {
		editor.putLong(MY_APPLY_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getMyAppliesLastRefreshTime() {
		return mSharedPreferences.getLong(MY_APPLY_LAST_REFRESH_TIME, System.currentTimeMillis());
	}
	
	/**
	 * 现货最后刷新时间保存
	 */
	public void setMyOrdersLastRefreshTime() {
		editor.putLong(MY_ORDER_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getMyOrdersLastRefreshTime() {
		return mSharedPreferences.getLong(MY_ORDER_LAST_REFRESH_TIME, System.currentTimeMillis());
	}
	
	/**
	 * 心愿单最后刷新时间保存
	 */
	public void setMyWishesLastRefreshTime() {
		editor.putLong(MY_WISHES_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getMyWishesLastRefreshTime() {
		return mSharedPreferences.getLong(MY_WISHES_LAST_REFRESH_TIME, System.currentTimeMillis());
	}
	
	/**
	 * 找买家最后刷新时间保存
	 */
	public void setFoundBuyerLastRefreshTime() {
		editor.putLong(FOUND_BUYER_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getFoundBuyerLastRefreshTime() {
		return mSharedPreferences.getLong(FOUND_BUYER_LAST_REFRESH_TIME, System.currentTimeMillis());
	}
	
	/**
	 * 赶集最后刷新时间保存
	 */
	public void setFoundStrollLastRefreshTime() {
		editor.putLong(FOUND_STROLL_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getFoundStrollLastRefreshTime() {
		return mSharedPreferences.getLong(FOUND_STROLL_LAST_REFRESH_TIME, System.currentTimeMillis());
	}
	
	/**
	 * 发现更多最后刷新时间保存
	 */
	public void setFoundMoreLastRefreshTime() {
		editor.putLong(FOUND_MORE_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getFoundMoreLastRefreshTime() {
		return mSharedPreferences.getLong(FOUND_MORE_LAST_REFRESH_TIME, System.currentTimeMillis());
	}

	/**
	 * 未读通知数量
	 * 
	 * @param count
	 */
	public void setUnreadMsgCount(String count) {
		// The count is kept as text; getUnreadMsgCount returns null until one is saved, and
		// clearPushListInfo leaves it in place.
		editor.putString(PUSH_HISTORY_COUNT, count);
		editor.commit();
	}

	public String getUnreadMsgCount() {
		return mSharedPreferences.getString(PUSH_HISTORY_COUNT, null);

	}

	/**
	 * 聊天列表保存
	 */
	public void setChatListInfo(Map<String, User> map) {
		// The map and every User in it are written with Java serialization into a growable buffer
		// that starts at 3000 bytes. If any value cannot be serialized, the IOException is caught
		// and printed and the previously stored map stays unchanged.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(3000);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(map);
			// SharedPreferences holds only strings, so the bytes become Base64 text; its
			// characters are plain ASCII, so the default charset keeps them unchanged.
			String wordBase64 = new String(Base64.encodeBase64(baos.toByteArray()));
			editor.putString(CHAT_HISTORY_USERS_INFO, wordBase64);
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverses setChatListInfo: Base64 text back to bytes, then deserialization. Returns null when
	 * nothing is stored or when reading fails, for example when the stored bytes no longer match
	 * the User class; the cast to Map<String, User> is unchecked.
	 */
	public Map<String, User> getChatListInfo() {
		String wordBase64 = mSharedPreferences.getString(
				CHAT_HISTORY_USERS_INFO, null);
		Map<String, User> map = null;
		if (wordBase64 != null) {
			byte[] base64Bytes = Base64.decodeBase64(wordBase64.getBytes());
			ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
			try {
				ObjectInputStream ois = new ObjectInputStream(bais);
				map = (Map<String, User>) ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/** 当前登陆用户信息保存 **/
	public void saveCurrentUserInfo(User user) {
		Gson gson = new Gson();
		// Stored as Gson JSON rather than serialized bytes, so getCurrentUserInfo rebuilds it
		// field by field with Gson.
		String userJson = gson.toJson(user);
		editor.putString(CURRENT_USERS_INFO, userJson);
		editor.commit();
	}

	/**
	 * Null when no user is saved, including after clearUserInfo or clearPreferences.
	 */
	public User getCurrentUserInfo() {
		User user = null;
		String userJson = mSharedPreferences.getString(CURRENT_USERS_INFO,
				null);
		if (userJson != null) {
			Gson gson = new Gson();
			user = gson.fromJson(userJson, User.class);
		}
		return user;
	}

	/**
	 * 消息推送
	 **/
	// 保存推送的消息
	public void savePushListInfo(List<JPushModel> list) {
		// A null or empty list returns without writing, so the previously saved list stays; only
		// clearPushListInfo removes it.
		if (list != null && !list.isEmpty()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(3000);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(list);
				String wordBase64 = new String(
						Base64.encodeBase64(baos.toByteArray()));
				editor.putString(PUSH_HISTORY_INFO, wordBase64);
				editor.commit();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 读取保存的消息
	public List<JPushModel> getPushListInfo() {
		// Same Base64 and deserialization path as getChatListInfo; returns null when nothing is
		// stored or decoding fails.
		String wordBase64 = mSharedPreferences.getString(PUSH_HISTORY_INFO,
				null);
		List<JPushModel> list = null;
		if (wordBase64 != null) {
			byte[] base64Bytes = Base64.decodeBase64(wordBase64.getBytes());
			ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
			try {
				ObjectInputStream ois = new ObjectInputStream(bais);
				list = (List<JPushModel>) ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	// 消息读取完后 清除存储的消息
	public void clearPushListInfo() {
		// Removes only the saved list; the unread count under its own key stays.
		editor.remove(PUSH_HISTORY_INFO);
		editor.commit();
	}

	// 清除当前用户
	public void clearUserInfo() {
		// Removes only the saved user; settings, login type and refresh times remain.
		editor.remove(CURRENT_USERS_INFO);
		editor.commit();
	}
	
	/** 最后一次绑定支付宝的时间
	 */
	public void setBindAlipayTime() {
		// The value saved is the time of the call in milliseconds.
		editor.putLong(BIND_ALIPAY_ACCOUNT, System.currentTimeMillis());
		editor.commit();
	}

	public Long getBindAlipayTime() {
		// Returns -1 when never set, which no call time can produce, so callers can tell an unset
		// value from a recorded time.
		return mSharedPreferences.getLong(BIND_ALIPAY_ACCOUNT, -1);
	}

	/** 是否首次使用（引导页）
	 */
	public void setFirstUsaging(boolean firstUsaging) {
		// The caller decides the value; nothing in this class changes it on its own.
		editor.putBoolean(FIRST_USAGING, firstUsaging);
		editor.commit();
	}

}
