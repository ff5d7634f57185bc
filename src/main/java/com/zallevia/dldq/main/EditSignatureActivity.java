/*
 * Serves two screens from one layout: editing the logged-in user's signature, or sending a
 * feedback text with an email field. The "type" extra picks the mode in onCreate, and initViews
 * sets the title, the action-button label and whether the email row shows. onResume fetches the
 * login user again and, in signature mode, fills in the current signature. The action button then
 * sends either a "user.update" or a "user.feedBack.add" GET request, shows a progress dialog until
 * the callback runs, and closes the screen on success.
 */
package com.zallevia.dldq.main;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;

public class EditSignatureActivity extends DldqActivity {
	private EditText mSignature;
	private View mMailView;
	private EditText mMail;
	/**
	 * True for signature mode and false for feedback mode; it is set once in onCreate, and every
	 * later step reads it to choose texts and which request to send.
	 */
	private boolean mSignatureTag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_edit_signature_layout);
		mContext = this;
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			// Only type 0 selects signature mode; any other value, e.g. 1, selects feedback mode,
			// and missing extras fall back to signature mode.
			mSignatureTag = bun.getInt("type", 0) == 0;
		} else {
			mSignatureTag = true;
		}
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mSignature = (EditText) findViewById(R.id.dldq_edit_signature);
		mMailView = findViewById(R.id.suggestion_email_view);
		mMail = (EditText) findViewById(R.id.suggestion_email);
		if (mSignatureTag) {
			mTitle.setText(R.string.user_info_detail_signature_str);
			mMailView.setVisibility(View.GONE);
			mNextView.setText(R.string.save_str);
		} else {
			mMailView.setVisibility(View.VISIBLE);
			mTitle.setText(R.string.settings_suggestion_str);
			mNextView.setText(R.string.send_str);
			// In feedback mode the same EditText holds the feedback text, so only its hint
			// changes.
			mSignature.setHint(R.string.suggestion_description_str);
		}
		mNextView.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The user is fetched again on every resume, and mUser supplies the user id for both
		// requests; when it is null nothing is filled in.
		mUser = getLoginUser();
		if (mUser != null) {
			initData(mUser);
		}
	}
	
	private void initData(User user) {
		if (mSignatureTag) {
			String signature = user.getSignature();
			if (signature != null)
				mSignature.setText(signature);
		}
		// Puts the cursor after the last character in either mode; e.g. a 12-character signature
		// puts the caret at index 12, so typing appends.
		CharSequence text = mSignature.getText();
	    if (text instanceof Spannable) {
	        Spannable spanText = (Spannable) text;
	        Selection.setSelection(spanText, text.length());
	    }
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.dldq_actionbar_right:
			if (mSignatureTag) {
				confirmEdit();
			} else {
				confirmSuggestion();
			}
			break;
		default:
			break;
		}
	}

	private void confirmEdit() {
		final String signature = mSignature.getText().toString();
		// An empty signature is rejected before any request is made, so this screen cannot set the
		// signature to blank.
		if (signature == null || signature.equals("")) {
			DldqUtils.makeToastMsg(this, getString(R.string.signature_empty_error_str)).show();
			return;
		}
		mProgressDialog = DldqUtils.getDialog(mContext, getString(R.string.user_info_updating_str));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", mUser.getUserId());
		params.put("signature", signature);
		params.put("method", "user.update");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			// The dialog is dismissed for any response, but a null response shows no message here
			// and the screen stays open.
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					parseResult(data, signature);
				}
			}
		});
	}
	
	private void parseResult(String data, String signature) {
		Result result = DldqUtils.parseResult(mContext, data);
		boolean success = result.isSuccess();
		if (success) {
			DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_update_success_str)).show();
			// The new text is written into the login user object only after the server reports
			// success, so a failed update leaves the cached signature unchanged.
			getLoginUser().setSignature(signature);
			finish();
		} else {
			DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_update_failed_str)).show();
		}
	}
	
	private void updateDb(String signature) {
		ContentValues cv = new ContentValues();
		cv.put("signature", signature);
	}
	
	private void confirmSuggestion() {
		String suggestion = mSignature.getText().toString();
		if (suggestion == null || suggestion.equals("")) {
			DldqUtils.makeToastMsg(mContext, getString(R.string.suggestion_empty_str)).show();
			return;
		}
		// Only the feedback content is checked for emptiness; the email is sent as typed, even
		// when empty.
		final String mailAddress = mMail.getText().toString();
		mProgressDialog = DldqUtils.getDialog(mContext, getString(R.string.suggestion_sending_str));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", mUser.getUserId());
		params.put("content", suggestion);
		params.put("email", mailAddress);
		params.put("method", "user.feedBack.add");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					Result result = DldqUtils.parseResult(mContext, data);
					// Only a successful result shows a message and closes the screen; this
					// callback adds no toast on failure.
					if (result.isSuccess()) {
						DldqUtils.makeToastMsg(mContext, getString(R.string.idcard_done_title_str)).show();
						finish();
					}
				}
			}
		});
	}
}
