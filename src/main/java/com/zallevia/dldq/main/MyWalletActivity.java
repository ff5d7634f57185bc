/*
 * Shows the user's wallet as a web page inside a WebView, with a fixed title, the right-hand
 * action button hidden and the address built from the logged-in user's id.
 */
package com.zallevia.dldq.main;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;

public class MyWalletActivity extends DldqActivity {
	private WebView mWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.star_history_main_layout);
        initView();
    }

    private void initView(){
        mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
        mTitle.setText(getString(R.string.wallet_str));
        mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
        mNextView.setVisibility(View.GONE);
        mWebView = (WebView) findViewById(R.id.star_history_webview);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebViewClient wvc = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url);
                return true;
            }
        };
        mWebView.setWebViewClient(wvc);
        // The user id is appended as the userId query value, so getLoginUser must return a user
        // here; with caching off, each open fetches fresh content.
        mWebView.loadUrl("https://api.example:8080/finance/mywallet?userId="+getLoginUser().getUserId());
    }
}
