/*
 * Shows the About screen with a back button and one about-us row; the right action-bar view is
 * hidden.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;

/**
 * 关于使用界面
 */
public class SettingsAboutActiviy extends DldqActivity{

	private View mAboutUsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_settings_about_layout);
		initViews();
	}

	private void initViews(){
		mBackBtn=(ImageView) findViewById(R.id.dldq_actionbar_back);
		// The back button and the about-us row share this activity's onClick, which switches on
		// the view id.
		mBackBtn.setOnClickListener(this);
		mTitle=(TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(getString(R.string.settings_about_str));
		mNextView=(TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		mAboutUsView=findViewById(R.id.dldq_settings_about_us_view);
		mAboutUsView.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.dldq_settings_about_us_view:
			startSuggestion();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens EditSignatureActivity with the extra type set to 1; the back button simply finishes
	 * this screen.
	 */
	private void startSuggestion() {
		Intent mIntent = new Intent(this, EditSignatureActivity.class);
		mIntent.putExtra("type",1);
		startActivity(mIntent);
	}

}
