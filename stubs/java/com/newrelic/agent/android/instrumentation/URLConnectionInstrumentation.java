// Stand-in for the monitoring agent's URL connection wrapper: hands the connection through.
package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

public final class URLConnectionInstrumentation
{
    public static URLConnection openConnection(URLConnection connection)
    {
        return connection;
    }
}
