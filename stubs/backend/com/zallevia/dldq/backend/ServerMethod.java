// Stand-in for the app's server (backend): one `method` of its /router endpoint.
package com.zallevia.dldq.backend;

/** Answers one router method; returns the reply's data (a Gson JsonElement, String, Number, Boolean or Map/List). */
public interface ServerMethod {
	Object handle(Call c);
}
