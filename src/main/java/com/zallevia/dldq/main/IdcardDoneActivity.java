/*
 * Confirmation screen after an ID-card step, whose only on-screen way out is the done view.
 */
package com.zallevia.dldq.main;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zallevia.dldq.R;

public class IdcardDoneActivity extends DldqActivity {

	private View mDoneView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_idcard_success_layout);
		initViews();
	}

	private void initViews() {
		// Hiding both action-bar buttons leaves mDoneView as the on-screen way to close.
		findViewById(R.id.dldq_actionbar_back).setVisibility(View.GONE);
		findViewById(R.id.dldq_actionbar_right).setVisibility(View.GONE);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.idcard_done_title_str);
		mDoneView = findViewById(R.id.upgrade_idcard_ok);
		mDoneView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mDoneView) {
			finish();
		}
	}
}
