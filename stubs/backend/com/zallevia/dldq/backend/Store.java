// Stand-in for the app's server (backend): the in-memory data store, seeded from seed.json.
package com.zallevia.dldq.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
	private final Map<String, Table> tables = new LinkedHashMap<>();
	private final Map<String, JsonElement> values = new LinkedHashMap<>();
	/** Uploaded files by path ("/UserFile/2024/05/01/….png"); served by the backend. */
	private final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<>());
	/** SMS codes sent, by phone (last one wins). */
	private final Map<String, String> smsCodes = Collections.synchronizedMap(new LinkedHashMap<>());
	private final List<String> log = Collections.synchronizedList(new ArrayList<>());

	/** The named table; it must exist (seeded or made with table(name, idKey)). */
	public synchronized Table table(String name) {
		Table t = tables.get(name);
		if (t == null)
			throw new IllegalArgumentException("no table " + name);
		return t;
	}

	/** The named table, made empty with this id field when missing. */
	public synchronized Table table(String name, String idKey) {
		Table t = tables.get(name);
		if (t == null) {
			t = new Table(name, idKey);
			tables.put(name, t);
		}
		return t;
	}

	/** A seeded plain value (seed.json "values"), e.g. value("appVersion"); null when missing. */
	public synchronized JsonElement value(String name) {
		return values.get(name);
	}

	public synchronized void value(String name, JsonElement v) {
		values.put(name, v);
	}

	public void putFile(String path, byte[] data) {
		files.put(path, data);
	}

	public byte[] file(String path) {
		return files.get(path);
	}

	public void smsCode(String phone, String code) {
		smsCodes.put(phone, code);
	}

	public String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	public void log(String line) {
		log.add(line);
		System.out.println("[backend] " + line);
	}

	public List<String> log() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	/** Loads seed.json's "tables" ({name: {"idKey": …, "rows": [...]}}) and "values" ({name: any}). */
	void load(InputStream in) {
		tables.clear();
		values.clear();
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject ts = seed.getAsJsonObject("tables");
		for (Map.Entry<String, JsonElement> e : ts.entrySet()) {
			JsonObject def = e.getValue().getAsJsonObject();
			Table t = table(e.getKey(), def.get("idKey").getAsString());
			for (JsonElement row : def.getAsJsonArray("rows"))
				t.insert(row.getAsJsonObject());
		}
		JsonObject vs = seed.getAsJsonObject("values");
		if (vs != null)
			for (Map.Entry<String, JsonElement> e : vs.entrySet())
				values.put(e.getKey(), e.getValue());
	}
}
