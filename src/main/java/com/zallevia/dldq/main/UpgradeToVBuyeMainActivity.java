/*
 * Intro screen for upgrading to a V buyer: back closes it, and the upgrade button opens
 * PersonalInfoActivity with both the "upgrade" and "upgrade_to_vbuyer" flags set to true.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;

/**
 * 升级为V买手
 * 
 */
public class UpgradeToVBuyeMainActivity extends DldqActivity{

	private View mUpgradeBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_to_vbuyer_main_layout);
		initViews();
	}
	
	private void initViews() {
		
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setVisibility(View.GONE);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		// Title and right action are both hidden, leaving the upgrade button in the layout as the
		// only way forward.
		mNextView.setVisibility(View.GONE);
		
		mUpgradeBtn = findViewById(R.id.upgrade_vbuyer_btn);
		mUpgradeBtn.setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		// The base handler runs first for every click; the branches below add only this screen's
		// buttons.
		super.onClick(v);
		if (v == mBackBtn) {
			finish();
		} else if (v == mUpgradeBtn) {
			Intent intent = new Intent(this, PersonalInfoActivity.class);
			intent.putExtra("upgrade", true);
			// The second flag is what separates this path from UpgradeToBuyerActivity, which sets
			// only "upgrade".
			intent.putExtra("upgrade_to_vbuyer", true);
			startActivity(intent);
		}
	}

}
