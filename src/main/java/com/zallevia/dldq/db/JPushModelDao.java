/*
 * Stores and reads push notification records in the push_models table through the shared
 * DldqDatabaseHelper. saveJPushMessage inserts one record and returns its new row id.
 * getJPushMessagesList reads back only the rows whose currentUserId matches the logged-in user,
 * newest first. deleteMessage removes one row and clearTable removes all rows. The column
 * constants must match the names in the helper's push_models CREATE statement and its version-2
 * upgrade.
 */
package com.zallevia.dldq.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallevia.dldq.main.DldqApplication;
import com.zallevia.dldq.model.JPushModel;

import java.util.ArrayList;
import java.util.List;

/**
 * JPush通知Dao类
 */
public class JPushModelDao {

	/**
	 * Also used by DldqDatabaseHelper.onUpgrade when it adds the currentUserId column.
	 */
	public static final String TABLE_NAME = "push_models";

	// id
	public static final String COLUMN_NAME_ID = "_id";
	/**
	 * Rows written before that upgrade hold NULL here, so they never match the per-user query in
	 * getJPushMessagesList.
	 */
	public static final String COLUMN_CURRENT_USER_ID = "currentUserId";

	// 消息类型
	public static final String COLUMN_TYPE = "type";

	// 通知时间戳
	public static final String COLUMN_TIMESTAMP = "timeStamp";

	// 消息发送者id
	public static final String COLUMN_FROM_USER_ID = "fromUserId";

	// 发送者头像
	public static final String COLUMN_AVATAR = "avatar";

	// 发送者名称
	public static final String COLUMN_NICKNAME = "nickName";

	// 商品ID
	public static final String COLUMN_GOODS_ID = "goodsId";

	// 通知中的商品图片
	public static final String COLUMN_GOODS_IMG = "goodsImg";

	// 通知内容
	public static final String COLUMN_CONTENT = "content";

	// 角色类型
	public static final String COLUMN_ROLE_TYPE = "roleType";

	// 总商品图片数量
	public static final String COLUMN_GOODS_IMG_NUM = "goodsImgNum";

	/**
	 * Singleton from getInstance, so every DAO instance works through the same helper.
	 */
	private DldqDatabaseHelper dbHelper;

	public JPushModelDao(Context context) {
		dbHelper = DldqDatabaseHelper.getInstance(context);
	}

	/**
	 * 存储JPush通知消息
	 */
	public synchronized Integer saveJPushMessage(JPushModel jpushModel) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Stays -1 when the database is not open, which tells the caller nothing was saved.
		int id = -1;
		if (db.isOpen()) {
			ContentValues values = new ContentValues();

			values.put(COLUMN_TYPE, jpushModel.getType());
			values.put(COLUMN_CURRENT_USER_ID, jpushModel.getCurrentUserId());
			values.put(COLUMN_TIMESTAMP, jpushModel.getTimeStamp());
			values.put(COLUMN_FROM_USER_ID, jpushModel.getFromUserId());
			values.put(COLUMN_AVATAR, jpushModel.getAvatar());
			values.put(COLUMN_NICKNAME, jpushModel.getNickName());
			values.put(COLUMN_GOODS_ID, jpushModel.getGoodsId());
			values.put(COLUMN_GOODS_IMG, jpushModel.getGoodsImg());
			values.put(COLUMN_CONTENT, jpushModel.getContent());
			values.put(COLUMN_ROLE_TYPE, jpushModel.getRoleType());
			values.put(COLUMN_GOODS_IMG_NUM, jpushModel.getGoodsImgNum());

			db.insert(TABLE_NAME, null, values);
			// last_insert_rowid() is per connection, and synchronized keeps another save on this
			// object from running between the insert and this query; the from clause yields one
			// identical row per table row, so only the first is read.
			Cursor _id_Cursor = db.rawQuery(
					"select last_insert_rowid() from " + TABLE_NAME, null);
			if (_id_Cursor.moveToFirst())
				id = _id_Cursor.getInt(0);
			_id_Cursor.close();
		}
		return id;
	}

	/**
	 * 获取当前用户的全部JPush通知消息
	 * */
	public List<JPushModel> getJPushMessagesList() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<JPushModel> jpushs = new ArrayList<JPushModel>();
		if (db.isOpen()) {
			// Requires a logged-in user, since getLoginUser() is dereferenced without a check.
			String currentUserId = DldqApplication.getInstance().getLoginUser()
					.getUserId();
			String sql = "select * from " + TABLE_NAME + " where "
					+ COLUMN_CURRENT_USER_ID + "=? order by "
					+ COLUMN_NAME_ID + " desc";
			Cursor cursor = db.rawQuery(sql,
					new String[] { String.valueOf(currentUserId) });
			while (cursor.moveToNext()) {
				JPushModel model = new JPushModel();

				int id = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ID));

				String type = cursor.getString(cursor
						.getColumnIndex(COLUMN_TYPE));

				String currentUserIdStr = cursor.getString(cursor
						.getColumnIndex(COLUMN_CURRENT_USER_ID));

				// timeStamp is stored as TEXT but read as a long; numeric text such as "123"
				// converts to 123, while text with no leading number reads as 0.
				long timeStamp = cursor.getLong(cursor
						.getColumnIndex(COLUMN_TIMESTAMP));

				String fromUserId = cursor.getString(cursor
						.getColumnIndex(COLUMN_FROM_USER_ID));

				String avatar = cursor.getString(cursor
						.getColumnIndex(COLUMN_AVATAR));

				String nickName = cursor.getString(cursor
						.getColumnIndex(COLUMN_NICKNAME));

				String goodsId = cursor.getString(cursor
						.getColumnIndex(COLUMN_GOODS_ID));

				String goodsImg = cursor.getString(cursor
						.getColumnIndex(COLUMN_GOODS_IMG));

				String content = cursor.getString(cursor
						.getColumnIndex(COLUMN_CONTENT));

				String roleType = cursor.getString(cursor
						.getColumnIndex(COLUMN_ROLE_TYPE));

				String goodsImgNum = cursor.getString(cursor
						.getColumnIndex(COLUMN_GOODS_IMG_NUM));

				model.setId(id);
				model.setType(type);
				model.setCurrentUserId(currentUserIdStr);
				model.setTimeStamp(timeStamp);
				model.setFromUserId(fromUserId);
				model.setAvatar(avatar);
				model.setNickName(nickName);
				model.setGoodsId(goodsId);
				model.setGoodsImg(goodsImg);
				model.setContent(content);
				model.setRoleType(roleType);
				model.setGoodsImgNum(goodsImgNum);

				jpushs.add(model);
			}
			cursor.close();
		}
		return jpushs;
	}

	/**
	 * 删除指定id的通知消息
	 */
	public void deleteMessage(String _id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			// The id string is compared with the INTEGER primary key; SQLite converts numeric text
			// such as "7" so it matches row 7.
			db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ?",
					new String[] { _id });
		}
	}

	/**
	 * 清除全部通知消息数据
	 */
	public void clearTable() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Deletes every row for every user, not only the rows of the logged-in user.
		db.delete(TABLE_NAME, null, null);
	}

}
