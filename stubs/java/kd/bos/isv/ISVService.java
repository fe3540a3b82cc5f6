// Stand-in for the host platform's developer (ISV) service: the installation's ISV id comes from the
// system property nocode.isv (default "nocode").
package kd.bos.isv;

public class ISVService {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("nocode.isv", "nocode"));
    }
}
