// Stand-in for the sensor kit, an outside SDK (obfuscated name kept as UIUtilities calls it) that no
// registry serves. It collects no sensor data, so its report is empty.
package d.b.a;

public class a_2
{
    /** The collected sensor data as a string; the stand-in has collected none. */
    public static String a()
    {
        return "";
    }
}
