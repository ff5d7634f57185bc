package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.backend.Json;
import com.zallevia.dldq.backend.Table;
import com.zallevia.dldq.model.User;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Goods, buying and order tests: the backend's tables these jobs change are put back after each
 * test, since every test class of the JVM shares the one backend.
 */
public abstract class GoodsTestBase extends AppTestBase {
	private static final String[][] TABLES = { { "users", "userId" }, { "goods", "goodsId" },
			{ "comments", "commentId" }, { "likes", "id" }, { "follows", "id" }, { "addresses", "id" },
			{ "orders", "orderNo" }, { "complaints", "id" }, { "scores", "id" }, { "payments", "id" } };
	private final Map<Table, List<JsonObject>> saved = new LinkedHashMap<>();

	@Before
	public void saveTables() {
		for (String[] t : TABLES) {
			Table table = backend.store().table(t[0], t[1]);
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject row : table.all())
				rows.add(Json.copy(row));
			saved.put(table, rows);
		}
	}

	@After
	public void restoreTables() {
		for (Map.Entry<Table, List<JsonObject>> e : saved.entrySet()) {
			Table table = e.getKey();
			for (JsonObject row : table.all())
				table.delete(Json.str(row, table.idKey));
			for (JsonObject row : e.getValue())
				table.insert(row);
		}
	}

	/** Logs in as a seeded user with the follow count the login reply carries. */
	protected static User signIn(String userId) {
		User user = login(userId);
		user.setFollowCount(String.valueOf(backend.store().table("follows").where("userId", userId).size()));
		return user;
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String hint(Activity a, int id) {
		CharSequence h = ((TextView) a.findViewById(id)).getHint();
		return h == null ? null : h.toString();
	}

	/** Scrolls the list to its end as a finger would, which loads the next page. */
	protected static void scrollToEnd(ListView list) {
		for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(300);
			idle(20);
		}
	}

	/** The stored row of a table. */
	protected static JsonObject row(String table, String id) {
		return backend.store().table(table).get(id);
	}

	/** The last request of this method that reached the backend (its log line), or null. */
	protected static String lastCall(String method) {
		String last = null;
		for (String line : backend.store().log())
			if (line.startsWith(method + " "))
				last = line;
		return last;
	}
}
