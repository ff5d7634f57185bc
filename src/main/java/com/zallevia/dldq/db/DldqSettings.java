/*
 * Names the columns of the users table and the content Uri through which DldqDB reaches it.
 * DldqDatabaseHelper builds the table from these names and DldqDB keys its ContentValues with
 * them. Because onCreate runs only for a new database, renaming a constant changes the column name
 * on new installs only.
 */
package com.zallevia.dldq.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Extending BaseColumns brings in _ID, which matches the _id primary key the helper declares for
 * the users table.
 */
public interface DldqSettings extends BaseColumns {
	/**
	 * Base Uri for the users table; DldqDB.getContentUri appends a user id to it to address one
	 * row.
	 */
	public static final Uri USER_CONTENT_URI = Uri
			.parse("content://com.zallevia.dldq/users");

	// 用户id
	public static final String USER_ID = "user_id";
	// 环信id
	public static final String HX_UID = "hx_uid";
	/**
	 * Filled from User.getSendId() and stored as TEXT, like every other users column.
	 */
	public static final String SEND_ID = "send_id";
	// 用户编码
	public static final String USER_CODE = "user_code";
	// 更新时间
	public static final String MODIFY_TIMES = "modify_times";
	// 昵称
	public static final String NICKNAME = "nickname";
	// 密码
	public static final String PASSWORD = "password";
	// 支付密码
	public static final String PAY_PASSWORD = "pay_password";
	// 真实姓名
	public static final String REALNAME = "realname";
	// 性别
	public static final String SEX = "sex";
	// 生日日期
	public static final String BORNDATE = "borndate";
	// 手机号码
	public static final String PHONE = "phone";
	// 邮箱
	public static final String EMAIL = "email";
	// 收寄地址
	public static final String POSTAL_ADDRESS = "postal_address";
	// 头像
	public static final String AVATAR = "avatar";
	// 个性签名
	public static final String SIGNATURE = "signature";
	// 信用积分
	public static final String STAR_POINT = "star_point";
	// 角色
	public static final String ROLE_TYPE = "role_type";
	// 买手标识
	public static final String BUYER_TYPE = "buyer_type";
	// 国家编码
	public static final String COUNTRY_CODE = "country_code";
	// 国家名称
	public static final String COUNTRY_NAME = "country_name";
	// 城市名称
	public static final String CITY_NAME = "city_name";
	// 区域
	public static final String AREA = "area";
	// 随机标识
	public static final String RANDOM_NUM = "random_num";
	// 注册时间
	public static final String REGISTER_TIME = "register_time";
	// 投诉总数
	public static final String COMPLAINTS_COUNT = "complaints_count";
	// 关注数
	public static final String FOLLOW_COUNT = "follow_count";
	// 粉丝数
	public static final String FANS_COUNT = "fans_count";
	// 荣誉等级
	public static final String HONOR_RANK = "honor_rank";
	// 品牌match的id
	public static final String BRAND = "brandMatchList";
	// 标签match的id
	public static final String LABEL = "tagsMatchList";

}
