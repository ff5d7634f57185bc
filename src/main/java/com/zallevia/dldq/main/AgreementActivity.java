/*
 * Shows the user agreement by loading RequestUtil.USER_AGREEMENT into a WebView. The back button
 * closes the screen, and the right-hand action-bar text is hidden.
 */
package com.zallevia.dldq.main;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.util.RequestUtil;

public class AgreementActivity extends DldqActivity {

	private WebView mWebView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_agreement_main_layout);
		initView();
	}
	
	private void initView() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		// The back button gets its own listener here instead of the activity's onClick.
		mBackBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(getString(R.string.register_user_agreement));
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		
		mWebView = (WebView) findViewById(R.id.dldq_agreement_webview);
		
		getAgreement();
	}
	
	private void getAgreement() {
		// The page is loaded once, when the views are set up; nothing in this class reloads it.
		mWebView.loadUrl(RequestUtil.USER_AGREEMENT);
	}

}
