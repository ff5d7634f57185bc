// Stand-in for the app's server (backend): a group of router methods that registers itself.
package com.zallevia.dldq.backend;

public interface MethodGroup {
	/** Calls backend.on("some.method", c -> …) for every method of the group. */
	void register(Backend backend);
}
