// Stand-in for the monitoring agent's JSONObject wrapper: hands the call through.
package com.newrelic.agent.android.instrumentation;

import org.json.JSONObject;

public final class JSONObjectInstrumentation
{
    public static String toString(JSONObject object)
    {
        return object.toString();
    }
}
