/*
 * Base activity for the app's pages: it hides the window title, tracks each live page in a static
 * list, reports resume and pause to StatService and start and stop to the NBS monitor, and closes
 * the page when the action-bar back button is clicked. Subclasses find mBackBtn, mTitle and
 * mNextView themselves and call super.onClick to keep the back handling.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.view.DldqProgressDialog;

import java.util.ArrayList;
import java.util.List;

/** 页面基类：标题栏（返回、标题、右侧按钮）、进度框、当前用户 */
@NBSInstrumented
public class DldqActivity extends Activity implements View.OnClickListener {
	// 打开着的页面，回到首页或登录页时一并关闭
	private static final List<DldqActivity> OPENED = new ArrayList<DldqActivity>();

	protected Context mContext;
	protected DldqProgressDialog mProgressDialog;
	protected ImageView mBackBtn;
	protected TextView mTitle;
	protected TextView mNextView;
	protected User mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content is set, so subclasses call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		OPENED.add(this);
	}

	@Override
	protected void onDestroy() {
		// Removing here keeps OPENED to pages not yet destroyed.
		OPENED.remove(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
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

	public User getLoginUser() {
		// The logged-in user lives on the application object, so every page reads and sets the
		// same one.
		return DldqApplication.getInstance().getLoginUser();
	}

	public void setUser(User user) {
		DldqApplication.getInstance().setUser(user);
	}

	/** 关闭打开着的页面，回到首页 */
	protected void goHome() {
		finishOpened();
	}

	/** 关闭打开着的页面，回到登录页（登录页由调用者先打开） */
	protected void goLoginMain() {
		finishOpened();
	}

	private void finishOpened() {
		// The loop walks a copy, so OPENED can change while pages finish without disturbing it.
		for (DldqActivity activity : new ArrayList<DldqActivity>(OPENED)) {
			activity.finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dldq_actionbar_back) {
			finish();
		}
	}
}
