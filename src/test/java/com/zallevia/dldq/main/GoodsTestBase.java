package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zallevia.dldq.AppTestBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/**
 * Goods, buying and order tests.
 */
public abstract class GoodsTestBase extends AppTestBase {

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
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
