// Stand-in for the monitoring agent's JSONArray wrapper: hands the call through.
package com.newrelic.agent.android.instrumentation;

import org.json.JSONArray;

public final class JSONArrayInstrumentation
{
    public static String toString(JSONArray array)
    {
        return array.toString();
    }
}
