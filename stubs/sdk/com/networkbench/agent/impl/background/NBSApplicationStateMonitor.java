// Stand-in for NetworkBench (tingyun) APM's NBSApplicationStateMonitor, which follows activities
// starting and stopping. Nothing is recorded.
package com.networkbench.agent.impl.background;

public class NBSApplicationStateMonitor {

	private static final NBSApplicationStateMonitor INSTANCE = new NBSApplicationStateMonitor();

	public static NBSApplicationStateMonitor getInstance() {
		return INSTANCE;
	}

	public void activityStarted() {
	}

	public void activityStopped() {
	}
}
