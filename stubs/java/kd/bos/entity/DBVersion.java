// Stand-in for the host platform's data version, written on new apps: the stand-in's data layout version.
package kd.bos.entity;

public class DBVersion {

    private static final String VERSION = "1.0";

    public static String getVer() {
        return VERSION;
    }
}
