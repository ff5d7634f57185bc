/*
 * Shows the screen that ends the buyer-upgrade flow, whose one button finishes the activity. The
 * lifecycle methods report pause and resume to StatService, and start and stop to
 * NBSApplicationStateMonitor, each after calling super.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.baidu.mobstat.StatService;
import com.zallevia.dldq.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * @Filename: VBuyerDoneActivity.java
 * @Description:申请成为V买家完成的提示页面
 */

@NBSInstrumented
public class VBuyerDoneActivity extends Activity{

	private View mDoneView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature must be requested before setContentView, or Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		
		setContentView(R.layout.upgrade_vbuyer_success_layout);
		
		initViews();
	}

	private void initViews() {
		// The only way off this screen besides Back is this button, which returns to whatever
		// activity started it.
		mDoneView = findViewById(R.id.upgrade_vbuyer_ok);
		mDoneView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				VBuyerDoneActivity.this.finish();
			}
		});

	}
	
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		NBSApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		NBSApplicationStateMonitor.getInstance().activityStopped();
	}

}
