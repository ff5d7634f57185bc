/*
 * Covers the start path. LoadingActivity refreshes the saved user from the backend and hands over
 * to the index screen WXEntryActivity. That screen either offers the login choices or, with a
 * complete saved login, goes on to MainActivity. The guide's last fragment is hosted in a plain
 * FragmentActivity so it can be tested alone.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start: splash, index screen (WXEntryActivity), straight on to the main screen when logged in. */
public class StartTest extends AppTestBase {

	@Test
	public void splashRefreshesTheSavedUserThenTheIndexScreenOffersLogins() {
		User saved = login("6");
		// The saved copy gets a stale nickname and the name and password are cleared, so the
		// splash must fetch the user and the index screen has no login to continue with.
		saved.setNickName("旧昵称");
		PreferenceUtils.getInstance(DldqApplication.getInstance()).saveCurrentUserInfo(saved);
		DldqApplication.getInstance().setUserName(null);
		DldqApplication.getInstance().setPassword(null);

		Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// The nickname coming back from the backend shows the splash reloaded user 6.
		waitFor(() -> "小米粒".equals(DldqApplication.getInstance().getLoginUser().getNickName()));
		waitFor(splash::isFinishing);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), next.getComponent().getClassName());

		// no chat login yet: the index screen stays and offers WeChat, phone login and register
		Activity index = Robolectric.buildActivity(WXEntryActivity.class, next).setup().get();
		assertFalse(index.isFinishing());
		assertEquals("微信登录", text(index, R.id.index_wechat));
		assertEquals("手机号登录", text(index, R.id.index_phone));
		assertEquals("注册", text(index, R.id.index_reg));
		ShadowActivity shadow = shadowOf(index);
		index.findViewById(R.id.index_reg).performClick();
		assertEquals(RegisterMainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		index.findViewById(R.id.index_phone).performClick();
		assertEquals(LoginMainActivity.class.getName(),
				shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
		shadow.clearNextStartedActivities();
		// the WeChat button asks the WeChat app, which this device doesn't have: nothing opens
		index.findViewById(R.id.index_wechat).performClick();
		assertNull(shadow.getNextStartedActivity());
		assertFalse(index.isFinishing());
	}

	@Test
	public void aSavedUserWithChatLoginGoesStraightToTheMainScreen() {
		login("6");
		// Right after login the index screen finishes at once and opens MainActivity.
		Activity index = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		assertTrue(index.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void guideButtonMarksFirstUseDoneAndOpensTheIndexScreen() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AppIndexFragment3()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		host.findViewById(R.id.tvInNew).performClick();
		// first_usaging is read with a default of true, so false shows the button wrote it.
		assertFalse(host.getSharedPreferences(PreferenceUtils.PREFERENCE_NAME, Context.MODE_PRIVATE)
				.getBoolean("first_usaging", true));
		assertEquals(WXEntryActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		assertTrue(host.isFinishing());
	}
}
