/*
 * Edits one account field of the logged-in user, chosen by the integer "type" extra (0, 1 or 2),
 * which picks the title, hint, request key and the setter applied on success. onCreate reads the
 * extras, and initViews then builds the action bar and calls initData to fill the text box.
 * Confirm sends a "user.update" GET request when the text is not blank. The callback dismisses the
 * shared progress dialog, and parseResult updates the cached login user and closes the screen.
 */
package com.zallevia.dldq.main;

import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;

public class FixMoreInfoActivity extends DldqActivity{
	/**
	 * Defaults to 0 when no extras arrive; values other than 0, 1 and 2 leave the title, hint and
	 * request key unset.
	 */
	private int mEditType;
	private String mContent;
	private EditText mInfoEditText;
	private Button mConfirm;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_fix_more_info_layout);
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			mEditType  = bun.getInt("type", 0);
			mContent = bun.getString("content", null);
		}
		mContext = this;
		initViews();
	}
	
	private void initViews(){
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);;
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView)findViewById(R.id.dldq_actionbar_title);
		mNextView = (TextView)findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		
		switch(mEditType){
		case 0:
			mTitle.setText(getString(R.string.user_detail_bind_weixin_str));
			break;
		case 1:
			mTitle.setText(getString(R.string.user_detail_bind_weibo_str));
			break;
		case 2:
			mTitle.setText(getString(R.string.user_detail_bind_taobao_str));
			break;
			
		default:
			break;
		}
		
		mInfoEditText = (EditText) findViewById(R.id.fix_more_edit_text);
		mConfirm = (Button) findViewById(R.id.fix_more_info_confirm);
		mConfirm.setOnClickListener(this);
		initData();
	}

	private void initData(){
		
		// Existing content is shown with the cursor moved to its end; only when there is none does
		// the type-specific hint appear.
		if(mContent !=null && !mContent.equals("")){
			mInfoEditText.setText(mContent);
            CharSequence charSequence = mInfoEditText.getText();
            if(charSequence instanceof Spannable) {
            	Spannable spanText  = (Spannable)charSequence;
            	Selection.setSelection(spanText, charSequence.length());
            }
		}else{
			switch(mEditType){
			case 0:
				mInfoEditText.setHint(R.string.user_detail_bind_weixin_hint_str);
				break;
			case 1:
				mInfoEditText.setHint(R.string.user_detail_bind_weibo_hint_str);
				break;
			case 2:
				mInfoEditText.setHint(R.string.user_detail_bind_taobao_hint_str);
				break;
				
			default:
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.fix_more_info_confirm:
			confirmEdit();
		default:
			break;
		}
	}
	
	private void confirmEdit(){
		final String content = mInfoEditText.getText().toString();
		// The check uses the trimmed text, so "  " counts as empty, but the untrimmed text is what
		// gets sent and stored.
		if(content != null && !content.trim().equals("")){
			// The dialog is built once and reused on later confirms in this activity.
			if (mProgressDialog == null)
				mProgressDialog = DldqUtils.getDialog(mContext, getString(R.string.edit_price_str));
			mProgressDialog.show();
			RequestParams params = RequestUtil.getParams();
			params.put("userId", getLoginUser().getUserId());
			switch(mEditType){
			case 0:
				params.put("weixinAccount", content);
				break;
			case 1:
				params.put("weiboXL", content);
				break;
			case 2:
				params.put("taobao", content);
				break;
				
			default:
				break;
			}
			params.put("method", "user.update");
			// A null reply only dismisses the dialog; no toast is shown and the screen stays open
			// for another try.
			RequestUtil.requestResultGet(params, new OnDataLoadedListener(){

				@Override
				public void onDataLoaded(String data) {
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					if (data != null) {
						parseResult(data, content);
					}
				}
				
			});
		}else{
			
			// Any type other than 0 or 1 gets the type 2 error message here.
			DldqUtils.makeToastMsg(FixMoreInfoActivity.this , 
					getString(mEditType == 0 ? R.string.user_detail_bind_weixin_error_str:
						      (mEditType == 1 ? R.string.user_detail_bind_weibo_error_str:
						    	  R.string.user_detail_bind_taobao_error_str))).show();
		}
	}
	
	private void parseResult(String data,String param) {
		Result result = DldqUtils.parseResult(mContext, data);
		boolean success = result.isSuccess();
		if (success) {
			DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_update_success_str)).show();
			
			// Copies the sent value into the user returned by getLoginUser, using the same type
			// switch that chose the request key in confirmEdit.
			switch(mEditType){
			case 0:
				getLoginUser().setWeixinAccount(param);
				break;
			case 1:
				getLoginUser().setWeiboXL(param);
				break;
			case 2:
				getLoginUser().setTaobao(param);
				break;
				
			default:
				break;
			}
			finish();
		} else {
			DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_update_failed_str)).show();
		}
	}


}
