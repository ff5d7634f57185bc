/*
 * Collects a refund request for an order passed in the intent and posts it to the server as a
 * pay.alipay.refund call. The order's status decides which amount is shown as the refundable hint,
 * and a dialog fills in the reason from a string array. A TextWatcher trims the amount field as it
 * is typed. The confirm action validates the reason and amount, shows a progress dialog and sends
 * the request; the screen closes only when the parsed result reports success.
 */
package com.zallevia.dldq.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevia.dldq.R;
import com.zallevia.dldq.model.Order;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.view.DldqProgressDialog;
import com.loopj.android.http.RequestParams;

public class RebackMoneyActivity extends DldqActivity {

	private TextView mReason;
	private EditText mRefindCount;
	private EditText mRefindDes;
	private View mChooseReason;
	private TextView mCountDes;
	private String[] mReasonArray;
	private Order mOrderInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_reback_money_layout);
		mReasonArray = getResources().getStringArray(R.array.choose_reback_reason);
		initView();
	}

	private void initView() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.order_detail_reback_money_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.register_confirm_str);
		mNextView.setOnClickListener(this);
		// The order must be in the intent under order_info; it is dereferenced just below, so a
		// missing extra throws a NullPointerException.
		mOrderInfo = (Order) getIntent().getSerializableExtra("order_info");
		mChooseReason = findViewById(R.id.refind_choose_reason);
		mChooseReason.setOnClickListener(this);
		mReason = (TextView)findViewById(R.id.refind_reason);
		mRefindCount = (EditText)findViewById(R.id.refind_count);
		mRefindCount.addTextChangedListener(mPriceWatcher);
		mCountDes = (TextView)findViewById(R.id.refind_has_count);
		mRefindDes = (EditText)findViewById(R.id.refind_des);
		// Status 1 shows the bail total and status 2 or 3 the full total; any other status leaves
		// the hint as the layout set it.
		if(mOrderInfo.getOrderStatus() == 1) {
			//显示保证金金额
			mCountDes.setText(getString(R.string.order_detail_reback_count_des_str,
					mOrderInfo.getTotalBailAmount()));
		} else if(mOrderInfo.getOrderStatus() == 2
				|| mOrderInfo.getOrderStatus() == 3) {
			//显示全额
			mCountDes.setText(getString(R.string.order_detail_reback_count_des_str,
					mOrderInfo.getTotalAmount()));
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v == mBackBtn) {
			finish();
		} else if(v == mChooseReason) {
			chooseReason();
		} else if(v == mNextView) {
			sendRefundMoney();
		}
	}

	private void chooseReason() {
		Dialog alertDialog = new AlertDialog.Builder(this).  
		        setTitle(null).setIcon(  
		        null).setItems(mReasonArray,  
		        new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
					// which indexes the same array the items were built from, so it is always in
					// range.
					mReason.setText(mReasonArray[which]);
		        }  
		    }).  
		    create();
		alertDialog.show();
	}
	
	private TextWatcher mPriceWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			calcNumberRight(s);
		}
	};
	
	private void calcNumberRight(Editable s) {
		String content = s.toString();
		// Empty text and a lone dot are skipped because Double.valueOf cannot parse them.
		if(!content.equals("") && !content.equals(".")) {
			if(Double.valueOf(content) >= 10000000) {
				DldqUtils.makeToastMsg(this, "您输入的金额过大，请重新输入...").show();
				// For example, 12345678 is at least 10000000 and becomes 123456; setText fires
				// this watcher again, and the shorter value passes both checks, so the recursion
				// stops after one round.
				mRefindCount.setText(content.substring(0, 6));
				CharSequence text = mRefindCount.getText();
			    if (text instanceof Spannable) {
			        Spannable spanText = (Spannable) text;
			        // Moves the cursor to the end of the replaced text so typing continues after
			        // the last digit.
			        Selection.setSelection(spanText, text.length());
			    }
				return;
			}
		}
		if(content.contains(".")) {
			String[] arr = content.split("\\.");
			// For 12.345 the split gives 12 and 345, and the fraction is cut to 34, giving 12.34;
			// the re-triggered watcher then finds two decimals and returns.
			if(arr.length > 1
					&& arr[1].length() > 2) {
				Toast.makeText(this, "最多输入小数点后两位...", Toast.LENGTH_SHORT).show();
				mRefindCount.setText(arr[0] + "." + arr[1].substring(0, 2));
				CharSequence text = mRefindCount.getText();
			    if (text instanceof Spannable) {
			        Spannable spanText = (Spannable) text;
			        Selection.setSelection(spanText, text.length());
			    }
			    return;
			}
		}
	}
	
	private void sendRefundMoney() {
		String reason = mReason.getText().toString();
		// An empty reason means none has been picked yet in the chooseReason dialog.
		if(reason.equals("")) {
			DldqUtils.makeToastMsg(this, "请选择退款原因...").show();
			return;
		}
		String count = mRefindCount.getText().toString().trim();
		// Rejects empty text, a lone dot, and any amount of zero or below; the dot check must come
		// before Float.valueOf, which cannot parse it.
		if(count.equals("") || count.equals(".")
				||Float.valueOf(count) <= 0) {
			DldqUtils.makeToastMsg(this, "请填写退款金额...").show();
			return;
		}

		final DldqProgressDialog pDialog = DldqUtils.getDialog(this, getString(R.string.edit_price_str));
		pDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("orderNo", mOrderInfo.getOrderNo());
		params.put("dataVN", mOrderInfo.getDataVN() + "");
		params.put("refundReason", reason);
		params.put("refundAmount", count);
		params.put("remark", mRefindDes.getText().toString());
		params.put("method", "pay.alipay.refund");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String data) {
				// The dialog is dismissed for any reply, including a null one; in that case
				// nothing else happens and the screen stays open.
				if(pDialog != null) {
					pDialog.dismiss();
				}
				if(data != null) {
					parseResult(data);
				}
			}
		});
	}

	private void parseResult(String data) {
		Result result = DldqUtils.parseResult(this, data);
		DldqUtils.makeToastMsg(this, result.getMessage()).show();
		// The server message is shown either way, and only a successful result closes the screen.
		if(result.isSuccess()) {
			finish();
		}
	}
	
}
