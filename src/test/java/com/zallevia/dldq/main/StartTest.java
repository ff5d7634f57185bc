package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

	@Test
	public void splashRefreshesTheSavedUserAndOpensTheIndexScreen() {
		User saved = login("6");
		saved.setNickName("旧昵称");
		PreferenceUtils.getInstance(DldqApplication.getInstance()).saveCurrentUserInfo(saved);
		DldqApplication.getInstance().setUserName(null);
		DldqApplication.getInstance().setPassword(null);

		Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		long start = System.currentTimeMillis();
		waitFor(() -> "小米粒".equals(DldqApplication.getInstance().getUser_2().getNickName()));
		System.out.println("refreshed after " + (System.currentTimeMillis() - start));
		waitFor(splash::isFinishing);
		System.out.println("finished after " + (System.currentTimeMillis() - start));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), next.getComponent().getClassName());

		Activity index = Robolectric.buildActivity(WXEntryActivity.class, next).setup().get();
		assertFalse(index.isFinishing());
		assertEquals("微信登录", ((Button) index.findViewById(R.id.index_wechat)).getText().toString());
	}
}
