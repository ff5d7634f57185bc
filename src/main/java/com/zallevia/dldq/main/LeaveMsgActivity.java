/*
 * Edits a message passed in as "leaveMsg" and, on done, returns the edited text as "lmsg" with
 * RESULT_OK; back closes without setting a result.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;

public class LeaveMsgActivity extends DldqActivity {

	private EditText mLeaveMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leave_message_layout);
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);

		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.leave_msg_title_str);

		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.done_str);
		mNextView.setOnClickListener(this);

		mLeaveMsg = (EditText) findViewById(R.id.leave_message);
		initData();
	}

	private void initData() {
		// A missing extra gives null, which leaves the field empty.
		String msg = getIntent().getStringExtra("leaveMsg");
		mLeaveMsg.setText(msg);
		CharSequence text = mLeaveMsg.getText();
		// Moves the cursor to the end of the prefilled text, so typing continues after it.
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {

		case R.id.dldq_actionbar_back:
			finish();
			break;

		case R.id.dldq_actionbar_right:
			confirmEdit();
			break;

		default:
			break;
		}

	}

	private void confirmEdit() {

		// The incoming intent is reused as the result, so its original extras travel back
		// alongside "lmsg".
		Intent intent = getIntent();
		intent.putExtra("lmsg", mLeaveMsg.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}

}
