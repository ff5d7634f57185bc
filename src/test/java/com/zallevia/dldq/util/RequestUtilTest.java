package com.zallevia.dldq.util;

import com.loopj.android.http.RequestParams;
import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.main.OnDataLoadedListener;
import com.zallevia.dldq.model.Result;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
}
