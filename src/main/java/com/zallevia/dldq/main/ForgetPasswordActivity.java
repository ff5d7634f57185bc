/*
 * Runs the first step of a password reset: the user picks a country code, which defaults to "86",
 * and enters a phone number. The action button sends these in a "user.forgetpwd.stepOne" POST.
 * Tapping the country row starts ChooseCountryActivity for a result under REQUEST_CODE, and
 * onActivityResult stores the returned code for the request and for the next screen. On success
 * VertifyCodeActivity opens with the phone, the country code and a "from" value of 1; otherwise
 * the server's message is shown.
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
import com.zallevia.dldq.model.SortModel;
import com.zallevia.dldq.util.CommonUtils;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;

public class ForgetPasswordActivity extends DldqActivity {
	/**
	 * Request code that ties the country picker's result to this screen in onActivityResult.
	 */
	public static final int REQUEST_CODE = 300;
	private EditText mPhoneNumber;
	private SortModel mArea;
	private TextView mAreaText;
	/**
	 * Sent unchanged unless a country is picked, and then replaced by the picked entry's number.
	 */
	private String mCountryCode = "86";
	private View mChooseAreaView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_forget_password_layout);
		initView();
	}

	private void initView() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.reset_password_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(getString(R.string.actionbar_next_str));
		mNextView.setOnClickListener(this);
		mChooseAreaView = findViewById(R.id.dldq_forget_password_area_view);
		mChooseAreaView.setOnClickListener(this);
		mAreaText = (TextView) findViewById(R.id.dldq_forget_password_choose_area);
		mPhoneNumber = (EditText) findViewById(R.id.dldq_forget_password_phone);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.dldq_forget_password_area_view:
			startChooseArea();
			break;
		case R.id.dldq_actionbar_right:
			requestPwd();
			break;
		default:
			break;
		}
	}
	private void startChooseArea() {
		Intent intent = new Intent(this, ChooseCountryActivity.class);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	private void startVertifyCode(String phone) {
		Intent intent = new Intent(this, VertifyCodeActivity.class);
		// The next screen receives the same phone and country code that the successful stepOne
		// request used.
		intent.putExtra("from", 1);
		intent.putExtra("phone", phone);
		intent.putExtra("countryCode", mCountryCode);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick updates the code and label; a cancelled pick keeps the previous
		// or default code.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			mArea = (SortModel) data.getExtras().getSerializable("area");
			mCountryCode = mArea.getNumber();
			// Shows the picked country's name and number together in the area label.
			mAreaText.setText(getString(R.string.choose_country_result_str, mArea.getName(), mArea.getNumber()));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void requestPwd() {
		final String phone = mPhoneNumber.getText().toString();
		// Checks run in order, network first and then number format, so with no connection the
		// format error is never shown.
		boolean netWorkConnected = CommonUtils.isNetWorkConnected(this);
		if (!netWorkConnected) {
			DldqUtils.makeToastMsg(this, getString(R.string.network_isnot_available)).show();
		} else if (!DldqUtils.isMobile(phone)) {
			DldqUtils.makeToastMsg(this, getString(R.string.register_phone_error_str)).show();
		} else {
			// The dialog is shown before the request and stays up until the callback dismisses it
			// in either branch.
			mProgressDialog = DldqUtils.getDialog(this, getString(R.string.register_vertify_code_str));
			mProgressDialog.show();
			RequestParams params = RequestUtil.getParams();
			params.put("phone", phone);
			params.put("countryCode", mCountryCode);
			params.put("method", "user.forgetpwd.stepOne");
			RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
				public void onDataLoaded(String data) {
					// The dialog is dismissed inside parseResult, or here for a null response.
					if (data != null) {
						parseResult(data, phone);
					} else if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				}
			});
		}
	}
	
	private void parseResult(String data, String phone) {
		Result result = DldqUtils.parseResult(this, data);
		// Dismissed before branching, so the dialog is gone both when the next screen opens and
		// when an error toast shows.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (result.isSuccess()) {
			startVertifyCode(phone);
		} else {
			// On failure the server's own message text is shown instead of a fixed string.
			DldqUtils.makeToastMsg(this, result.getMessage()).show();
		}
	}
}
