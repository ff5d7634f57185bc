/*
 * Shows, in a WebView, the score-detail page for the user whose id arrives in the "user_id" extra,
 * with a back button that closes the screen.
 */
package com.zallevia.dldq.main;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;

public class StarHistoryActivity extends DldqActivity {
	private WebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.star_history_main_layout);
		initView();
	}
	
	private void initView() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(getString(R.string.star_history_title_str));
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		// 隐藏下一步按钮
		mNextView.setVisibility(View.GONE);
		
		mWebView = (WebView) findViewById(R.id.star_history_webview);
		// The id is appended as-is, without URL encoding; if the extra is missing, string
		// concatenation turns it into the text "null".
		mWebView.loadUrl("http://server.appstore.example:9091/appuser/detail/markscore?userId="
				+ getIntent().getStringExtra("user_id"));
	}
}
