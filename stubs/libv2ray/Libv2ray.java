// Stand-in for the Go-mobile core's libv2ray.Libv2ray (the core is not served here). Not the real
// core.
package libv2ray;

public abstract class Libv2ray {
    private Libv2ray() {
    }

    public static V2RayPoint newV2RayPoint(V2RayVPNServiceSupportsSet supportSet, boolean adns) {
        return new V2RayPoint(supportSet);
    }

    // The core reads its geo data files from this directory.
    public static void initV2Env(String envPath) {
        System.setProperty("v2ray.location.asset", envPath);
    }
}
