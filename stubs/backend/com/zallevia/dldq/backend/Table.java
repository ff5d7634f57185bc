// Stand-in for the app's server (backend): one in-memory table of JSON rows, keyed by an id field.
package com.zallevia.dldq.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Table {
	public final String name;
	/** The row field that holds the id, e.g. "userId", "goodsId". */
	public final String idKey;
	private final Map<String, JsonObject> rows = new LinkedHashMap<>();
	private long lastId;

	Table(String name, String idKey) {
		this.name = name;
		this.idKey = idKey;
	}

	/** Adds the row; gives it the next numeric id (as a string) when it has none. Returns the row. */
	public synchronized JsonObject insert(JsonObject row) {
		String id = Json.str(row, idKey);
		if (id == null || id.isEmpty()) {
			id = String.valueOf(++lastId);
			row.addProperty(idKey, id);
		} else {
			try {
				lastId = Math.max(lastId, Long.parseLong(id));
			} catch (NumberFormatException ignored) {
			}
		}
		rows.put(id, row);
		return row;
	}

	/** The stored row itself (edit it in place), or null. */
	public synchronized JsonObject get(String id) {
		return id == null ? null : rows.get(id);
	}

	public synchronized boolean delete(String id) {
		return rows.remove(id) != null;
	}

	/** All rows in insertion order (a new list; the rows are the stored ones). */
	public synchronized List<JsonObject> all() {
		return new ArrayList<>(rows.values());
	}

	public synchronized List<JsonObject> where(Predicate<JsonObject> test) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject row : rows.values())
			if (test.test(row))
				out.add(row);
		return out;
	}

	/** Rows whose field equals the value (compared as text). */
	public List<JsonObject> where(String key, Object value) {
		String v = String.valueOf(value);
		return where(row -> v.equals(Json.str(row, key)));
	}

	public JsonObject first(String key, Object value) {
		List<JsonObject> found = where(key, value);
		return found.isEmpty() ? null : found.get(0);
	}

	public synchronized int size() {
		return rows.size();
	}
}
