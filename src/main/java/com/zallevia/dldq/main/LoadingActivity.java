/*
 * Splash screen that restores the saved user, optionally refreshes it from the server, then after
 * a fixed delay opens WXEntryActivity and closes itself. onCreate calls loadingData, which first
 * loads the user from preferences into DldqApplication. It then posts a "user.baseInfo" request
 * when the network is up, and starts a worker thread that sleeps and then calls enterMainView. The
 * server reply and the worker are not coordinated, so the user in memory may be replaced before or
 * after the main screen opens. The lifecycle overrides only forward events to the push, statistics
 * and NBS monitoring SDKs.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.db.DldqSettings;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.wxapi.WXEntryActivity;
import com.loopj.android.http.RequestParams;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 启动页面
 *
 */
@NBSInstrumented
public class LoadingActivity extends Activity {

	/**
	 * Runs on a background thread. The user-info request is only started before it, not awaited, so
	 * the splash moves on after 3000 ms whether or not the server has answered.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Fixed 3 second splash. If the thread is interrupted, enterMainView is skipped
				// and the app stays on this screen; if the user left the splash (back), it is
				// skipped too.
				Thread.sleep(3000);
				if (!isFinishing()) {
					// Called on the worker thread, not the UI thread.
					enterMainView();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.view_loading);

		loadingData();
	}

	private void loadingData() {
		// Runs on the UI thread before the worker starts, so the saved user is already handed to
		// DldqApplication when the worker reads getLoginUser().
		getCurrentUser();
		// Started on the UI thread, where loopj can hand back the reply. With no network the
		// refresh is skipped and the user saved on the device stays in use.
		if (DldqUtils.checkNetWork(this)) {
			getCurrentUserInfo();
		}
		new Thread(mRunnable).start();
	}

	private void getCurrentUserInfo() {
		// The saved user may be absent, so the refresh is sent only when getCurrentUser left a
		// user with an id to ask about.
		if (DldqApplication.getInstance() != null && DldqApplication.getInstance().getLoginUser() != null) {
			RequestParams params = RequestUtil.getParams();
			params.put("userId", DldqApplication.getInstance().getLoginUser().getUserId());
			params.put("method", "user.baseInfo");

			RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
				@Override
				public void onDataLoaded(String data) {
					// A null reply means no usable answer came back, and the user loaded from
					// preferences is kept.
					if (data != null) {
						Result result = DldqUtils.parseResult(LoadingActivity.this, data);
						if (result.isSuccess()) {
							Gson gson = new Gson();
							// getData holds the user JSON, which replaces the in-memory user.
							// Nothing here writes it back to preferences.
							User user = gson.fromJson(result.getData(), User.class);
							DldqApplication.getInstance().setUser(user);
						}
					}
				}
			});
		}
	}

	private void getCurrentUser() {
		User user = PreferenceUtils.getInstance(this).getCurrentUserInfo();
		// Whatever the preferences return, including null, becomes the application user.
		// getCurrentUserInfo and the worker both rely on this having run first.
		DldqApplication.getInstance().setUser(user);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		StatService.onPause(this); // 百度统计
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		StatService.onResume(this); // 百度统计
	}

	/**
	 * 查询用户信息
	 */
	private void queryUserInfo() {
		// Reads every column of every row, with no selection or sort.
		Cursor cursor = getContentResolver().query(DldqSettings.USER_CONTENT_URI,
				null, null, null, null);
		((DldqApplication)getApplication()).setUser(initUserInfo(cursor));
	}

	private User initUserInfo(Cursor cursor) {
		User user = null;
		// A null or empty cursor yields a null user.
		if (cursor != null && cursor.getCount() > 0) {
			user = new User();
			// Rewinds to before the first row so the loop starts at row 0 even if the cursor was
			// moved.
			cursor.moveToPosition(-1);
			// Every row writes into the same User, so with two rows the fields of the second row
			// win. getColumnIndexOrThrow throws if any listed column is missing.
			while (cursor.moveToNext()) {
				user.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
				user.setHxUId(cursor.getString(cursor.getColumnIndexOrThrow("hx_uid")));
				user.setSendId(cursor.getString(cursor.getColumnIndexOrThrow("send_id")));
				user.setUserCode(cursor.getString(cursor.getColumnIndexOrThrow("user_code")));
				user.setModifyTimes(cursor.getString(cursor.getColumnIndexOrThrow("modify_times")));
				user.setNickName(cursor.getString(cursor.getColumnIndexOrThrow("nickname")));
				user.setPassword(cursor.getString(cursor.getColumnIndexOrThrow("password")));
				user.setPayPassword(cursor.getString(cursor.getColumnIndexOrThrow("pay_password")));
				user.setRealName(cursor.getString(cursor.getColumnIndexOrThrow("realname")));
				user.setSex(cursor.getString(cursor.getColumnIndexOrThrow("sex")));
				user.setBorndate(cursor.getString(cursor.getColumnIndexOrThrow("borndate")));
				user.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
				user.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
				user.setPostalAddress(cursor.getString(cursor.getColumnIndexOrThrow("postal_address")));
				user.setAvatar(cursor.getString(cursor.getColumnIndexOrThrow("avatar")));
				user.setSignature(cursor.getString(cursor.getColumnIndexOrThrow("signature")));
				user.setRoleType(cursor.getInt(cursor.getColumnIndexOrThrow("role_type")));
				user.setBuyerType(cursor.getString(cursor.getColumnIndexOrThrow("buyer_type")));
				user.setCountryCode(cursor.getString(cursor.getColumnIndexOrThrow("country_code")));
				user.setCountryName(cursor.getString(cursor.getColumnIndexOrThrow("country_name")));
				user.setCityName(cursor.getString(cursor.getColumnIndexOrThrow("city_name")));
				user.setArea(cursor.getString(cursor.getColumnIndexOrThrow("area")));
				user.setRandomNum(cursor.getString(cursor.getColumnIndexOrThrow("random_num")));
				user.setRegisterTime(cursor.getString(cursor.getColumnIndexOrThrow("register_time")));
				user.setComplaintsCount(cursor.getString(cursor.getColumnIndexOrThrow("complaints_count")));
				user.setFollowCount(cursor.getString(cursor.getColumnIndexOrThrow("follow_count")));
				user.setFansCount(cursor.getString(cursor.getColumnIndexOrThrow("fans_count")));
				user.setHonorRank(cursor.getString(cursor.getColumnIndexOrThrow("honor_rank")));
			}
			cursor.close();
		}
		return user;
	}

	/**
	 * 进入主界面
	 */
	private void enterMainView() {
		Intent intent = new Intent(LoadingActivity.this, WXEntryActivity.class);
		// Forwards the push payload under the key "model". It is null when the launch intent had
		// no "push_model".
		intent.putExtra("model",getIntent().getSerializableExtra("push_model"));
		startActivity(intent);
		// Finishing removes the splash from the back stack, and isFinishing then stops a second
		// enterMainView.
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		NBSApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		NBSApplicationStateMonitor.getInstance().activityStopped();
	}
}
