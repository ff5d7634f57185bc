/*
 * Lets the user file a complaint about an order. The order number comes from the "order_no" intent
 * extra and the text comes from an edit box. Tapping the action-bar right view sends both to the
 * server as an "order.complaint" request. A progress dialog covers the request, and the screen
 * closes on success or shows the server's message otherwise.
 */
package com.zallevia.dldq.main;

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

public class ComplaineActivity extends DldqActivity {

	/**
	 * Order number read from the launching intent; null when the extra is absent.
	 */
	private String mOrderNo;
	private EditText mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dldq_toushu_layout);

		initViews();

	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);

		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.chat_settings_complaints_str);

		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.send_str);
		mNextView.setOnClickListener(this);

		mOrderNo = getIntent().getStringExtra("order_no");

		mContent = (EditText) findViewById(R.id.dldq_complaine_content);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mBackBtn) {
			finish();
		} else if (v == mNextView) {

			sendComplain();

		}
	}

	/**
	 * 发送投诉
	 */
	private void sendComplain() {
		// The dialog is built on the first send and reused on later sends instead of being rebuilt
		// each time.
		if (mProgressDialog == null) {
			mProgressDialog = DldqUtils.getDialog(this, getString(R.string.gain_userinfo_str));
		}
		mProgressDialog.show();

		RequestParams params = RequestUtil.getParams();
		// Sends the logged-in user's id, read from the inherited getLoginUser() at send time.
		params.put("userId", getLoginUser().getUserId());
		params.put("orderNo", mOrderNo);
		params.put("content", mContent.getText().toString());
		params.put("method", "order.complaint");

		// The callback runs after the request completes; when data is null only the dialog is
		// dismissed and the screen stays open.
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					Result result = DldqUtils.parseResult(ComplaineActivity.this, data);
					if (result.isSuccess()) {
						finish();
					} else {
						DldqUtils.makeToastMsg(ComplaineActivity.this, result.getMessage()).show();
					}
				}
			}
		});

	}

}
