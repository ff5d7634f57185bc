/*
 * Defines and creates the local SQLite database holding the users table, the hx_users friend
 * table, the new_friends_msgs invite table and the push_models notification table. One helper is
 * shared through getInstance and built on the application context; JPushModelDao gets its
 * connections from it. onCreate builds all four tables at version 2, while onUpgrade only adds the
 * currentUserId column for databases created at version 1. closeDB closes the connection and drops
 * the shared instance, so the next getInstance call opens a fresh helper.
 */
package com.zallevia.dldq.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 用户信息数据库帮助类
 */
public class DldqDatabaseHelper extends SQLiteOpenHelper {
	// 数据库名称和版本
	private static final String DATABASE_NAME = "dldq.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases, so each
	 * increase needs a matching branch there.
	 */
	private static final int DATABASE_VERSION = 2;
	// 创建users表
	private static final String USER_TABLE = "CREATE TABLE " + "users"
			+ " (_id INTEGER PRIMARY KEY," + DldqSettings.USER_ID + " TEXT,"
			+ DldqSettings.HX_UID + " TEXT," + DldqSettings.SEND_ID + " TEXT,"
			+ DldqSettings.USER_CODE + " TEXT," + DldqSettings.MODIFY_TIMES
			+ " TEXT," + DldqSettings.NICKNAME + " TEXT,"
			+ DldqSettings.PASSWORD + " TEXT," + DldqSettings.PAY_PASSWORD
			+ " TEXT," + DldqSettings.REALNAME + " TEXT," + DldqSettings.SEX
			+ " TEXT," + DldqSettings.BORNDATE + " TEXT," + DldqSettings.PHONE
			+ " TEXT," + DldqSettings.EMAIL + " TEXT,"
			+ DldqSettings.POSTAL_ADDRESS + " TEXT," + DldqSettings.AVATAR
			+ " TEXT," + DldqSettings.SIGNATURE + " TEXT,"
			+ DldqSettings.STAR_POINT + " TEXT," + DldqSettings.ROLE_TYPE
			+ " TEXT," + DldqSettings.BUYER_TYPE + " TEXT,"
			+ DldqSettings.COUNTRY_CODE + " TEXT,"
			+ DldqSettings.COUNTRY_NAME + " TEXT," + DldqSettings.CITY_NAME
			+ " TEXT," + DldqSettings.AREA + " TEXT,"
			+ DldqSettings.RANDOM_NUM + " TEXT," + DldqSettings.REGISTER_TIME
			+ " TEXT," + DldqSettings.COMPLAINTS_COUNT + " TEXT,"
			+ DldqSettings.FOLLOW_COUNT + " TEXT," + DldqSettings.FANS_COUNT
			+ " TEXT," + DldqSettings.HONOR_RANK + " TEXT" + ");";

	/**
	 * Must stay equal to the table name written literally in USER_TABLE.
	 */
	public static final String TABLE_USERS = "users";
	// 环信好友表
	private static final String USERNAME_TABLE_CREATE = "CREATE TABLE hx_users (nick TEXT, username TEXT PRIMARY KEY);";

	// 好友邀请消息表
	private static final String INIVTE_MESSAGE_TABLE_CREATE = "CREATE TABLE new_friends_msgs (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, groupid TEXT, groupname TEXT, reason TEXT, status INTEGER, isInviteFromMe INTEGER, time TEXT); ";

	// 消息通知记录表
	private static final String JPUSHMODEL_TABEL_CREATE = "CREATE TABLE push_models  ( "
			+ "_id INTEGER PRIMARY KEY,"
			+ "currentUserId TEXT,"
			+ "type TEXT,"
			+ "timeStamp TEXT,"
			+ "fromUserId TEXT,"
			+ "avatar TEXT,"
			+ "nickName TEXT,"
			+ "goodsId TEXT,"
			+ "goodsImg TEXT,"
			+ "content TEXT," + "roleType TEXT," + "goodsImgNum TEXT);";

	/**
	 * Shared helper, created on first getInstance call and reset to null by closeDB.
	 */
	private static DldqDatabaseHelper INSTANCE;

	private DldqDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static DldqDatabaseHelper getInstance(Context context) {
		if (INSTANCE == null) {
			// Keeping the application context means the helper does not hold on to the caller's
			// activity or service.
			INSTANCE = new DldqDatabaseHelper(context.getApplicationContext());
		}
		return INSTANCE;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(USER_TABLE);
		db.execSQL(USERNAME_TABLE_CREATE);
		db.execSQL(INIVTE_MESSAGE_TABLE_CREATE);
		db.execSQL(JPUSHMODEL_TABEL_CREATE);
	}

	// 版本升级
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A database created at version 1 lacks currentUserId in push_models; upgrading from 1 to
		// 2 runs this ALTER once, and existing rows get NULL in the new column.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE " + JPushModelDao.TABLE_NAME
					+ " ADD COLUMN " + JPushModelDao.COLUMN_CURRENT_USER_ID
					+ " TEXT");
		}
	}

	// 关闭数据库
	public void closeDB() {
		if (INSTANCE != null) {
			try {
				SQLiteDatabase db = INSTANCE.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clearing the field makes a later getInstance build a new helper instead of returning
			// the closed one.
			INSTANCE = null;
		}
	}
}
