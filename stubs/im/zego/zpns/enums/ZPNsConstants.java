// Stand-in for the ZPNs core's constants.
package im.zego.zpns.enums;

public class ZPNsConstants {
    public enum PushSource { HUAWEI, VIVO }
}
