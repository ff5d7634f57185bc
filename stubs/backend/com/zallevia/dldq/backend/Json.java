// Stand-in for the app's server (backend): small helpers over Gson's tree (JsonObject / JsonArray).
package com.zallevia.dldq.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Collection;

public final class Json {
	public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private Json() {
	}

	/** Any value as a JsonElement (JsonElement as is, else Gson's tree of it; null gives JsonNull). */
	public static JsonElement of(Object value) {
		if (value == null)
			return JsonNull.INSTANCE;
		if (value instanceof JsonElement)
			return (JsonElement) value;
		return GSON.toJsonTree(value);
	}

	/** obj("a", 1, "b", "x") → {"a":1,"b":"x"}; a null value leaves its key out. */
	public static JsonObject obj(Object... keysAndValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null)
				o.add((String) keysAndValues[i], of(keysAndValues[i + 1]));
		}
		return o;
	}

	public static JsonArray arr(Collection<?> items) {
		JsonArray a = new JsonArray();
		for (Object item : items)
			a.add(of(item));
		return a;
	}

	public static JsonObject copy(JsonObject o) {
		return o.deepCopy();
	}

	/** The key's value as text; null when absent or JSON null. */
	public static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		if (e == null || e.isJsonNull())
			return null;
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	public static int integer(JsonObject o, String key, int def) {
		String s = str(o, key);
		if (s == null || s.isEmpty())
			return def;
		try {
			return (int) Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static long lng(JsonObject o, String key, long def) {
		String s = str(o, key);
		if (s == null || s.isEmpty())
			return def;
		try {
			return (long) Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static double dbl(JsonObject o, String key, double def) {
		String s = str(o, key);
		if (s == null || s.isEmpty())
			return def;
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static JsonArray array(JsonObject o, String key) {
		JsonElement e = o.get(key);
		if (e == null || !e.isJsonArray()) {
			JsonArray a = new JsonArray();
			o.add(key, a);
			return a;
		}
		return e.getAsJsonArray();
	}
}
