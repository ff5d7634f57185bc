/*
 * Phone-and-password login screen that signs the user in on the app server and then on the chat
 * server before opening MainActivity. login checks the network and the fields, shows a progress
 * dialog and calls loginRequest. loginRequest posts "user.login.phone" with the country code, push
 * registration id and signed password. On success, parseResult stores the user in DldqApplication
 * and preferences and starts loginHx. On chat success, loginHx stores the chat name and password,
 * saves the contact list with letter headers, and calls loginSuccess. The country code comes from
 * ChooseCountryActivity via onActivityResult, and onResume skips the screen when a login is
 * already held.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.util.HanziToPinyin;
import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.db.UserDao;
import com.zallevia.dldq.model.HxUser;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.SortModel;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.CommonUtils;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginMainActivity extends DldqActivity {

	public static final String TAG = "SettingsMainActiviy";
	private Button mLogin;
	private View mForgetPasswdView;
	private View mChooseAreaView;
	private EditText mPhoneView;
	private EditText mPasswdView;
	/**
	 * Used until a country is picked, and sent with every login request.
	 */
	private String mCountryCode = "86";
	private static final int REQUEST_CODE = 1000;
	private TextView mAreaTextView;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_login_main_layout);
		
		initView();
	}

	private void initView() {
		// mBackBtn, mTitle, mNextView, mContext and mProgressDialog are inherited from
		// DldqActivity. Every clickable view uses this activity as listener, and onClick
		// dispatches by view id.
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(getString(R.string.login_title_str));
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		mChooseAreaView = findViewById(R.id.dldq_login_area_view);
		mChooseAreaView.setOnClickListener(this);
		mAreaTextView = (TextView) findViewById(R.id.dldq_login_choose_area);
		mForgetPasswdView = findViewById(R.id.dldq_login_forget_passwd);
		mForgetPasswdView.setOnClickListener(this);
		mPhoneView = (EditText) findViewById(R.id.dldq_login_phone);
		mPasswdView = (EditText) findViewById(R.id.dldq_login_passwd);
		mLogin = (Button) findViewById(R.id.dldq_login_confirm);
		mLogin.setOnClickListener(this);
		mContext = this;
	}

	@Override
	public void onResume() {
		super.onResume();

    	// The chat name and password are set in loginHx only after a chat login succeeds. Together
    	// with a login user they mark a session that can go straight to MainActivity.
    	User user = DldqApplication.getInstance().getLoginUser();
    	if (user != null && (DldqApplication.getInstance().getUserName() != null &&
    			DldqApplication.getInstance().getPassword() != null)) {
    		Intent intent = new Intent(this,  MainActivity.class);
    		startActivity(intent);
    		finish();
    	}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.dldq_login_area_view:
			startChooseArea();
			break;
		case R.id.dldq_login_confirm:
			login();
			break;
		case R.id.dldq_login_forget_passwd:
			startGetPasswd();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick leaves mCountryCode unchanged.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			SortModel area = (SortModel) bundle.get("area");
			mCountryCode = area.getNumber();
			mAreaTextView.setText(getString(R.string.choose_country_result_str, area.getName(), area.getNumber()));
		}
	}

	private void startChooseArea() {
		Intent intent = new Intent(this, ChooseCountryActivity.class);
		startActivityForResult(intent, REQUEST_CODE);
	}

	private void startGetPasswd() {
		Intent intent = new Intent(mContext, ForgetPasswordActivity.class);
		startActivity(intent);
	}

	private void login() {
		if (!CommonUtils.isNetWorkConnected(this)) {
			Toast.makeText(this, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
			return;
		}
		String phone = mPhoneView.getText().toString();
		String passwd = mPasswdView.getText().toString();
		// Trimming is used only for the empty check, so " 138 " is sent with its spaces and a
		// password of only spaces is rejected.
		if (phone == null || "".equals(phone.trim())) {
			Toast.makeText(mContext,
					getString(R.string.login_phone_empty_error_str), Toast.LENGTH_SHORT).show();
			return;
		}
		if (passwd == null || "".equals(passwd.trim())) {
			Toast.makeText(mContext,
					getString(R.string.login_passwd_empty_error_str),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// This dialog is closed when the server rejects the login in parseResult, when no reply
		// comes, or in either chat login callback.
		mProgressDialog = DldqUtils.getDialog(mContext,
				getString(R.string.login_loading_str));
		mProgressDialog.show();

		loginRequest(phone, passwd);
	}

	private void loginRequest(String phone, String passwd) {
		// The push registration id is sent as sendId and also logged.
		String jPushId = JPushInterface.getRegistrationID(this);
		Log.e("pushdebug", "phone login -------jPushId = " + jPushId);
		RequestParams params = RequestUtil.getParams();
		
		params.put("method", "user.login.phone");
		params.put("countryCode", mCountryCode);
        params.put("phone", phone);
        params.put("sendId", jPushId);
        // The typed password is not sent as entered but passed through DldqUtils.signature.
        params.put("password", DldqUtils.signature(passwd));
        
        RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

            @Override
            public void onDataLoaded(String data) {
                // Without a reply there is no server message to show, so only the dialog is
                // closed.
                if (data != null) {
                	parseResult(data);
                } else if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        });
	}

	private void parseResult(String data) {
		Result result = DldqUtils.parseResult(this, data);
		boolean success = result.isSuccess();
		if (success) {
			Gson gson = new Gson();
			User user = gson.fromJson(result.getData(), User.class);
			DldqApplication.getInstance().setUser(user);
			// Saving here is what lets LoadingActivity restore this user on the next launch.
			PreferenceUtils.getInstance(this).saveCurrentUserInfo(user);

			// The dialog stays open until the chat login reports back.
			loginHx(user);
		} else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
		}
	}

	private void loginHx(User user) {
		// The chat credentials come from the server's user object, not from what was typed.
		final String username = user.getHxUId();
		final String password = user.getHxPwd();

		// 调用sdk登陆方法登陆聊天服务器
		EMChatManager.getInstance().login(username, password, new EMCallBack() {

			@Override
			public void onSuccess() {
                // 设置当前用户
                DldqApplication.getInstance().setUserName(username);
                DldqApplication.getInstance().setPassword(password);
				LoginMainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});

				// A failure while loading or saving contacts is only printed, so the login still
				// finishes.
				try {
					// 获取联系人列表
					List<String> usernames = EMChatManager.getInstance().getContactUserNames();

					Map<String, HxUser> userlist = new HashMap<String, HxUser>();
					for (String contactUsername : usernames) {
						HxUser hxUser = new HxUser();
						hxUser.setUsername(contactUsername);
						// The HxUser has no nick yet, so its header is taken from the username.
						setUserHearder(contactUsername, hxUser);
						userlist.put(contactUsername, hxUser);
					}
					// 保存联系人到内存和本地数据库
					DldqApplication.getInstance().setContactList(userlist);
					UserDao dao = new UserDao(LoginMainActivity.this);
					// Copies the map values into a list for UserDao.
					List<HxUser> users = new ArrayList<HxUser>(userlist.values());
					dao.saveContactList(users);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				// Reached whether or not the contact list was saved.
				loginSuccess();
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, final String message) {
				// The app-server login has already stored the user in memory and preferences, but
				// the chat name and password stay unset, so onResume will not skip this screen.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				LoginMainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						// The SDK message is matched by substring to give the capital-letter case
						// its own text.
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
	 * 设置hearder属性，方便通讯中对联系人按header分类显示，以及通过右侧ABCD...字母栏快速定位联系人
	 *
	 * @param username
	 * @param user
	 */
	protected void setUserHearder(String username, HxUser user) {
		String headerName = null;
		// An empty or null nick falls back to the username.
		if (!TextUtils.isEmpty(user.getNick())) {
			headerName = user.getNick();
		} else {
			headerName = user.getUsername();
		}
		// The reserved "item_new_friends" entry gets an empty header.
		if (username.equals("item_new_friends")) {
			user.setHeader("");
		} else if (Character.isDigit(headerName.charAt(0))) {
			user.setHeader("#");
		} else {
			// The first character is converted to pinyin and its first letter upper-cased, so "张三"
			// gives "Z".
			user.setHeader(HanziToPinyin.getInstance().get(headerName.substring(0, 1)).get(0).target.substring(0, 1)
					.toUpperCase());
			char header = user.getHeader().toLowerCase().charAt(0);
			// Any result outside a to z after conversion, such as "_" from "_abc", falls back to
			// "#".
			if (header < 'a' || header > 'z') {
				user.setHeader("#");
			}
		}
	}


	private void loginSuccess() {
		// Asks IndexActivity, through FINISH_ACTION, to close, so back from MainActivity does not
		// return to the entry screens.
		Intent finishIntent = new Intent(IndexActivity.FINISH_ACTION);
		mContext.sendBroadcast(finishIntent);

		Intent intent = new Intent(this,  MainActivity.class);
		startActivity(intent);
		// Reports success to any caller that started this screen for a result.
		setResult(RESULT_OK);
		finish();
	}
}
