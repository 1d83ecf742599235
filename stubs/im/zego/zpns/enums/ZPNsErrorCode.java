// Stand-in for the ZPNs core's error codes.
package im.zego.zpns.enums;

public enum ZPNsErrorCode { SUCCESS, OBTAIN_PUSH_ID_FAILS, REGISTER_FAILS }
