/*
 * Checks the two DAOs against the app database under Robolectric: pushes are stored for any user
 * but listed only for the logged-in one and can be cleared, and saving a contact list replaces the
 * one stored before.
 */
package com.zallevia.dldq.db;

import android.database.Cursor;

import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.main.DldqApplication;
import com.zallevia.dldq.model.HxUser;
import com.zallevia.dldq.model.JPushModel;
import com.zallevia.dldq.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class DaoTest extends AppTestBase {

	/**
	 * Builds a push for the given user, stamped with the current time.
	 */
	private JPushModel push(String userId, String type, String content) {
		JPushModel m = new JPushModel();
		m.setCurrentUserId(userId);
		m.setType(type);
		m.setContent(content);
		m.setTimeStamp(System.currentTimeMillis());
		return m;
	}

	@Test
	public void pushesAreListedNewestFirstForTheCurrentUserAndCleared() {
		User me = new User();
		me.setUserId("1");
		// The push list is filtered by this logged-in user's id, "1".
		DldqApplication.getInstance().setUser(me);
		JPushModelDao dao = new JPushModelDao(RuntimeEnvironment.getApplication());
		int first = dao.saveJPushMessage(push("1", "102", "好看"));
		int second = dao.saveJPushMessage(push("1", "103", null));
		dao.saveJPushMessage(push("2", "102", "别人的"));
		// Two saves in a row return consecutive ids.
		assertEquals(first + 1, second);

		List<JPushModel> list = dao.getJPushMessagesList();
		// User 2's push is left out; of user 1's two pushes, the one saved later comes first.
		assertEquals(2, list.size());
		assertEquals("103", list.get(0).getType());
		assertEquals("好看", list.get(1).getContent());

		dao.clearTable();
		assertTrue(dao.getJPushMessagesList().isEmpty());
	}

	@Test
	public void contactListReplacesTheStoredContacts() {
		UserDao dao = new UserDao(RuntimeEnvironment.getApplication());
		HxUser a = new HxUser();
		a.setUsername("hx_a");
		HxUser b = new HxUser();
		b.setUsername("hx_b");
		dao.saveContactList(Arrays.asList(a, b));
		// The second list holds only hx_b, and the raw query below shows hx_a gone from hx_users.
		dao.saveContactList(Arrays.asList(b));

		Cursor c = DldqDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("select username from hx_users", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("hx_b", c.getString(0));
		c.close();
	}
}
