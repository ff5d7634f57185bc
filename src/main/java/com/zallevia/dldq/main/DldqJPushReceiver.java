/*
 * Handles push broadcasts from the JPush SDK. Registration, custom-message, rich-push and
 * connection events are only logged. A received notification's extra JSON is parsed into a
 * JPushModel and, by its numeric type, becomes an in-app broadcast; types 101–103 are also stored
 * locally. An opened notification picks a target activity by the same type when the app has a
 * task. When it has none, it routes through LoadingActivity with the model attached. Both paths
 * stamp the model with the logged-in user's id when one exists.
 */
package com.zallevia.dldq.main;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.zallevia.dldq.db.JPushModelDao;
import com.zallevia.dldq.model.JPushModel;

import java.util.List;

public class DldqJPushReceiver extends BroadcastReceiver {

	private static final String TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.e(TAG, "[MyReceiver] onReceive - " + intent.getAction());

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " +
					bundle.getString(JPushInterface.EXTRA_MESSAGE));

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
			// processCustomMessage returns null when the push carries no extra JSON, and
			// sendBroadCastForUpdateCount then returns without broadcasting.
			sendBroadCastForUpdateCount(context, processCustomMessage(bundle));
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
			JPushModel model = processCustomMessage(bundle);
			if (model != null) {
				// The type must be a decimal integer string, e.g. "305" becomes 305.
				int type = Integer.valueOf(model.getType());
				Intent in;
				if (checkAppRunning(context)) {//app正在运行
					// Order matters: 301 is tested before the 301–312 range, so 301 opens the
					// order list and only 302–312 open a single order's details.
					if (type == 301) {//我的订单
						in = new Intent(context, MyOrdersActivity.class);
					} else if (type > 300 && type <= 312) {//订单详情
						in = new Intent(context, OrderDetailActivity1.class);
						in.putExtra("order_num", model.getOrderNo());
					} else if (type <= 103 && type > 100) {//评论、点赞
						in = new Intent(context, PushCommentLikActivity.class);
					} else if (type == 313) {
						in = new Intent(context, StarHistoryActivity.class);
						// currentUserId was filled in by processCustomMessage from the logged-in
						// user, if any.
						in.putExtra("user_id", model.getCurrentUserId());
					} else {
						in = new Intent(context, MainActivity.class);
					}
				} else {
					in = new Intent(context, LoadingActivity.class);
					// The model travels as an extra so LoadingActivity can act on it once the app
					// has started.
					in.putExtra("push_model", model);
				}

				// Sent for every opened notification, whether or not the app was running, with the
				// numeric type as "msg_type".
				context.sendBroadcast(new Intent("com.zallevia.dldq.UPDATE_MSG_COUNT_ACTION")
						.putExtra("msg_type", type));

				// Copies all push extras from the received bundle onto the target intent as well.
				in.putExtras(bundle);
				// NEW_TASK is needed because a receiver's context has no activity task to start
				// into.
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(in);
			}
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.e(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to "
					+ connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	// 解析推送附加数据
	private JPushModel processCustomMessage(Bundle bundle) {
		String msg = bundle.getString(JPushInterface.EXTRA_EXTRA);
		JPushModel model = null;
		if (msg != null) {
			Gson gson = new Gson();
			model = gson.fromJson(msg, JPushModel.class);
			// The user id is stamped only when both the application instance and a logged-in user
			// exist; otherwise the parsed value is left as is.
			if (DldqApplication.getInstance() != null && DldqApplication.getInstance().getLoginUser() != null) {
				model.setCurrentUserId(DldqApplication.getInstance().getLoginUser().getUserId());
			}
		}

		return model;
	}

	private void sendBroadCastForUpdateCount(Context context, JPushModel model) {
		if (model == null) {
			return;
		}

		int type = Integer.valueOf(model.getType());
		// Worked cases: 102 is saved to the local database and broadcast as a new message. 301 is
		// broadcast without saving. 305 asks order details to refresh that order number. 405 or
		// 905 asks MainActivity to refresh user info. 313 or 410 sends nothing.
		if (type <= 103 && type > 100) {//赞、评论
			JPushModelDao jPushDao = new JPushModelDao(context);
			jPushDao.saveJPushMessage(model);

			Intent intent = new Intent("com.zallevia.dldq.NEW_MSG_ACTION");
			intent.putExtra("push_content", model);
			context.sendBroadcast(intent);
		} else if (type == 301) {
			Intent intent = new Intent("com.zallevia.dldq.NEW_MSG_ACTION");
			intent.putExtra("push_content", model);
			context.sendBroadcast(intent);
		} else if (type <= 312 && type > 301) {
			context.sendBroadcast(new Intent(OrderDetailActivity1.UPDATE_ACTION).putExtra("order_number",
					model.getOrderNo()));
		} else if ((type < 410 && type > 400) || (type < 910 && type > 900)) {
			context.sendBroadcast(new Intent(MainActivity.UPDATE_USERINFO_ACTION));
		}
	}

	/*
	 * 检测程序是否正在运行
	 */
	private boolean checkAppRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Examines at most 100 running tasks.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
		boolean isAppRunning = false;
		for (ActivityManager.RunningTaskInfo info : list) {
			// A task counts only when both its top and its base activity belong to this package.
			if (info.topActivity.getPackageName().equals("com.zallevia.dldq") && info.baseActivity.getPackageName().equals("com.zallevia.dldq")) {
				isAppRunning = true;
				break;
			}
		}
		return isAppRunning;
	}

}
