/*
 * Lets the user set a new password in one of two modes, chosen from the launching intent's extras.
 * In forgot mode the old-password row is hidden, and the phone, country code and SMS code received
 * from the previous screen are sent with the new password to user.forgetpwd.stepTwo. In change
 * mode the old password is asked for, and both passwords are sent to user.resetpwd with the
 * logged-in user's id. The action-bar right button is the single trigger: onClick routes to one of
 * two validators, and each calls its request method only after every check passes. Passwords and
 * the SMS code go through DldqUtils.signature before they are put in the request.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;

/**
 * 重置密码界面
 */
public class ResetPasswordActivity extends DldqActivity {
	
	/**
	 * True for forgot mode, false for change mode; it is fixed in onCreate and read by initView
	 * and onClick.
	 */
	private boolean mForgetTag;
	private EditText mOldPasswd;
	private EditText mFirstPasswd;
	private EditText mSecondPasswd;
	private View mOldPasswdView;
	/**
	 * Phone, country code and SMS code are only filled in forgot mode, from the extras phone,
	 * imcode and vCode.
	 */
	private String mPhoneNumber;
	private String mCountryCode;
	private String mVCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_reset_password_layout);
		mContext=this;
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			// A missing or zero password extra means forgot mode; any other value, such as 1,
			// means change mode.
			mForgetTag = bun.getInt("password", 0) == 0;
			
			if (mForgetTag) {
				mPhoneNumber=bun.getString("phone");
				mCountryCode=bun.getString("imcode");
				mVCode=bun.getString("vCode");
			}
		} else {
			// With no extras at all, forgot mode is used and the phone, country code and SMS code
			// stay null.
			mForgetTag = true;
		}
		initView();
	}
	
	private void initView(){
		mBackBtn=(ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitle=(TextView)findViewById(R.id.dldq_actionbar_title);
		mNextView=(TextView)findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.done_str);
		mNextView.setOnClickListener(this);
		mOldPasswdView=findViewById(R.id.dldq_old_password_view);
		mOldPasswd=(EditText) findViewById(R.id.dldq_old_password);
		// Forgot mode hides the old-password row, and in that mode only resetNewPassword runs,
		// which never reads it.
		if (mForgetTag) {
			mTitle.setText(getString(R.string.reset_password_title_str));
			mOldPasswdView.setVisibility(View.GONE);
		}else {
			mTitle.setText(getString(R.string.user_info_detail_reset_password_str));
			mOldPasswdView.setVisibility(View.VISIBLE);
			mOldPasswd=(EditText) findViewById(R.id.dldq_old_password);
		}
		mFirstPasswd=(EditText) findViewById(R.id.dldq_reset_password_first);
		mSecondPasswd=(EditText) findViewById(R.id.dldq_reset_password_second);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dldq_actionbar_right:
			if (mForgetTag) {
				resetNewPassword();
			}else {
				resetOldPassword();
			}
		default:
			break;
		}
	}

	private void resetNewPassword() {
		String firstPasswdStr=mFirstPasswd.getText().toString();
		if (firstPasswdStr==null||firstPasswdStr.trim().equals("")) {
			DldqUtils.makeToastMsg(this, getString(R.string.reset_password_first_error_str)).show();
			return ;
		}else {
			int len=firstPasswdStr.length();
			// Blankness is judged after trimming, but the length rule counts the raw text: "
			// abcd" has 6 characters and passes, while "12345" fails.
			if (len<6) {
				DldqUtils.makeToastMsg(this, getString(R.string.reset_password_len_error_str)).show();
				return ;
			}
		}
		String secondPasswdStr=mSecondPasswd.getText().toString();
		if (secondPasswdStr==null||secondPasswdStr.trim().equals("")) {
			DldqUtils.makeToastMsg(this, getString(R.string.reset_password_second_error_str)).show();
			return ;
		}else {
			if (secondPasswdStr.length()<6) {
				DldqUtils.makeToastMsg(this, getString(R.string.reset_password_len_error_str)).show();
				return ;
			}
		}
		// Equality is checked only after both fields pass on their own, so a short second field
		// reports length before mismatch.
		if (!firstPasswdStr.equals(secondPasswdStr)) {
			DldqUtils.makeToastMsg(this, getString(R.string.reset_password_not_equal_error_str)).show();
			return ;
		}
		requestResetPassword(firstPasswdStr);
	}
	
	private void requestResetPassword(String newPassword){
		mProgressDialog=DldqUtils.getDialog(mContext, getString(R.string.register_vertify_loading_str));
		mProgressDialog.show();
		RequestParams params=RequestUtil.getParams();
		params.put("phone", mPhoneNumber);
		params.put("newPwd", DldqUtils.signature(newPassword));
		params.put("smsCode", DldqUtils.signature(mVCode));
		params.put("countryCode", mCountryCode);
		params.put("method", "user.forgetpwd.stepTwo");
		// The callback runs later; the progress dialog shown above stays up until then.
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				// The toast is shown only when a response body arrives; the dialog is dismissed either way.
				if (data!=null) {
					Result result=DldqUtils.parseResult(ResetPasswordActivity.this, data);
					if (mProgressDialog!=null) {
						mProgressDialog.dismiss();
					}
					DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
					if (result.isSuccess()) {
						// On success LoginMainActivity is started and goLoginMain() is then
						// called.
						Intent startMainIntent=new Intent(mContext, LoginMainActivity.class);
						startActivity(startMainIntent);
						goLoginMain();
					}
				} else if (mProgressDialog!=null) {
					mProgressDialog.dismiss();
				}
			}
		});
	}
	
	private void resetOldPassword() {
		// Checks run in screen order (old, first, second, then equality); the first failure shows
		// its toast and stops.
		String oldPasswdStr=mOldPasswd.getText().toString();
		if (oldPasswdStr==null||oldPasswdStr.trim().equals("")) {
			DldqUtils.makeToastMsg(this, getString(R.string.reset_password_old_error_str)).show();
			return ;
		}
		String firstPasswdStr=mFirstPasswd.getText().toString();
		if (firstPasswdStr==null||firstPasswdStr.trim().equals("")) {
			DldqUtils.makeToastMsg(this, getString(R.string.reset_password_first_error_str)).show();
			return ;
		}else {
			int len=firstPasswdStr.length();
			if (len<6) {
				DldqUtils.makeToastMsg(this, getString(R.string.reset_password_len_error_str)).show();
				return ;
			}
		}
		String secondPasswdStr=mSecondPasswd.getText().toString();
		if (secondPasswdStr==null||secondPasswdStr.trim().equals("")) {
			DldqUtils.makeToastMsg(this, getString(R.string.reset_password_second_error_str)).show();
			return ;
		}else {
			if (secondPasswdStr.length()<6) {
				DldqUtils.makeToastMsg(this, getString(R.string.reset_password_len_error_str)).show();
				return ;
			}
		}
		if (!firstPasswdStr.equals(secondPasswdStr)) {
			DldqUtils.makeToastMsg(this, getString(R.string.reset_password_not_equal_error_str)).show();
			return ;
		}
		// The second field is sent as the new password; it equals the first once the check above
		// passes.
		requestResetOldPassword(oldPasswdStr,secondPasswdStr);
	}
	
	private void requestResetOldPassword(String oldPassword,String newPassword){
		mProgressDialog=DldqUtils.getDialog(mContext, getString(R.string.register_vertify_loading_str));
		mProgressDialog.show();
		// Needs a logged-in user, since the user id comes from DldqApplication's current login
		// user.
		String userId=DldqApplication.getInstance().getLoginUser().getUserId();
		RequestParams params=RequestUtil.getParams();
		params.put("userId", userId);
		params.put("newPwd", DldqUtils.signature(newPassword));
		params.put("oldPwd", DldqUtils.signature(oldPassword));
		params.put("method", "user.resetpwd");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String data) {
				// Unlike the forgot-mode callback, the dialog is dismissed before the null check,
				// and success returns to the previous screen with finish().
				if (mProgressDialog!=null) {
					mProgressDialog.dismiss();
				}
				if (data!=null) {
					Result result=DldqUtils.parseResult(ResetPasswordActivity.this, data);
					DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
					if (result.isSuccess()) {
						finish();
					}
				}
			}
		});
	}
	
}
