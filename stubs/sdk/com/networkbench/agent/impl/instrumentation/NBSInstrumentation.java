// Stand-in for NetworkBench (tingyun) APM's NBSInstrumentation, which wraps connections to time them.
// Nothing is timed: the connection is handed back as it is.
package com.networkbench.agent.impl.instrumentation;

import java.net.URLConnection;

public class NBSInstrumentation {

	public static URLConnection openConnection(URLConnection connection) {
		return connection;
	}
}
