// Stand-in for the ZPNs core's message types.
package im.zego.zpns.enums;

public enum ZPNsType { NOTIFICATION_CLICK }
