package com.zallevia.dldq;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallevia.dldq.backend.Backend;
import com.zallevia.dldq.db.DldqDatabaseHelper;
import com.zallevia.dldq.main.DldqApplication;
import com.zallevia.dldq.model.User;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.util.RequestUtil;
import com.zallevia.dldq.util.Uploader;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Tests run the app under Robolectric against the backend stand-in, started once for the JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final Backend backend = Backend.start();

	static {
		System.setProperty("dldq.router.url", backend.routerUrl());
		System.setProperty("dldq.upload.url", backend.uploadUrl());
		// a test with its own shadows runs in another sandbox with its own backend: the classes that
		// read the settings read them now, while they name this sandbox's backend
		try {
			Class.forName(RequestUtil.class.getName());
			Class.forName(Uploader.class.getName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void resetAppAndServer() throws Exception {
		backend.reset();
		// PreferenceUtils keeps the preferences of the first context it was given
		Field f = PreferenceUtils.class.getDeclaredField("mPreferenceUtils");
		f.setAccessible(true);
		f.set(null, null);
		// and the database helper the database of the first test
		f = DldqDatabaseHelper.class.getDeclaredField("INSTANCE");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper until the condition holds (replies arrive on loopj's threads). */
	protected static void waitFor(BooleanSupplier condition) {
		waitFor(condition, 30000);
	}

	protected static void waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String hint(Activity a, int id) {
		CharSequence h = ((TextView) a.findViewById(id)).getHint();
		return h == null ? null : h.toString();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Lets posted and delayed work on the main looper run. */
	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Logs in as a stored user: the app holds it, with the follow count the login reply carries, as
	 * the current user with chat credentials.
	 */
	protected static User login(String userId) {
		User user = new Gson().fromJson(backend.store().table("users").get(userId), User.class);
		user.setFollowCount(String.valueOf(backend.store().table("follows", "id").where("userId", userId).size()));
		DldqApplication.getInstance().setUser(user);
		DldqApplication.getInstance().setUserName(user.getHxUId());
		DldqApplication.getInstance().setPassword(user.getHxPwd());
		return user;
	}
}
