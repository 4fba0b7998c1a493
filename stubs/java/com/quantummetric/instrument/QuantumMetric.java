// Stand-in for the session-recording SDK: start and stop record nothing.
package com.quantummetric.instrument;

public class QuantumMetric
{
    /** Stops recording; the stand-in records nothing. */
    public static void stop()
    {
    }

    /** Starts recording on this instance (the type of the application's quantumObj); the stand-in records nothing. */
    public void start()
    {
    }
}
