/*
 * Edits one of three text fields of the logged-in user, chosen by the "editType" extra: 0 is the
 * nickname (the default), 1 the real name, 2 the email. That type sets the title and whether the
 * mail description shows. It also sets the initial text or hint, the empty-input message, the
 * request key, and which field of the in-memory login user changes. The confirm button sends
 * "user.update" and closes the screen on success, while back closes without saving.
 */
package com.zallevia.dldq.main;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;

public class EditNicknameActivity extends DldqActivity {

	private EditText mNickName;

	private Button mConfirm;

	private TextView mMailDescription;

	/**
	 * Stays 0 when the intent has no extras or no "editType" key.
	 */
	private int mEditType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_edit_nickname_layout);

		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			mEditType = bun.getInt("editType", 0);
		}

		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);

		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		// The action-bar right view is hidden; the separate confirm button sends instead.
		mNextView.setVisibility(View.GONE);

		mNickName = (EditText) findViewById(R.id.dldq_edit_nickname);
		mMailDescription = (TextView) findViewById(R.id.dldq_edit_mail);

		// Any other value leaves the title unset and the mail description in its layout state.
		switch (mEditType) {
		case 0:
			mTitle.setText(getString(R.string.user_info_edit_nickname_title_str));
			mMailDescription.setVisibility(View.GONE);
			break;
		case 1:
			mTitle.setText(getString(R.string.user_info_edit_realname_title_str));
			mMailDescription.setVisibility(View.GONE);
			break;
		case 2:
			mTitle.setText(getString(R.string.mail_title_str));
			mMailDescription.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
		mConfirm = (Button) findViewById(R.id.dldq_edit_nickname_confirm);
		mConfirm.setOnClickListener(this);
		// mContext must be set here because confirmEdit and parseResult pass it on for dialogs and
		// toasts.
		mContext = this;
	}

	@Override
	public void onResume() {
		super.onResume();
		// confirmEdit reads mUser's id, so the user loaded here is required for any send.
		mUser = getLoginUser();
		if (mUser != null) {
			initData(mUser);
		}
	}

	private void initData(User user) {
		switch (mEditType) {
		case 0:
			mNickName.setText(user.getNickName());
			break;
		case 1:
			String realName = user.getRealName();
			// For real name and email an empty value shows a hint instead of text, while the
			// nickname is set directly even when empty.
			if (realName == null || realName.equals("")) {
				mNickName.setHint(R.string.realname_hint_str);
			} else {
				mNickName.setText(user.getRealName());
			}
			break;
		case 2:
			String email = user.getEmail();
			if (email == null || email.equals("")) {
				mNickName.setHint(R.string.mail_hint_str);
			} else {
				mNickName.setText(user.getEmail());
			}
			break;
		default:
			break;
		}

		CharSequence text = mNickName.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back: {
			finish();
			break;
		}
		case R.id.dldq_edit_nickname_confirm: {
			confirmEdit();
			break;
		}
		default:
			break;
		}
	}

	private void confirmEdit() {
		final String nickName = mNickName.getText().toString();
		// The check trims, so "   " is rejected, but a non-blank value is sent untrimmed, e.g. "
		// Ann " goes out with its spaces.
		if (nickName == null || nickName.trim().equals("")) {
			// Type 0 gets the nickname message, 1 the real-name message, and any other value,
			// including 2, the email message.
			DldqUtils.makeToastMsg(
					this,
					getString(mEditType == 0 ? R.string.user_info_edit_nickname_error_str : (mEditType == 1 ? R.string.user_info_edit_realname_error_str
							: R.string.user_info_edit_email_error_str))).show();
		} else {
			mProgressDialog = DldqUtils.getDialog(mContext, getString(R.string.footer_loading));
			mProgressDialog.show();

			RequestParams params = RequestUtil.getParams();
			params.put("userId", mUser.getUserId());
			switch (mEditType) {
			case 0:
				params.put("nickName", nickName);

				break;
			case 1:
				params.put("realName", nickName);

				break;
			case 2:
				params.put("email", nickName);

				break;
			default:
				break;
			}
			params.put("method", "user.update");
			RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String data) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (data != null) {
						// nickName is final so the callback can pass the sent value to
						// parseResult.
						parseResult(data, nickName);
					}
				}
			});

		}
	}

	/**
	 * 解析服务器返回的更新结果
	 * 
	 * @param data
	 */
	private void parseResult(String data, String param) {
		Result result = DldqUtils.parseResult(mContext, data);
		boolean success = result.isSuccess();
		if (success) {
			DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_update_success_str)).show();

			// Mirrors the request key, so the local user changes the same field the server
			// accepted.
			switch (mEditType) {
			case 0:
				getLoginUser().setNickName(param);
				break;
			case 1:
				getLoginUser().setRealName(param);
				break;
			case 2:
				getLoginUser().setEmail(param);
				break;

			default:
				break;
			}

			finish();
		} else {
			// Failure shows a fixed message, not the server's text.
			DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_update_failed_str)).show();
		}
	}

	private void updateDb(String param) {
		ContentValues values = new ContentValues();
		switch (mEditType) {
		case 0:
			getLoginUser().setNickName(param);
			values.put("nickname", param);
			break;
		case 1:
			getLoginUser().setRealName(param);
			values.put("realname", param);
			break;
		case 2:
			getLoginUser().setEmail(param);
			values.put("email", param);
			break;

		default:
			break;
		}
	}

}
