// Stand-in for the performance SDK's URL connection wrapper: hands the connection through.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection
{
    public static Object instrument(Object connection)
    {
        return connection;
    }
}
