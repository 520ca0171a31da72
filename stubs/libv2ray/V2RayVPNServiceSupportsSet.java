// Stand-in for the Go-mobile core's libv2ray.V2RayVPNServiceSupportsSet (the core is not served
// here): the callbacks the app gives the core. Go int maps to Java long. Not the real core.
package libv2ray;

public interface V2RayVPNServiceSupportsSet {
    long onEmitStatus(long code, String status);

    long prepare();

    boolean protect(long fd);

    long setup(String conf);

    long shutdown();
}
