/*
 * A form screen that either creates a postal address or edits one passed in under the "address"
 * extra. mAddress decides the mode. It picks the title and the progress-dialog text, and in
 * addToServer it decides whether the request is user.address.update with an addressId or
 * user.address.add. Tapping the right-hand text checks the network, and then addAddress rejects
 * any empty field with a toast before addToServer sends the request through RequestUtil. On a
 * successful reply, parseAddResult may store a default address locally, returns the address text
 * as the "addAddress" extra with RESULT_OK, and closes the screen.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.PostAddress;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;

public class AddNewAddressActivity extends DldqActivity {

	private EditText mNameView;
	private EditText mPhoneView;
	private EditText mAddressView;
	private CheckBox mIsDefault;
	
	private PostAddress mAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_new_address_layout);
		mContext = this;
		
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			// Without extras, mAddress stays null and the screen works in add-new mode.
			mAddress = (PostAddress) bun.getSerializable("address");
		}
		
		initViews();
	}
	
	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.done_str);
		mNextView.setOnClickListener(this);
		
		mNameView = (EditText) findViewById(R.id.add_new_address_name);
		mPhoneView = (EditText) findViewById(R.id.add_new_address_phone);
		mAddressView = (EditText) findViewById(R.id.add_new_address_address);
		
		mIsDefault = (CheckBox) findViewById(R.id.add_new_address_default);
		
		if (mAddress != null) {
			// edit
			mTitle.setText(R.string.edit_address_title_str);
			mNameView.setText(mAddress.getRealName());
			mPhoneView.setText(mAddress.getPhone());
			mAddressView.setText(mAddress.getAddress());
			// isDefault is a 1/0 flag; any value other than 1 leaves the box unchecked.
			if (mAddress.getIsDefault() == 1) {
				mIsDefault.setChecked(true);
			} else {
				mIsDefault.setChecked(false);
			}
			// The dialog is only built here; addToServer shows it.
			mProgressDialog = DldqUtils.getDialog(mContext, getString(R.string.edit_loading_str));
		} else {
			// new
			mTitle.setText(R.string.add_new_address_title_str);
			mProgressDialog = DldqUtils.getDialog(mContext, getString(R.string.add_loading_str));
		}
		
		mNameView.requestFocus();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.dldq_actionbar_right:
			// With no network, no request is sent and the form keeps what was typed.
			if(!DldqUtils.checkNetWork(this)) {
				DldqUtils.showNoNetWork(this);
			} else {
				addAddress();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// mUser is refreshed on every resume, so addToServer sends the user returned by
		// getLoginUser at the latest resume.
		mUser = getLoginUser();
	}
	
	private void addAddress() {
		final String name = mNameView.getText().toString();
		// Only an empty string is rejected, so a field holding just spaces passes. The checks run
		// in the order name, phone, address and stop at the first failure.
		if (name == null || name.equals("")) {
			DldqUtils.makeToastMsg(this, getString(R.string.add_new_address_name_error_str)).show();
			return;
		}
		
		final String phone = mPhoneView.getText().toString();
		if (phone == null || phone.equals("")) {
			DldqUtils.makeToastMsg(this, getString(R.string.add_new_address_phone_error_str)).show();
			return;
		}
		
		final String address = mAddressView.getText().toString();
		if (address == null || address.equals("")) {
			DldqUtils.makeToastMsg(this, getString(R.string.add_new_address_address_error_str)).show();
			return;
		}
		
		addToServer(name, phone, address);
	}
	
	private void addToServer(final String name, final String phone, final String address) {
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
		
		RequestParams params = RequestUtil.getParams();
		params.put("userId", mUser.getUserId());
		
		if (mAddress != null) {
			// The id is turned into text by concatenation; sending it with the update method is
			// what makes the request edit an existing address.
			params.put("addressId", mAddress.getId() + "");
			params.put("method", "user.address.update");
		} else {
			params.put("method", "user.address.add");
		}
		
		params.put("realName", name);
		params.put("phone", phone);
		params.put("address", address);
		// The checkbox is sent as "1" or "0", the same flag values that getIsDefault is compared
		// against.
		params.put("isDefault", mIsDefault.isChecked() ? "1" : "0");
		
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String data) {
				// The dialog is dismissed before parsing; a null reply ends here and the form
				// stays open.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					parseAddResult(data, name, phone, address);
				}
			}
		});
	}
	
	private void parseAddResult(String data, String name, String phone, String address) {
		Result result = DldqUtils.parseResult(mContext, data);
		// The server message is shown whether or not the request succeeded; on failure the screen
		// stays open for another try.
		DldqUtils.makeToastMsg(this, result.getMessage()).show();
		if (result.isSuccess()) {
			Gson gson = new Gson();
			PostAddress pAddress = gson.fromJson(result.getData(), PostAddress.class);
			// If the reply data parses to an address with a realName, that server copy is stored
			// as the default even when the box is unchecked. Otherwise the typed values are
			// stored, but only when the box is checked. Example: a successful reply whose data
			// yields no realName, with the box unchecked, stores nothing and still finishes.
			if (pAddress != null && pAddress.getRealName() != null) {
				DldqUtils.setDefaultPostAddress(mContext, pAddress);
			} else if (mIsDefault.isChecked()) {
				DldqUtils.setDefaultPostAddress(mContext, name, phone, address);
			}
			
			Intent intent = new Intent();
			// Only the address text is returned, under the "addAddress" key.
			intent.putExtra("addAddress", address);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
