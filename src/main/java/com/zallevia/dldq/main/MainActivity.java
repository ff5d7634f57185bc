package com.zallevia.dldq.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.baidu.mobstat.StatService;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.zallevia.dldq.R;
import com.zallevia.dldq.util.DldqUtils;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.wxapi.WXEntryActivity;

/**
 * The main screen: the "found" tab (FoundFragment) and the "me" tab (MeMainFragment), shown one at
 * a time in fragment_container and switched by the bottom buttons. It also receives the broadcasts
 * meant for the main screen: a user info update refreshes the "me" tab, and a log-off clears the
 * saved login and goes back to the index screen.
 */
@NBSInstrumented
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	public static final String UPDATE_USERINFO_ACTION = "com.zallevia.dldq.UPDATE_USERINFO_ACTION";

	private Button[] mTabs;
	private Fragment[] mFragments;
	private FoundFragment mFoundFragment;
	private MeMainFragment mMeMainFragment;
	private int mCurrentIndex = 0;
	private MainReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		initViews();
		registerMainReceiver();
	}

	private void initViews() {
		mTabs = new Button[2];
		mTabs[0] = (Button) findViewById(R.id.btn_find);
		mTabs[1] = (Button) findViewById(R.id.btn_me);
		for (Button tab : mTabs) {
			tab.setOnClickListener(this);
		}
		mTabs[0].setSelected(true);

		mFoundFragment = new FoundFragment();
		mMeMainFragment = new MeMainFragment();
		mFragments = new Fragment[] { mFoundFragment, mMeMainFragment };
		// Both tabs are added at once, the second one hidden, so switching only shows and hides.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, mFoundFragment)
				.add(R.id.fragment_container, mMeMainFragment)
				.hide(mMeMainFragment)
				.commit();
	}

	private void registerMainReceiver() {
		mReceiver = new MainReceiver();
		IntentFilter filter = new IntentFilter(UPDATE_USERINFO_ACTION);
		filter.addAction(DldqUtils.USER_LOGIN_OFF_ACTION);
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_find:
			showTab(0);
			break;
		case R.id.btn_me:
			showTab(1);
			break;
		default:
			break;
		}
	}

	private void showTab(int index) {
		if (index == mCurrentIndex) {
			return;
		}
		FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
		trx.hide(mFragments[mCurrentIndex]);
		trx.show(mFragments[index]);
		trx.commit();
		mTabs[mCurrentIndex].setSelected(false);
		mTabs[index].setSelected(true);
		mCurrentIndex = index;
	}

	/** Clears the saved user and chat credentials and opens the index screen. */
	private void loginOff() {
		DldqApplication.getInstance().setUser(null);
		DldqApplication.getInstance().setUserName(null);
		DldqApplication.getInstance().setPassword(null);
		PreferenceUtils.getInstance(this).clearUserInfo();
		startActivity(new Intent(this, WXEntryActivity.class));
		finish();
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	private class MainReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UPDATE_USERINFO_ACTION.equals(action)) {
				// The "me" tab refreshes from the server once its view exists; it needs a logged-in
				// user.
				if (mMeMainFragment.getView() != null
						&& DldqApplication.getInstance().getLoginUser() != null) {
					mMeMainFragment.updateUserInfo();
				}
			} else if (DldqUtils.USER_LOGIN_OFF_ACTION.equals(action)) {
				loginOff();
			}
		}
	}
}
