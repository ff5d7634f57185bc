package com.zallevia.dldq.util;

import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;
import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.main.OnDataLoadedListener;
import com.zallevia.dldq.model.Result;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;

public class RequestUtilTest extends AppTestBase {

	@Test
	public void postReachesTheServerAndHandsItsReplyToTheListener() {
		RequestParams params = RequestUtil.getParams();
		params.put("method", "user.baseInfo");
		params.put("userId", "1");
		final AtomicReference<String> reply = new AtomicReference<String>();
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String result) {
				reply.set(result);
			}
		});
		waitFor(() -> reply.get() != null);
		Result result = DldqUtils.parseResult(RuntimeEnvironment.getApplication(), reply.get());
		assertTrue(result.getMessage(), result.isSuccess());
		assertTrue(result.getData().contains("\"userId\""));
	}

	@Test
	public void anUnreachableServerGivesTheListenerNull() {
		final AtomicBoolean called = new AtomicBoolean();
		final AtomicReference<String> reply = new AtomicReference<String>("unset");
		int toasts = ShadowToast.shownToastCount();
		backend.stopServing();
		try {
			RequestUtil.requestResultPost(RequestUtil.getParams(), new OnDataLoadedListener() {
				@Override
				public void onDataLoaded(String result) {
					reply.set(result);
					called.set(true);
				}
			});
			waitFor(() -> called.get() && ShadowToast.shownToastCount() == toasts + 1);
			assertNull(reply.get());
			// a null listener (like and follow buttons) must not crash either
			RequestUtil.requestResultPost(RequestUtil.getParams(), null);
			waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
			called.set(false);
			reply.set("unset");
			RequestUtil.requestResultGet(RequestUtil.getParams(), new OnDataLoadedListener() {
				@Override
				public void onDataLoaded(String result) {
					reply.set(result);
					called.set(true);
				}
			});
			waitFor(() -> called.get() && ShadowToast.shownToastCount() == toasts + 3);
		} finally {
			backend.serveAgain();
		}
		assertNull(reply.get());
	}

	@Test
	public void aLoginsPasswordStaysOutOfTheLog() {
		String password = DldqUtils.signature("123456");
		RequestParams params = RequestUtil.getParams();
		params.put("method", "user.login.phone");
		params.put("countryCode", "86");
		params.put("phone", "13800000001");
		params.put("password", password);
		final AtomicReference<String> reply = new AtomicReference<String>();
		RequestUtil.requestResultPost(params, result -> reply.set(result));
		waitFor(() -> reply.get() != null);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("netlog"))
			assertFalse(item.msg, item.msg.contains(password));
	}

	@Test
	public void aPostAnsweredWithAnErrorPageGivesTheListenerNull() throws Exception {
		// a proxy's error page where the server should answer
		backend.stopServing();
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				URI.create(backend.baseUrl()).getPort()), 0);
		proxy.createContext("/", ex -> {
			byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes();
			ex.sendResponseHeaders(502, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		proxy.start();
		final AtomicBoolean called = new AtomicBoolean();
		try {
			RequestUtil.requestResultPost(RequestUtil.getParams(), result -> called.set(result == null));
			waitFor(() -> called.get());
		} finally {
			proxy.stop(0);
			backend.serveAgain();
		}
	}

	@Test
	public void aPathIsJoinedToTheServerAddressWithASlash() {
		assertEquals(RequestUtil.REQUEST_URL + "/index.php?c=mobile&a=login", RequestUtil.getUrl(RequestUtil.USER_LOGIN));
	}
}
