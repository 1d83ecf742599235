// Stand-in for the ZPNs core's push configuration.
package im.zego.zpns.util;

public class ZPNsConfig {
    public String hwAppID;
}
