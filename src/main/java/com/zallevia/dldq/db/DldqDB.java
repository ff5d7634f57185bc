/*
 * Writes the logged-in user's profile into the users content provider, then updates or deletes it
 * by user id. moveUserInfoToDB copies each User field into ContentValues under the DldqSettings
 * column names and reports the inserted Uri through OnInsertLoaded. The update and delete methods
 * address a single row through getContentUri. Each method wraps its resolver call in a Runnable
 * but calls run() directly, so the work finishes on the caller's thread before the method returns.
 */
package com.zallevia.dldq.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.zallevia.dldq.model.User;

/**
 * 用户信息数据库操作类
 */
public class DldqDB {

	/**
	 * The listener is called once with whatever Uri the provider returns from insert, so it must
	 * not be null.
	 */
	public static void moveUserInfoToDB(Context context, User user,
			final OnInsertLoaded listener) {
		final ContentValues values = new ContentValues();
		final ContentResolver cr = context.getContentResolver();
		values.put(DldqSettings.USER_ID, user.getUserId());
		values.put(DldqSettings.HX_UID, user.getHxUId());// 环信ID
		values.put(DldqSettings.SEND_ID, user.getSendId());
		values.put(DldqSettings.USER_CODE, user.getUserCode());
		values.put(DldqSettings.MODIFY_TIMES, user.getModifyTimes());
		values.put(DldqSettings.NICKNAME, user.getNickName());
		values.put(DldqSettings.PASSWORD, user.getPassword());
		values.put(DldqSettings.PAY_PASSWORD, user.getPayPassword());
		values.put(DldqSettings.REALNAME, user.getRealName());
		values.put(DldqSettings.SEX, user.getSex());
		values.put(DldqSettings.BORNDATE, user.getBorndate());
		values.put(DldqSettings.PHONE, user.getPhone());
		values.put(DldqSettings.EMAIL, user.getEmail());
		values.put(DldqSettings.POSTAL_ADDRESS, user.getPostalAddress());
		values.put(DldqSettings.AVATAR, user.getAvatar());
		values.put(DldqSettings.SIGNATURE, user.getSignature());
		values.put(DldqSettings.STAR_POINT, user.getStarPoint());
		values.put(DldqSettings.ROLE_TYPE, user.getRoleType());
		values.put(DldqSettings.BUYER_TYPE, user.getBuyerType());
		values.put(DldqSettings.COUNTRY_CODE, user.getCountryCode());
		values.put(DldqSettings.COUNTRY_NAME, user.getCountryName());
		values.put(DldqSettings.CITY_NAME, user.getCityName());
		values.put(DldqSettings.AREA, user.getArea());
		values.put(DldqSettings.RANDOM_NUM, user.getRandomNum());
		values.put(DldqSettings.REGISTER_TIME, user.getRegisterTime());
		values.put(DldqSettings.COMPLAINTS_COUNT, user.getComplaintsCount());
		values.put(DldqSettings.FOLLOW_COUNT, user.getFollowCount());
		values.put(DldqSettings.FANS_COUNT, user.getFansCount());
		values.put(DldqSettings.HONOR_RANK, user.getHonorRank());

		new Runnable() {
			@Override
			public void run() {
				Uri uri = cr.insert(DldqSettings.USER_CONTENT_URI, values);
				// ContentResolver.insert may return null if the provider creates no row, so
				// listeners should check the Uri before using it.
				listener.onInsertLoaded(uri);
			}
		}.run();
	}

	/**
	 * 将userId拼接在地址里面
	 */
	static Uri getContentUri(long userId) {
		// Appends the id as a path segment; for example, userId 42 gives USER_CONTENT_URI followed
		// by /42, which the update and delete methods pass as the target.
		return Uri.parse(DldqSettings.USER_CONTENT_URI + "/" + userId);
	}

	/**
	 * 更新用户表中单个字段到数据库
	 */
	public static void updateUserSingleInfo(Context context,String property, String value, final long userId) {
		final ContentValues values = new ContentValues();
		final ContentResolver cr = context.getContentResolver();
		// property must be one of the DldqSettings column names, and the value is stored as a
		// String.
		values.put(property, value);
		new Runnable() {
			@Override
			public void run() {
				// Selection and selection arguments are null, so the target is chosen by the Uri
				// alone.
				cr.update(getContentUri(userId), values, null, null);
			}
		}.run();
	}

	
	/**
	 * 更新用户表的多个字段到数据库
	 */
	public static void updateUserMultiInfo(Context context, ContentValues values, final long user_id) {
		final ContentResolver cr = context.getContentResolver();
		new Runnable() {
			@Override
			public void run() {
				cr.update(getContentUri(user_id), values, null, null);
			}
		}.run();
	}

	/**
	 * 删除数据库中用户表信息
	 */
	public static void deleteUserInfo(Context context , final long userId) {
		final ContentResolver cr = context.getContentResolver();

		new Runnable() {
			@Override
			public void run() {
				// Removes whatever the provider maps to this user Uri; the count of deleted rows
				// is not passed back to the caller.
				cr.delete(getContentUri(userId), null, null);
			}
		}.run();
	}

	/** 插入完成回调接口 */
	public interface OnInsertLoaded {
		/** 返回新插入记录的Uri */
		void onInsertLoaded(Uri uri);
	}

}
