package com.zallevia.dldq.util;

import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

public class PreferenceUtilsTest extends AppTestBase {

	@Test
	public void currentUserRoundTripsAndClears() {
		PreferenceUtils prefs = PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
		assertNull(prefs.getCurrentUserInfo());
		User user = new User();
		user.setUserId("7");
		user.setNickName("小王");
		prefs.saveCurrentUserInfo(user);

		User saved = PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).getCurrentUserInfo();
		assertEquals("7", saved.getUserId());
		assertEquals("小王", saved.getNickName());

		prefs.clearUserInfo();
		assertNull(prefs.getCurrentUserInfo());
	}
}
