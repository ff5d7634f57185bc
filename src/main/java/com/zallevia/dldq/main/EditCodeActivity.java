/*
 * Edits the logged-in user's code. Each time the screen resumes, it reloads the login user into
 * mUser, fills the field with the current code and puts the cursor at its end. The action-bar
 * right view sends the text as "user.update" with userCode. After server success, the code is
 * copied into the in-memory login user and the screen closes; the back view closes without saving.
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
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;

public class EditCodeActivity extends DldqActivity {
	private EditText mCodeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_edit_code_layout);
		mContext = this;
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.edit_code_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.done_str);
		mNextView.setOnClickListener(this);

		mCodeView = (EditText) findViewById(R.id.dldq_edit_code);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// Dispatches by view id; any other id is ignored.
		switch (v.getId()) {
		case R.id.dldq_actionbar_back: {
			finish();
			break;
		}
		case R.id.dldq_actionbar_right: {
			updateCode();
			break;
		}

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// updateCode later reads mUser's id, so this refresh must have found a logged-in user
		// before a send.
		mUser = getLoginUser();
		if (mUser != null) {
			mCodeView.setText(mUser.getUserCode());
			CharSequence text = mCodeView.getText();
			// An EditText's text is normally an Editable, which is Spannable, so the cursor lands
			// after the last character.
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
		}
	}

	// 更新用户编码
	private void updateCode() {
		final String code = mCodeView.getText().toString();
		// Only the exact empty string is rejected; a text of spaces passes, and the text is sent
		// untrimmed.
		if (code == null || code.equals("")) {
			DldqUtils.makeToastMsg(this, getString(R.string.edit_code_error_str)).show();
		} else {
			mProgressDialog = DldqUtils.getDialog(mContext, getString(R.string.user_info_updating_str));
			mProgressDialog.show();
			RequestParams params = RequestUtil.getParams();
			params.put("userId", mUser.getUserId());
			params.put("userCode", code);
			params.put("method", "user.update");
			// On null data only the dialog is dismissed and the screen stays open.
			RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String data) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (data != null) {
						// code is final so the callback can hand the exact sent value to
						// parseResult.
						parseResult(data, code);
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
	private void parseResult(String data, String code) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (result.isSuccess()) {
			DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_update_success_str)).show();

			// Updates the in-memory login user returned by getLoginUser; nothing is written to a
			// database here.
			getLoginUser().setUserCode(code);
			finish();
		} else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
		}
	}

	private void updateDb(String code) {
		ContentValues values = new ContentValues();
		values.put("user_code", code);
	}

}
