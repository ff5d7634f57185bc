/*
 * Tests DldqUtils under Robolectric through AppTestBase. They cover turning server replies into
 * Result, including the login-off broadcast, sign-code hashing, mobile number checks, order status
 * names and the "last updated" labels.
 */
package com.zallevia.dldq.util;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.R;
import com.zallevia.dldq.model.Result;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DldqUtilsTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void parseResultReadsEachKindOfReply() {
		// On success the data object is kept as its raw JSON text.
		Result ok = DldqUtils.parseResult(app, "{\"statusCode\":200,\"message\":\"操作成功\",\"data\":{\"userId\":\"1\"}}");
		assertTrue(ok.isSuccess());
		assertEquals("{\"userId\":\"1\"}", ok.getData());

		Result refused = DldqUtils.parseResult(app, "{\"statusCode\":300,\"message\":\"密码错误\"}");
		assertFalse(refused.isSuccess());
		assertEquals("密码错误", refused.getMessage());

		// Text that is not JSON gives a fixed message and sends no broadcast.
		Result broken = DldqUtils.parseResult(app, "not json");
		assertFalse(broken.isSuccess());
		assertEquals("解析异常", broken.getMessage());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		Result off = DldqUtils.parseResult(app, "{\"statusCode\":99000,\"message\":\"请重新登录\"}");
		assertFalse(off.isSuccess());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Status 99000 broadcasts the login-off action; the last intent is checked because earlier
		// ones may exist.
		assertEquals(DldqUtils.USER_LOGIN_OFF_ACTION, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void signCodeIsMd5OfSaltAndTime() {
		// The sign code must match the backend's MD5 of the salt followed by the timestamp, so the
		// app and backend hash alike.
		assertEquals(md5(DldqUtils.SIGN_SALT + "1700000000000"), DldqUtils.getSignCode("1700000000000"));
		assertEquals(32, DldqUtils.signature("abc").length());
		// Pins signature to a fixed 32-hex-digit digest for "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DldqUtils.signature("abc"));
	}

	private static String md5(String s) {
		return com.zallevia.dldq.backend.Backend.md5(s);
	}

	@Test
	public void isMobileAcceptsElevenDigitMobilePrefixes() {
		assertTrue(DldqUtils.isMobile("13812345678"));
		assertTrue(DldqUtils.isMobile("19912345678"));
		// An allowed length with a rejected prefix fails; too few digits, empty and null give
		// false rather than an exception.
		assertFalse(DldqUtils.isMobile("15412345678"));
		assertFalse(DldqUtils.isMobile("1381234567"));
		assertFalse(DldqUtils.isMobile(""));
		assertFalse(DldqUtils.isMobile(null));
	}

	@Test
	public void orderStatusNamesEachStatus() {
		Resources res = app.getResources();
		assertEquals(res.getString(R.string.order_status_0), DldqUtils.getOrderStatus(res, 0));
		// Names do not follow the number: -2 maps to order_status_7 and 7 to order_status_8, while
		// -1 has no name and gives null.
		assertEquals(res.getString(R.string.order_status_7), DldqUtils.getOrderStatus(res, -2));
		assertEquals(res.getString(R.string.order_status_8), DldqUtils.getOrderStatus(res, 7));
		assertNull(DldqUtils.getOrderStatus(res, -1));
	}

	@Test
	public void timeFormatPicksTheLargestUnit() {
		// now is read once, so the "just now" case expects both calls to fall in the same moment's
		// unit.
		long now = System.currentTimeMillis();
		assertEquals(app.getString(R.string.pulldown_not_updated_yet), DldqUtils.getTimeFormat(app, -1));
		assertEquals(app.getString(R.string.pulldown_updated_just_now), DldqUtils.getTimeFormat(app, now));
		// 90 minutes gives "1小时": the largest unit, rounded down; two days plus one second gives
		// "2天", and -1 means never updated.
		assertEquals(String.format(app.getString(R.string.pulldown_updated_at), "1小时"),
				DldqUtils.getTimeFormat(app, now - 90 * 60 * 1000L));
		assertEquals(String.format(app.getString(R.string.pulldown_updated_at), "2天"),
				DldqUtils.getTimeFormat(app, now - 2 * 24 * 3600 * 1000L - 1000));
	}
}
