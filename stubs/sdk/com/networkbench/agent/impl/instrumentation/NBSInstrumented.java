// Stand-in for NetworkBench (tingyun) APM's class marker @NBSInstrumented. It marks nothing for anyone.
package com.networkbench.agent.impl.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface NBSInstrumented {
}
