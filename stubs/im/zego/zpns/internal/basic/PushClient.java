// Stand-in for the ZPNs core's base class of vendor push clients.
package im.zego.zpns.internal.basic;

import android.content.Context;
import android.content.Intent;

import im.zego.zpns.entity.ZPNsMessage;
import im.zego.zpns.enums.ZPNsConstants;
import im.zego.zpns.enums.ZPNsErrorCode;
import im.zego.zpns.util.ZPNsConfig;

public abstract class PushClient {
    protected ZPNsConfig config;

    public PushClient(ZPNsConfig config) {
        this.config = config;
    }

    public abstract ZPNsErrorCode register(Context context);

    public abstract ZPNsErrorCode unRegister(Context context);

    public abstract void setApplicationIconBadgeNumber(Context context, int badgeNum);

    public abstract ZPNsConstants.PushSource getType();

    public abstract ZPNsMessage getZPNsMessage(Intent intent);

    /** The class name of the package's launch activity, null when it has none. */
    protected String getMainActivityClass(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }
}
