/*
 * Entry screen offering WeChat login, phone login and registration. If the application already
 * holds a user and chat credentials, onResume jumps straight to the main screen. When a WeChat
 * auth reply arrives in the intent, at creation or via onNewIntent, its code is extracted and
 * posted to the server. The returned user is then saved and logged into the chat service. Its
 * contact names are cached in memory and in the database before the main screen opens. A
 * FINISH_ACTION broadcast or a successful phone login closes this screen.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.util.HanziToPinyin;
import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.db.UserDao;
import com.zallevia.dldq.model.HxUser;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.DldqProgressDialog;
import com.loopj.android.http.RequestParams;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.tencent.mm.sdk.openapi.SendAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@NBSInstrumented
public class IndexActivity extends Activity implements View.OnClickListener {
	private View mWechatLogin;
	private View mPhoneLogin;
	private DldqProgressDialog mProgressDialog;
	private FinishReceiver mReceiver;
	/**
	 * Action string that FinishReceiver listens for; a broadcast carrying it closes this screen.
	 */
	public static final String FINISH_ACTION = "com.zallevia.dldq.FinishAction";
	private View mRegister;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_layout);
		initViews();
	}

	private void initViews() {
		mWechatLogin = findViewById(R.id.index_wechat);
		mWechatLogin.setOnClickListener(this);
		mPhoneLogin = findViewById(R.id.index_phone);
		mPhoneLogin.setOnClickListener(this);
		mRegister = findViewById(R.id.index_reg);
		mRegister.setOnClickListener(this);

		// Registered here and unregistered in onDestroy, so the receiver spans the activity's
		// whole life.
		mReceiver = new FinishReceiver();
		IntentFilter filter = new IntentFilter(IndexActivity.FINISH_ACTION);
		registerReceiver(mReceiver, filter);

		// Covers the case where the WeChat reply starts this activity fresh.
		wechatLogin();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent, which wechatLogin reads; without it the
		// old intent would be checked again.
		setIntent(intent);
		wechatLogin();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		
		User user = DldqApplication.getInstance().getLoginUser();
		// All three must be present; a stored user without a chat user name and password keeps
		// this screen up.
		if (user != null && DldqApplication.getInstance().getUserName() != null && DldqApplication.getInstance().getPassword() != null) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.index_reg:
			startRegister();
			break;

		case R.id.index_phone:
			startPhoneLogin();
			break;

		case R.id.index_wechat:
			startWechat();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 500 is the request code passed in startPhoneLogin. A successful phone login also
		// closes this screen.
		if (resultCode == RESULT_OK && requestCode == 500) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startPhoneLogin() {
		Intent intent = new Intent(this, LoginMainActivity.class);
		startActivityForResult(intent, 500);
	}

	private void startWechat() {
		SendAuth.Req req = new SendAuth.Req();
		// The reply to this request comes back as an intent carrying the auth URL that wechatLogin
		// parses.
		req.scope = "snsapi_userinfo";
		req.state = "dldq.org.dldq";
		DldqApplication.getInstance().getWeixinApi().sendReq(req);
	}

	private void startRegister() {
		Intent intent = new Intent(this, RegisterMainActivity.class);
		startActivity(intent);
	}

	private void wechatLogin() {
		// Only a WeChat auth reply, which carries "_wxapi_sendauth_resp_url", starts the login path,
		// and only when it carries a code (a refused authorisation has none).
		String result = getIntent().getStringExtra("_wxapi_sendauth_resp_url");
		if (result != null && result.contains("code=")) {
			String code = getWxCode(result);
			if (mProgressDialog == null) {
				mProgressDialog = DldqUtils.getDialog(this, getString(R.string.login_loading_str));
			}
			mProgressDialog.show();
			wechatLogin(code);
		}
	}

	/**
	 * Takes the text after "code=" up to the next "&", or up to the end if there is none. Example:
	 * "x?code=ab12&state=s" gives temp "ab12&state=s" and code "ab12".
	 */
	private String getWxCode(String data) {
		String temp = data.substring(data.indexOf("code=") + 5, data.length());
		String code = "";
		if (temp.contains("&")) {
			code = temp.substring(0, temp.indexOf("&"));
		} else {
			code = temp;
		}
		return code;
	}

	private void wechatLogin(String code) {
		RequestParams params = RequestUtil.getParams();
		params.put("method", "user.login.weixin");
		params.put("sendId", "46464646");
		params.put("weixinAccessToken", code);
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				// With data, the dialog stays up because the chat login that follows dismisses it;
				// only a null response dismisses it here.
				if (data != null) {
					parseWechatResult(data);
				} else if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
		});

	}

	private void parseWechatResult(String data) {
		Result result = DldqUtils.parseResult(this, data);
		boolean success = result.isSuccess();
		if (success) {
			Gson gson = new Gson();
			User user = gson.fromJson(result.getData(), User.class);
			// The user is stored in the application and in preferences before the chat login, so
			// it is kept even if that login fails.
			DldqApplication.getInstance().setUser(user);
			PreferenceUtils.getInstance(this).saveCurrentUserInfo(user);
			loginHx(user);
		} else {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			DldqUtils.makeToastMsg(this, result.getMessage()).show();
		}
	}

	private void loginHx(User user) {
		// Chat credentials come from the server's user record. They are saved to the application
		// only after the chat login succeeds, and onResume checks for them.
		final String username = user.getHxUId();
		final String password = user.getHxPwd();
		// 调用sdk登陆方法登陆聊天服务器
		EMChatManager.getInstance().login(username, password, new EMCallBack() {

			@Override
			public void onSuccess() {
				// 设置当前用户环信ID
				DldqApplication.getInstance().setUserName(username);
				// 设置当前用户PASSWORD
				DldqApplication.getInstance().setPassword(password);
				try {
					// 获取好友列表
					List<String> usernames = EMChatManager.getInstance().getContactUserNames();
					// Keyed by contact name, so duplicate names collapse into one entry.
					Map<String, HxUser> userlist = new HashMap<String, HxUser>();

					// 存入内存
					for (String username : usernames) {
						HxUser user = new HxUser();
						user.setUsername(username);
						setUserHearder(username, user);
						userlist.put(username, user);
					}
					DldqApplication.getInstance().setContactList(userlist);
					// 存入db
					UserDao dao = new UserDao(IndexActivity.this);
					List<HxUser> users = new ArrayList<HxUser>(userlist.values());
					dao.saveContactList(users);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 进入主页面
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				loginSuccess();
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, final String message) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// A message containing the capital-letters phrase gets its own notice; any
						// other error is shown with its text appended.
						if (message.indexOf("not support the capital letters") != -1) {
							Toast.makeText(getApplicationContext(), "用户名不支持大写字母", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(), "登录失败: " + message, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}

	/**
	 * Sets a contact's index letter from its nick, or from its username when the nick is empty.
	 * The name "item_new_friends" gets an empty header, and a name starting with a digit gets "#".
	 * Otherwise the pinyin initial of the first character is upper-cased, falling back to "#" when
	 * it is outside a to z. Example: "8bob" gets "#".
	 */
	protected void setUserHearder(String username, HxUser user) {
		String headerName = null;
		if (!TextUtils.isEmpty(user.getNick())) {
			headerName = user.getNick();
		} else {
			headerName = user.getUsername();
		}
		if (username.equals("item_new_friends")) {
			user.setHeader("");
		} else if (Character.isDigit(headerName.charAt(0))) {
			user.setHeader("#");
		} else {
			user.setHeader(HanziToPinyin.getInstance().get(headerName.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase());
			char header = user.getHeader().toLowerCase().charAt(0);
			if (header < 'a' || header > 'z') {
				user.setHeader("#");
			}
		}
	}

	private void loginSuccess() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Closes the activity on a FINISH_ACTION broadcast; the null check covers intents without an
	 * action.
	 */
	class FinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {

			String action = data.getAction();
			if (action != null && FINISH_ACTION.equals(action)) {
				finish();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Start and stop are reported to the monitoring agent's state tracker.
		NBSApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		NBSApplicationStateMonitor.getInstance().activityStopped();
	}
}
