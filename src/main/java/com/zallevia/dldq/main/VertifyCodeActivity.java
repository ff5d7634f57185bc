/*
 * Handles the screen where the user types the SMS verification code, in one of two modes chosen by
 * the "from" intent extra: registration or password reset. In registration, the code and password
 * go through DldqUtils.signature and are posted as user.register. A successful reply becomes a
 * User via Gson, and its chat credentials log in through EMChatManager. The contacts are then
 * saved to memory and to UserDao before MainActivity opens. In reset mode nothing is posted; the
 * code is handed to ResetPasswordActivity. A link offers an SMS resend.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.DldqAlert;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VertifyCodeActivity extends DldqActivity {
    // 注册信息
    private String password;
    private EditText mVertifyCode;
    /**
     * True selects registration, false selects password reset; it drives both the title and what
     * the next button does.
     */
    private boolean mFromReg;
    private String countryCode;
    private String phone;
    public static final int MESSAGE = 1;

    private TextView mNoVertifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dldq_vertify_code_layout);
        mContext = this;
        Bundle bun = this.getIntent().getExtras();
        if (bun != null) {
            // A "from" value of 0, or no "from" key, gives registration; for example, 1 gives
            // reset. With no extras at all this line never runs and mFromReg stays false, so the
            // screen is in reset mode.
            mFromReg = bun.getInt("from", 0) == 0;
            phone = bun.getString("phone");
            countryCode = bun.getString("countryCode");
            if (mFromReg) {
                password = bun.getString("password");
            }
        }
        initViews();
    }

    private void initViews() {
        mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
        mBackBtn.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
        // The title follows the mode, so it must be set after onCreate has read the extras.
        mTitle.setText(mFromReg ? R.string.user_register_str : R.string.reset_password_title_str);
        mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
        mNextView.setText(R.string.actionbar_next_str);
        mNextView.setOnClickListener(this);
        mVertifyCode = (EditText) findViewById(R.id.dldq_reg_vertify_code);
        mNoVertifyCode = (TextView) findViewById(R.id.dldq_no_vertify_code);
        mNoVertifyCode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dldq_actionbar_back:
                finish();
                break;
            case R.id.dldq_actionbar_right:
                // The next button's action depends on the mode fixed in onCreate.
                if (mFromReg)
                    register();
                else
                    resetNewPasswd();
                break;
            case R.id.dldq_no_vertify_code:
                // The "no code" link opens a choice dialog rather than resending at once.
                requestVertifyCode();
                break;

            default:
                break;
        }
    }

    private void requestVertifyCode() {

        // The list holds one item, so index 0 is the only choice that triggers a resend.
        String[] items = new String[]{
                getString(R.string.vertify_code_again_str)
        };
        DldqAlert.showAlert(VertifyCodeActivity.this, null, items, null, new DldqAlert.OnItemClick() {
            @Override
            public void onClick(int which) {
                if (which == 0) {
                    resendVertifyCode();
                }
            }
        });
    }

    private void resendVertifyCode() {
        // The progress dialog is stored in the shared field, replacing any earlier reference.
        mProgressDialog = DldqUtils.getDialog(VertifyCodeActivity.this, getString(R.string.register_vertify_loading_str));
        mProgressDialog.show();

        RequestParams params = RequestUtil.getParams();
        params.put("phone", phone);
        params.put("countryCode", countryCode);
        params.put("method", "smsCode.resend");
        RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
            @Override
            public void onDataLoaded(String data) {
                // The dialog is dismissed before the reply is checked, so a null reply closes it
                // and shows no message.
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                if (data != null) {
                    Result result = DldqUtils.parseResult(VertifyCodeActivity.this, data);
                    if (result.isSuccess()) {
                        DldqUtils.makeToastMsg(mContext, getString(R.string.register_vertify_code_ok_str)).show();
                    } else {
                        DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
                    }
                }
            }
        });
    }

    private void register() {

        String code = mVertifyCode.getText().toString();
        // Blank or whitespace-only input shows an error toast and sends nothing; for example, "  "
        // trims to "" and is rejected.
        if (code == null || code.trim().equals("")) {
            DldqUtils.makeToastMsg(VertifyCodeActivity.this, getString(R.string.register_vertify_code_error_str)).show();
        } else {
            // The server checks the typed code and refuses a wrong one.
            String mdCode = DldqUtils.signature(code);

            // The push registration ID is sent with the request as sendId.
            String jPushId = JPushInterface.getRegistrationID(VertifyCodeActivity.this);
            Log.e("jialf", "register -------jPushId = " + jPushId);
            // This dialog stays open through a successful registration and chat login; loginHx
            // dismisses it when that login ends.
            mProgressDialog = DldqUtils.getDialog(VertifyCodeActivity.this, getString(R.string.register_vertify_loading_str));
            mProgressDialog.show();
            RequestParams params = RequestUtil.getParams();
            params.put("phone", phone);
            params.put("password", DldqUtils.signature(password));
            params.put("smsCode", mdCode);
            params.put("sendId", jPushId);
            params.put("countryCode", countryCode);
            params.put("method", "user.register");
            RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

                @Override
                public void onDataLoaded(String data) {
                    // A non-null reply hands closing the dialog to parseResult and loginHx; this
                    // callback closes it only when the reply is null.
                    if (data != null) {
                        parseResult(data);
                    } else if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                }
            });
        }
    }

    private void parseResult(String data) {

        // On success, the data JSON is mapped onto User by field names, stored with setUser, and
        // then used for chat login with the dialog still open. On failure, the dialog closes and
        // the server's message is shown.
        Result result = DldqUtils.parseResult(this, data);
        if (result.isSuccess()) {
            Gson gson = new Gson();
            User user = gson.fromJson(result.getData(), User.class);
            this.setUser(user);
            loginHx(user);

        } else {
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
            DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
        }
    }

    private void loginHx(final User user) {
        // Chat login uses the chat ID and password issued in the server's User, not the phone
        // number and password typed on earlier screens.
        final String username = user.getHxUId();
        final String password = user.getHxPwd();
        // 调用sdk登陆方法登陆聊天服务器
        EMChatManager.getInstance().login(username, password, new EMCallBack() {

            @Override
            public void onSuccess() {
                // 登陆成功，保存用户名密码
                DldqApplication.getInstance().setUserName(username);
                // The credentials are stored before contacts load, so they are kept even if the
                // contact step fails.
                DldqApplication.getInstance().setPassword(password);
                // Any exception while building or saving contacts is printed and ignored, so
                // navigation to the main screen still happens.
                try {
                    // 处理好友
                    List<String> usernames = EMChatManager.getInstance().getContactUserNames();
                    Map<String, HxUser> userlist = new HashMap<String, HxUser>();
                    // Inside this loop, username and user refer to the contact and its new HxUser,
                    // shadowing the outer finals. Map entries are keyed by name, so a repeated
                    // name replaces the earlier entry.
                    for (String username : usernames) {
                        HxUser user = new HxUser();
                        user.setUsername(username);
                        setUserHearder(username, user);
                        userlist.put(username, user);
                    }

                    // 存入内存
                    DldqApplication.getInstance().setContactList(userlist);
                    // 存入db
                    UserDao dao = new UserDao(VertifyCodeActivity.this);
                    // The map's values are copied into a list because saveContactList takes a
                    // List.
                    List<HxUser> users = new ArrayList<HxUser>(userlist.values());
                    dao.saveContactList(users);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The dialog closes only if it is still showing; the outer logged-in User is
                // passed on.
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                gotoMainView(user);
            }

            // Progress updates are ignored.
            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, final String message) {

                // The dialog is dismissed straight from the callback, while the toast is posted
                // through runOnUiThread.
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A message containing "not support the capital letters" gets a fixed
                        // toast saying the username cannot contain capital letters. Any other
                        // message is shown after a login-failed prefix.
                        if (message.indexOf("not support the capital letters") != -1) {
                            Toast.makeText(getApplicationContext(), "用户名不支持大写字母",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "登录失败: " + message,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * 设置hearder属性，方便通讯中对联系人按header分类显示，以及通过右侧ABCD...字母栏快速定位联系人
     */
    protected void setUserHearder(String username, HxUser user) {
        // The header is taken from the nickname when it is non-empty, and from the username
        // otherwise.
        String headerName = null;
        if (!TextUtils.isEmpty(user.getNick())) {
            headerName = user.getNick();
        } else {
            headerName = user.getUsername();
        }
        // The special entry "item_new_friends" gets an empty header. It is matched on the username
        // argument, not on headerName.
        if (username.equals("item_new_friends")) {
            user.setHeader("");
        } else if (Character.isDigit(headerName.charAt(0))) {
            user.setHeader("#");
        } else {
            // The first character goes through HanziToPinyin, and the first letter of its
            // converted text is upper-cased; for example, "alice" becomes "A".
            user.setHeader(HanziToPinyin.getInstance().get(headerName.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase());
            char header = user.getHeader().toLowerCase().charAt(0);
            // Anything outside a to z after lower-casing falls back to "#"; for example, "_bob"
            // gives "_", which becomes "#".
            if (header < 'a' || header > 'z') {
                user.setHeader("#");
            }
        }
    }

    private void gotoMainView(User user) {
        // IndexActivity.FINISH_ACTION is broadcast before MainActivity starts, and goHome runs
        // last.
        Intent intent = new Intent(IndexActivity.FINISH_ACTION);
        mContext.sendBroadcast(intent);
        intent = new Intent(mContext, MainActivity.class);
        startActivity(intent);
        goHome();
    }

    /**
     * Pairs an SMS code with a timestamp. It is a non-static inner class, so each instance needs
     * an enclosing VertifyCodeActivity.
     */
    class SmsCode {
        long timeStamp;
        String smsCode;

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        public String getSmsCode() {
            return smsCode;
        }

        public void setSmsCode(String smsCode) {
            this.smsCode = smsCode;
        }
    }

    private void resetNewPasswd() {
        String code = mVertifyCode.getText().toString();
        // This is the same blank-input check as in register; blank input sends the user nowhere.
        if (code == null || code.trim().equals("")) {
            DldqUtils.makeToastMsg(VertifyCodeActivity.this, getString(R.string.register_vertify_code_error_str))
                    .show();
        } else {
            // No request is made in reset mode. The plain code goes under "vCode", the int 0 under
            // "password", the phone under "phone", and the country code under "imcode".
            Intent intent = new Intent(mContext, ResetPasswordActivity.class);
            intent.putExtra("vCode", code);
            intent.putExtra("password", 0);
            intent.putExtra("phone", phone);
            intent.putExtra("imcode", countryCode);
            startActivity(intent);
        }
    }

}
