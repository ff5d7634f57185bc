/*
 * Runs the first step of phone registration. The user enters a phone number and password, may pick
 * a country code through ChooseCountryActivity, and must tick the agreement box before the next
 * action responds. The entries are checked locally, then sent with the country code and a signed
 * password to the user.validate method. Only a successful reply opens VertifyCodeActivity with the
 * phone number, plain password and country code, and the progress dialog for the request is
 * dismissed on either outcome.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.SortModel;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.util.UpYunUtils;
import com.loopj.android.http.RequestParams;

public class RegisterMainActivity extends DldqActivity {

	private View mCountryView;
	private TextView mCountry;
	private EditText mPhone;
	private EditText mPasswd;
	private CheckBox mCheckBox;
	private TextView mUserAgreement;
	/**
	 * Default country code; onActivityResult replaces it, and the value is sent both in the
	 * validation request and to VertifyCodeActivity.
	 */
	private String mCountryCode = "86";
	
	public static final int REQUEST_CODE = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_register_main_layout);
		mContext = this;
		initView();
	}

	private void initView() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(getString(R.string.user_register_str));
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(getString(R.string.actionbar_next_str));
		mNextView.setOnClickListener(this);
		mCountryView = findViewById(R.id.dldq_reg_area_view);
		mCountryView.setOnClickListener(this);
		mCountry = (TextView) findViewById(R.id.dldq_reg_choose_area);
		mPhone = (EditText) findViewById(R.id.dldq_reg_phone);
		mPasswd = (EditText) findViewById(R.id.dldq_reg_passwd);
		mCheckBox = (CheckBox) findViewById(R.id.dldq_reg_check);
		// The next action's clickable state follows the checkbox, both at start and on every
		// change.
		mNextView.setClickable(mCheckBox.isChecked());
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				mNextView.setClickable(isChecked);
			}
		});
		mUserAgreement = (TextView) findViewById(R.id.dldq_reg_user_agreement);
		mUserAgreement.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.dldq_actionbar_right:
			checkPhoneAndPasswd();
			break;
		case R.id.dldq_reg_area_view:
			Intent intent = new Intent(this, ChooseCountryActivity.class);
			// The reply comes back in onActivityResult, matched by REQUEST_CODE.
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case R.id.dldq_reg_user_agreement:
			startAgreement();
			break;
		default:
			break;
		}
	}
	
	private void startAgreement() {
		Intent intent = new Intent(this, AgreementActivity.class);
		startActivity(intent);
	}

	private void startNext() {
		String phone = mPhone.getText().toString().trim();
		String passwd = mPasswd.getText().toString().trim();
		// Reads the fields again rather than taking the validated values, so it passes whatever
		// they hold when the validation reply arrives.
		Intent in = new Intent(this, VertifyCodeActivity.class);
		in.putExtra("from", 0);
		in.putExtra("phone", phone);
		in.putExtra("password", passwd);
		in.putExtra("countryCode", mCountryCode);
		startActivity(in);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes are checked, so a cancelled country pick keeps the previous code and label.
		if(resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
			SortModel area = (SortModel) data.getExtras().getSerializable("area");
			mCountryCode = area.getNumber();
			mCountry.setText(getString(R.string.choose_country_result_str, area.getName(), area.getNumber()));
		}
	}

	private void checkPhoneAndPasswd() {
		// The checks run in order and each failure overwrites result, so only the last failing
		// check is shown; with both fields empty the password-length message wins, since a length
		// of 0 is under 6.
		String result = null;
		String phone = mPhone.getText().toString().trim();
		String passwd = mPasswd.getText().toString().trim();
		if (phone == null || phone.equals("")) {
			result = getString(R.string.register_phone_empty_error_str);
		}
		if (passwd == null || passwd.equals("")) {
			result = getString(R.string.register_passwd_empty_error_str);
		}
		if (!DldqUtils.isMobile(phone)) {
			result = getString(R.string.register_phone_error_str);
		}
		if (passwd.length() < 6) {
			result = getString(R.string.register_passwd_error_str);
		}

		if (result != null) {
			DldqUtils.makeToastMsg(mContext, result).show();
		} else {
			requestVertifyPhone(phone, passwd);
		}
	}

	private void requestVertifyPhone(String phone, String passwd) {
		mProgressDialog = DldqUtils.getDialog(this, getString(R.string.register_vertify_phone_str));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("phone", phone);
		params.put("countryCode", mCountryCode);
		params.put("method", "user.validate");
		// The password is sent signed by UpYunUtils.signature, while startNext passes the plain
		// trimmed password onward.
		params.put("password", UpYunUtils.signature(passwd));
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String data) {
				if (data != null) {
					parseResult(data);
				} else {
					// A null reply only closes the progress dialog and shows the user no message.
					dismissProgressBar();
				}
			}
		});
	}

	private void parseResult(String data) {
		Result result = DldqUtils.parseResult(this, data);
		dismissProgressBar();
		if (result.isSuccess()) {
			// The code goes to the phone only; VertifyCodeActivity sends what the user types.
			startNext();
		} else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
		}
	}

	private void dismissProgressBar() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
}
