// Stand-in for the ZPNs core's dispatcher: hands a register message to the app as a broadcast
// limited to its own package.
package im.zego.zpns.internal.dispatcher;

import android.content.Context;
import android.content.Intent;

import im.zego.zpns.entity.ZPNsRegisterMessage;

public class ZPNsBroadcastDispatcher {
    public static final String ACTION_REGISTER = "im.zego.zpns.ACTION_REGISTER";
    private final Context context;

    private ZPNsBroadcastDispatcher(Context context) {
        this.context = context;
    }

    public static ZPNsBroadcastDispatcher create(Context context) {
        return new ZPNsBroadcastDispatcher(context);
    }

    public void commandDispatch(ZPNsRegisterMessage message) {
        Intent intent = new Intent(ACTION_REGISTER).setPackage(context.getPackageName());
        intent.putExtra("errorCode", message.getErrorCode());
        intent.putExtra("pushSource", message.getPushSource());
        intent.putExtra("commandResult", message.getCommandResult());
        intent.putExtra("msg", message.getMsg());
        context.sendBroadcast(intent);
    }
}
