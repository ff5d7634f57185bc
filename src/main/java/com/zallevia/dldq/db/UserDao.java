/*
 * Stores the chat friend list in the hx_users table of the database held by DldqDatabaseHelper,
 * swapping the whole list in one transaction.
 */
package com.zallevia.dldq.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zallevia.dldq.model.HxUser;

import java.util.List;

/**
 * 环信好友Dao类
 */
public class UserDao {

	/**
	 * Must match the name in USERNAME_TABLE_CREATE.
	 */
	public static final String TABLE_NAME = "hx_users";

	// 环信用户名（主键）
	public static final String COLUMN_NAME_ID = "username";

	// 昵称
	public static final String COLUMN_NAME_NICK = "nick";

	private DldqDatabaseHelper dbHelper;

	public UserDao(Context context) {
		dbHelper = DldqDatabaseHelper.getInstance(context);
	}

	/**
	 * 保存好友列表：表中原有的好友全部替换为这份列表
	 */
	public synchronized void saveContactList(List<HxUser> contactList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.beginTransaction();
			try {
				// Delete and inserts share one transaction: if any step throws, endTransaction
				// runs without setTransactionSuccessful and the old rows stay.
				db.delete(TABLE_NAME, null, null);
				for (HxUser user : contactList) {
					ContentValues values = new ContentValues();
					values.put(COLUMN_NAME_ID, user.getUsername());
					// A null or empty nick puts no nick value in the row.
					if (!TextUtils.isEmpty(user.getNick())) {
						values.put(COLUMN_NAME_NICK, user.getNick());
					}
					// replace, not insert, so a row that conflicts with an earlier one from the
					// same list takes its place instead of failing.
					db.replace(TABLE_NAME, null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
}
