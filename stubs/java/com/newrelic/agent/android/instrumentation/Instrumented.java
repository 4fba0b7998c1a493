// Stand-in for the monitoring agent's class marker annotation; it changes nothing.
package com.newrelic.agent.android.instrumentation;

public @interface Instrumented
{
}
