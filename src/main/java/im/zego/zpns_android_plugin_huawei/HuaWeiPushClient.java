/*
 * Connects the Huawei HMS push SDK to the ZPNs PushClient contract. register fetches a token on a
 * background thread and reports the outcome as a ZPNsRegisterMessage broadcast through
 * ZPNsBroadcastDispatcher. unRegister deletes the token on another thread, and getZPNsMessage
 * turns a notification-click Intent into a ZPNsMessage. The context field is set by register and
 * read by sendRegTokenToServer, so register must run before any dispatch.
 */
package im.zego.zpns_android_plugin_huawei;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;

import im.zego.zpns.entity.ZPNsMessage;
import im.zego.zpns.entity.ZPNsRegisterMessage;
import im.zego.zpns.enums.ZPNsConstants;
import im.zego.zpns.enums.ZPNsErrorCode;
import im.zego.zpns.enums.ZPNsType;
import im.zego.zpns.internal.basic.PushClient;
import im.zego.zpns.internal.dispatcher.ZPNsBroadcastDispatcher;
import im.zego.zpns.util.ZPNsConfig;
import im.zego.zpns.util.ZPNsUtils;

import org.json.JSONObject;

public class HuaWeiPushClient extends PushClient {
    /**
     * Null until register stores the caller's context, which sendRegTokenToServer then uses for
     * dispatching.
     */
    private Context context = null;

    public HuaWeiPushClient(ZPNsConfig conf) {
        super(conf);
    }

    /**
     * Returns SUCCESS at once, and the real outcome arrives later as a broadcast. An empty or null
     * token is reported as a failure with "token is null". An ApiException is reported as a
     * failure with its message and a null token.
     */
    @Override
    public ZPNsErrorCode register(Context context) {
        this.context = context;
        new Thread() {
            @Override
            public void run() {
                try {
                    // With no config nothing is dispatched, so listeners never receive a register
                    // result.
                    if (config == null) {
                        return;
                    }
                    String appId = config.hwAppID;
                    String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                    if (!TextUtils.isEmpty(token)) {
                        sendRegTokenToServer(token, true, "");
                    } else {
                        sendRegTokenToServer(token, false, "token is null");
                    }
                } catch (ApiException e) {
                    Log.e("ZPNsHWService", "get token failed, " + e);
                    sendRegTokenToServer(null, false, e.getMessage());
                }
            }
        }.start();
        return ZPNsErrorCode.SUCCESS;
    }

    /**
     * Maps success to SUCCESS or OBTAIN_PUSH_ID_FAILS and tags the message with the HUAWEI source.
     */
    private void sendRegTokenToServer(String token, boolean success, String message) {
        ZPNsRegisterMessage.Builder builder = ZPNsRegisterMessage.builder()
                .errorCode(success? ZPNsErrorCode.SUCCESS: ZPNsErrorCode.OBTAIN_PUSH_ID_FAILS)
                .pushSource(ZPNsConstants.PushSource.HUAWEI)
                .commandResult(token)
                .msg(message);
        ZPNsBroadcastDispatcher
                .create(context)
                .commandDispatch(builder.build());
    }

    /**
     * Also returns SUCCESS at once; the outcome of deleteToken is only logged and never
     * dispatched. The app id is looked up by the name com.huawei.hms.appid through ZPNsUtils
     * rather than taken from config.
     */
    @Override
    public ZPNsErrorCode unRegister(Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = ZPNsUtils.getMetaStringValueByName(context, "com.huawei.hms.appid");
                    HmsInstanceId.getInstance(context).deleteToken(appId, "HCM");
                    Log.i("ZPNsHWService", "token deleted successfully");
                } catch (ApiException e) {
                    Log.e("ZPNsHWService", "deleteToken failed." + e);
                }
            }
        }.start();
        return ZPNsErrorCode.SUCCESS;
    }

    @Override
    public void setApplicationIconBadgeNumber(Context context, int badgeNum) {
        // Builds the arguments for the launcher badge provider's change_badge call: package, main
        // activity class and count.
        Bundle bundle = new Bundle();
        bundle.putString("package", context.getPackageName());
        bundle.putString("class", getMainActivityClass(context));
        bundle.putInt("badgenumber", badgeNum);
        context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bundle);
    }

    @Override
    public ZPNsConstants.PushSource getType() {
        return ZPNsConstants.PushSource.HUAWEI;
    }

    @Override
    public ZPNsMessage getZPNsMessage(Intent intent) {
        Bundle bundle = intent.getExtras();
        ZPNsMessage.Builder builder = ZPNsMessage.builder();
        builder.pushType(ZPNsType.NOTIFICATION_CLICK);
        builder.pushSource(ZPNsConstants.PushSource.HUAWEI);
        // The result is always a HUAWEI NOTIFICATION_CLICK message, and with no extras it carries
        // neither a request id nor a payload.
        if (bundle != null) {
            String zegoInfo = bundle.getString("zego", "");
            // A missing or malformed zego entry, or one lacking version or zpns_request_id, throws
            // and is ignored. requestID then stays unset while the payload is still read.
            try {
                JSONObject jsonObject = new JSONObject(zegoInfo);
                int version = jsonObject.getInt("version");
                if (version == 1) {
                    String requestID = jsonObject.getString("zpns_request_id");
                    builder.requestID(requestID);
                }
            } catch (Exception | Error e) {}
            String payload = bundle.getString("payload", "");
            builder.payload(payload);
        }
        return builder.build();
    }
}
