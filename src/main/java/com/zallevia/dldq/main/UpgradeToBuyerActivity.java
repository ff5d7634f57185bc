/*
 * Intro screen for upgrading to a buyer: back closes it, and the right action bar button opens
 * PersonalInfoActivity with the "upgrade" flag set to true.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;

/**
 * 升级为买手
 *	
 */
public class UpgradeToBuyerActivity extends DldqActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_to_buyer_main_layout);
		initViews();
	}
	
	/**
	 * The title is hidden, and the right action bar button carries the next label and is the way
	 * forward.
	 */
	private void initViews() {
		
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setVisibility(View.GONE);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.actionbar_next_str);
		mNextView.setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		// The base handler runs first for every click; the branches below add only this screen's
		// buttons.
		super.onClick(v);
		if (v == mBackBtn) {
			finish();
		} else if (v == mNextView) {
			Intent intent = new Intent(this, PersonalInfoActivity.class);
			intent.putExtra("upgrade", true);
			startActivity(intent);
		}
	}
}
