/*
 * Shows the amount due on one order and pays it through Alipay. The order and a pay type come in
 * the Intent, and initValues picks the label and the amount to show. Tapping the Alipay item posts
 * "pay.alipay.query" with the order number, dataVN and pay type. The urlSign in the reply goes to
 * PayTask on a new thread. Its result returns through mHandler on the main thread, where status
 * "9000" opens PaySuccessActivity and this screen finishes.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.baidu.mobstat.StatService;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.AlipayResult;
import com.zallevia.dldq.model.Order;
import com.zallevia.dldq.model.Result;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends DldqActivity {

	private TextView mPayTyeText;
	private TextView mPayCountText;
	private View mAlipay;
	/**
	 * The message code that links the pay thread's message to its case in mHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private Order mOrderModel;
	/**
	 * -1 means there is no payable type. It comes from the "pay_type" extra and is set back to -1
	 * after a successful payment, so startGetOrderFromServer refuses to start another.
	 */
	private int mPayType = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_main_layout);
		initViews();
	}
	
	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.order_detail_pay_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		
		mPayTyeText = (TextView) findViewById(R.id.pay_type_des);
		mPayCountText = (TextView) findViewById(R.id.pay_type_count);
		mAlipay = findViewById(R.id.pay_alipay);
		mAlipay.setOnClickListener(this);
		
		mPayType = getIntent().getIntExtra("pay_type", -1);
		// The order is read as a Serializable extra and supplies both the shown amounts and the
		// request fields.
		mOrderModel = (Order) getIntent().getSerializableExtra("pay_order");
		initValues(mPayType);
	}
	
	private void initValues(int payType) {
		// 1 shows getTotalBailAmount, 2 shows getTotalBalanceAmount and 3 shows getTotalAmount.
		// Any other value leaves both texts as the layout set them.
		switch (payType) {
		case 1:
			mPayTyeText.setText(R.string.order_detail_pay_balance_str);
			mPayCountText.setText(mOrderModel.getTotalBailAmount() + "");
 			break;
 		case 2:
 			mPayTyeText.setText(R.string.order_detail_pay_left_str);
 			mPayCountText.setText(mOrderModel.getTotalBalanceAmount() + "");
 			break;
 		case 3:
 			mPayTyeText.setText(R.string.order_detail_pay_all_str);
 			mPayCountText.setText(mOrderModel.getTotalAmount() + "");
 			break;
 			
 		default:
 			break;
		}
	}

	@Override
	public void onClick(View v) {
		// The base class's click handling runs first; the views are then matched by identity.
		super.onClick(v);
		if(v == mBackBtn) {
			finish();
		} else if(v == mAlipay) {
			startGetOrderFromServer();
		}
	}
	
	private void startGetOrderFromServer() {
		// Stops here when the extra was missing or a payment has already succeeded.
		if(mPayType == -1) {
			DldqUtils.makeToastMsg(this, "支付金额错误，请重试...").show();
			return ;
		}
		// Shown before the request and dismissed in the callback whatever the outcome.
		mProgressDialog = DldqUtils.getDialog(this, getString(R.string.start_alipay_str));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("orderNo", mOrderModel.getOrderNo());
		params.put("dataVN", mOrderModel.getDataVN() + "");
		params.put("payType", mPayType + "");
		params.put("method", "pay.alipay.query");
		// The reply arrives in onDataLoaded, which checks the dialog for null before dismissing
		// it.
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String jsonStr) {
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
 				// A null body only closes the dialog, with no message.
 				if(jsonStr != null) {
					Result result = DldqUtils.parseResult(PayActivity.this, jsonStr);
					if(result.isSuccess()) {
						JSONObject json = null;
						try {
							// The data field is itself a JSON string; its urlSign value goes to
							// Alipay unchanged. A JSONException is only printed.
							json = new JSONObject(result.getData());
							chooseAlipay(json.getString("urlSign"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						DldqUtils.makeToastMsg(PayActivity.this, result.getMessage()).show();
					}
				}
			}
		});
	}
	
	/**
	 * finish() takes the pay screen off the back stack, so going back from the success page does
	 * not return here.
	 */
	private void startToPaySuccessPage() {
		Intent intent = new Intent(this, PaySuccessActivity.class);
		intent.putExtra("order_no", mOrderModel.getOrderNo());
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	private void chooseAlipay(final String payInfo) {
		Runnable payRunnable = new Runnable() {  
            @Override  
            public void run() {  
                PayTask alipay = new PayTask(PayActivity.this);  
                // pay() hands back the raw result string, which reaches the handler as msg.obj.
                String result = alipay.pay(payInfo);  
                  
                Message msg = new Message();  
                msg.what = SDK_PAY_FLAG;  
                msg.obj = result;  
                mHandler.sendMessage(msg);  
            }  
        };  
  
        // 必须异步调用  
        Thread payThread = new Thread(payRunnable);  
        payThread.start();
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and can show toasts and start activities.
	 */
	private Handler mHandler = new Handler() {  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
                case SDK_PAY_FLAG: {  
                    // AlipayResult parses the raw string; only its resultStatus decides the
                    // branch.
                    AlipayResult payResult = new AlipayResult((String) msg.obj);  
                    String resultStatus = payResult.resultStatus;  
                    if (TextUtils.equals(resultStatus, "9000")) {  
                        // Cleared before leaving so the guard in startGetOrderFromServer blocks a
                        // second payment for this order.
                        mPayType = -1;
                        startToPaySuccessPage();
                    } else {  
                        // 判断resultStatus 为非"9000"则代表可能支付失败  
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）  
                        if (TextUtils.equals(resultStatus, "8000")) { 
                        	DldqUtils.makeToastMsg(PayActivity.this, "支付结果确认中").show(); 
                        } else {  
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误  
                        	DldqUtils.makeToastMsg(PayActivity.this, "支付失败").show();  
                        }  
                    } 
                    break;  
                }  
                default:  
                    break;  
            }  
        };  
    };
}
