/*
 * Connects the vivo push SDK to the ZPNs PushClient contract. register chooses between the current
 * SDK API and a reflection path for SDKs without PushConfig, turns push on, then fetches the
 * registration id. Every outcome of register is reported as a ZPNsRegisterMessage broadcast
 * through ZPNsBroadcastDispatcher. unRegister turns push off, setApplicationIconBadgeNumber
 * broadcasts a launcher badge intent, and getZPNsMessage converts a notification-click Intent.
 * isCompatibleMode, set during register, decides which reg-id path the turnOnPush callback takes.
 */
package im.zego.zpns_android_plugin_vivo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;

import im.zego.zpns.entity.ZPNsMessage;
import im.zego.zpns.entity.ZPNsRegisterMessage;
import im.zego.zpns.enums.ZPNsConstants;
import im.zego.zpns.enums.ZPNsErrorCode;
import im.zego.zpns.enums.ZPNsType;
import im.zego.zpns.internal.basic.PushClient;
import im.zego.zpns.internal.dispatcher.ZPNsBroadcastDispatcher;
import im.zego.zpns.util.ZPNsConfig;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class VivoPushClient extends PushClient {

    private final static String TAG = "ZPNsVivoPushClient";

    public VivoPushClient(ZPNsConfig conf) {
        super(conf);
    }

    private final boolean isRegister = true;

    /**
     * Only ever assigned true, when PushConfig cannot be loaded, so once set it stays set for this
     * instance.
     */
    private boolean isCompatibleMode = false;

    /**
     * Always returns SUCCESS. Results arrive later as broadcasts from the listener callbacks, or
     * at once from the catch block when setup throws VivoPushException.
     */
    @Override
    public ZPNsErrorCode register(final Context context) {
        try {
            try {
                // Probes for the class to tell which SDK API is present; a ClassNotFoundException
                // switches to the reflection helpers instead of failing.
                Class.forName("com.vivo.push.PushConfig");
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "DO NOT found com.vivo.push.PushConfig, DO compatible logic!!!");
                isCompatibleMode = true;
            }
            if (!isCompatibleMode) {
                // The privacy statement is always passed as agreed at initialization.
                PushConfig pushConfig = new PushConfig.Builder().agreePrivacyStatement(true).build();
                com.vivo.push.PushClient.getInstance(context).initialize(pushConfig);
            } else {
                compatibleInitialize(context);
            }
            com.vivo.push.PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    Log.d(TAG, "trunOnPush with state: " + state);
                    // Only state 0 goes on to the reg id; any other state is dispatched as a
                    // failed registration.
                    if (state == 0) {
                        if (!isCompatibleMode) {
                            // The reg id comes back through a second async listener. onSuccess
                            // dispatches it unchecked, even if empty, while onFail reports
                            // REGISTER_FAILS with the SDK error code.
                            com.vivo.push.PushClient.getInstance(context).getRegId(new IPushQueryActionListener() {
                                @Override
                                public void onSuccess(String regId) {
                                    ZPNsRegisterMessage.Builder builder = ZPNsRegisterMessage.builder()
                                            .errorCode(ZPNsErrorCode.SUCCESS)
                                            .pushSource(ZPNsConstants.PushSource.VIVO)
                                            .commandResult(regId);
                                    ZPNsBroadcastDispatcher.create(context)
                                            .commandDispatch(builder.build());
                                }

                                @Override
                                public void onFail(Integer errorCode) {
                                    ZPNsRegisterMessage.Builder builder = ZPNsRegisterMessage.builder()
                                            .errorCode(ZPNsErrorCode.REGISTER_FAILS)
                                            .msg("error code:" + errorCode)
                                            .pushSource(ZPNsConstants.PushSource.VIVO)
                                            .commandResult(null);
                                    ZPNsBroadcastDispatcher.create(context)
                                            .commandDispatch(builder.build());
                                }
                            });
                        } else {
                            // Compatible mode reads the id synchronously. compatibleGetRegId
                            // returns an empty string when reflection fails, which lands in the
                            // failure branch below.
                            String regId = compatibleGetRegId(context);
                            Log.d(TAG, "compatibleGetRegId: " + regId);
                            if (regId != null && !TextUtils.isEmpty(regId)) {
                                ZPNsRegisterMessage.Builder builder = ZPNsRegisterMessage.builder()
                                        .errorCode(ZPNsErrorCode.SUCCESS)
                                        .pushSource(ZPNsConstants.PushSource.VIVO)
                                        .commandResult(regId);
                                ZPNsBroadcastDispatcher.create(context)
                                        .commandDispatch(builder.build());
                            } else {
                                // The message carries the turnOnPush state, always 0 in this
                                // branch, because this path has no separate error code.
                                ZPNsRegisterMessage.Builder builder = ZPNsRegisterMessage.builder()
                                        .errorCode(ZPNsErrorCode.REGISTER_FAILS)
                                        .msg("error code:" + state)
                                        .pushSource(ZPNsConstants.PushSource.VIVO)
                                        .commandResult(null);
                                ZPNsBroadcastDispatcher.create(context)
                                        .commandDispatch(builder.build());
                            }
                        }
                    } else {
                        ZPNsRegisterMessage.Builder builder = ZPNsRegisterMessage.builder()
                                .errorCode(ZPNsErrorCode.REGISTER_FAILS)
                                .msg("error code:" + state)
                                .pushSource(ZPNsConstants.PushSource.VIVO)
                                .commandResult(null);
                        ZPNsBroadcastDispatcher.create(context)
                                .commandDispatch(builder.build());
                    }
                }
            });
        } catch (VivoPushException e) {
            // A VivoPushException thrown during setup becomes a REGISTER_FAILS broadcast with the
            // exception's message. Callers therefore hear of it the same way as of async failures.
            ZPNsRegisterMessage.Builder builder = ZPNsRegisterMessage.builder()
                    .errorCode(ZPNsErrorCode.REGISTER_FAILS)
                    .msg(e.getMessage())
                    .pushSource(ZPNsConstants.PushSource.VIVO)
                    .commandResult(null);
            ZPNsBroadcastDispatcher.create(context)
                    .commandDispatch(builder.build());
        }
        return ZPNsErrorCode.SUCCESS;
    }

    @Override
    public ZPNsErrorCode unRegister(Context context) {
        // Returns SUCCESS without waiting; the callback ignores the state, so the outcome of
        // turnOffPush is never reported.
        com.vivo.push.PushClient.getInstance(context).turnOffPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {

            }
        });
        return ZPNsErrorCode.SUCCESS;
    }

    @Override
    public void setApplicationIconBadgeNumber(Context context, int badgeNum) {
        // Sends the package, main activity class and count as a broadcast to whichever launcher
        // handles this action; nothing confirms delivery.
        Intent localIntent = new Intent();

        localIntent.setAction("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
        localIntent.putExtra("packageName", context.getPackageName());
        localIntent.putExtra("className", getMainActivityClass(context));
        localIntent.putExtra("notificationNum", badgeNum);
        localIntent.addFlags(0x01000000);
        context.sendBroadcast(localIntent);

    }

    @Override
    public ZPNsConstants.PushSource getType() {
        return ZPNsConstants.PushSource.VIVO;
    }

    @Override
    public ZPNsMessage getZPNsMessage(Intent intent) {
        // Always produces a VIVO NOTIFICATION_CLICK message. The zego JSON contributes
        // zpns_request_id only when version is 1.
        Bundle bundle = intent.getExtras();
        ZPNsMessage.Builder builder = ZPNsMessage.builder();
        builder.pushType(ZPNsType.NOTIFICATION_CLICK);
        builder.pushSource(ZPNsConstants.PushSource.VIVO);
        if (bundle != null) {
            String zegoInfo = bundle.getString("zego", "");
            // Any parse failure is ignored, so the payload is still set, defaulting to an empty
            // string when absent.
            try {
                JSONObject jsonObject = new JSONObject(zegoInfo);
                int version = jsonObject.getInt("version");
                if (version == 1) {
                    String requestID = jsonObject.getString("zpns_request_id");
                    builder.requestID(requestID);
                }
            } catch (Exception | Error e) {
            }
            String payload = bundle.getString("payload", "");
            builder.payload(payload);
        }
        return builder.build();
    }

    // Older vivo SDKs without PushConfig: call the no-arg initialize() via reflection.
    private void compatibleInitialize(Context context) {
        // Exceptions, such as a missing initialize method, are only printed, so register still
        // goes on to call turnOnPush afterwards.
        try {
            Class<?> clazz = Class.forName("com.vivo.push.PushClient");
            Method initMethod = clazz.getDeclaredMethod("initialize", new Class[]{});
            initMethod.setAccessible(true);
            Method getInstanceMethod = clazz.getDeclaredMethod("getInstance", Context.class);
            getInstanceMethod.setAccessible(true);
            // getInstance is static, so it is invoked with a null receiver, and initialize then
            // runs on the instance it returns.
            Object object = getInstanceMethod.invoke(null, context);
            initMethod.invoke(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Older vivo SDKs: read the synchronous getRegId() via reflection.
    private String compatibleGetRegId(Context context) {
        // Any failure, including a result that is not a String, is printed and yields an empty
        // string rather than null.
        try {
            Class<?> clazz = Class.forName("com.vivo.push.PushClient");
            Method getRegIdMethod = clazz.getDeclaredMethod("getRegId", new Class[]{});
            getRegIdMethod.setAccessible(true);
            Method getInstanceMethod = clazz.getDeclaredMethod("getInstance", Context.class);
            getInstanceMethod.setAccessible(true);
            Object object = getInstanceMethod.invoke(null, context);
            return (String) getRegIdMethod.invoke(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
