package com.zallevia.dldq.main;

import com.google.gson.JsonObject;
import com.zallevia.dldq.AppTestBase;
import com.zallevia.dldq.backend.Json;
import com.zallevia.dldq.model.User;

/** Profile, label, bank and upgrade tests edit users: each works on a new copy of a seeded user. */
public abstract class ProfileTestBase extends AppTestBase {

	/** Logs in as a new user copied from the seeded one (same profile and labels, own ids). */
	protected static User loginCopyOf(String seededId) {
		JsonObject row = Json.copy(users().get(seededId));
		row.remove("userId");
		row = users().insert(row);
		String id = Json.str(row, "userId");
		row.addProperty("userCode", "DL" + (100000 + Long.parseLong(id)));
		row.addProperty("hxUId", "dldq" + id);
		row.addProperty("phone", "139" + String.format("%08d", Long.parseLong(id)));
		return login(id);
	}

	protected static com.zallevia.dldq.backend.Table users() {
		return backend.store().table("users");
	}

	/** The stored user row of the app's current user. */
	protected static JsonObject me() {
		return users().get(DldqApplication.getInstance().getLoginUser().getUserId());
	}
}
