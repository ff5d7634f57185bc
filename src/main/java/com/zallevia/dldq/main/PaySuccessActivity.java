/*
 * Confirmation screen that shows the paid order's number, read from the "order_no" extra, in a
 * formatted string. The back button and the back-to-order button both only finish it. PayActivity
 * finished itself before opening this screen, so closing it returns to the screen that opened the
 * payment.
 */
package com.zallevia.dldq.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;

public class PaySuccessActivity extends DldqActivity {
	private TextView mOrderNoText;
	private View mBackOrder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_pay_success_layout);
		initViews();
	}
	
	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.order_pay_success_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		
		String orderNo = getIntent().getStringExtra("order_no");
		mOrderNoText = (TextView) findViewById(R.id.pay_success_order_no);
		// The order number is put into the R.string.order_detail_order_no_str format.
		mOrderNoText.setText(getString(R.string.order_detail_order_no_str, orderNo));
		mBackOrder = findViewById(R.id.back_order_detail_btn);
		mBackOrder.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Both buttons finish; neither sends a result or starts another activity.
		if(v == mBackBtn || v == mBackOrder) {
			finish();
		}
	}
}
