/*
 * Runs three features in turn on one Robolectric activity and prints what each returns. First
 * AMapModule answers a single location request. Then the Huawei and vivo push clients register,
 * and their results arrive as broadcasts. Last, the UTS report module sends a custom event.
 * Nothing is asserted, so the run fails only if a call throws.
 */
package com.example.amapandroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSONObject;

import im.zego.zpns.internal.dispatcher.ZPNsBroadcastDispatcher;
import im.zego.zpns.util.ZPNsConfig;
import im.zego.zpns_android_plugin_huawei.HuaWeiPushClient;
import im.zego.zpns_android_plugin_vivo.VivoPushClient;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uts.UTSJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import uts.sdk.modules.zegoUIKitReport.IndexKt;

/** The example: does the hosts' part, as the uni-app runtime, the ZPNs core and the UTS runtime, and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AMapModule module = new AMapModule();
        // This plain SDK instance does not intercept global events, so only the callback's answer
        // is printed.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        Device.grantLocation(true);
        Device.locationOn(true);
        module.singleLocation(new JSONObject(), new UniJSCallback() {
            public void invoke(Object data) {
                System.out.println("singleLocation answered: " + data);
            }

            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        });
        // Five fake seconds of GPS fixes let singleLocation answer before the next step.
        Device.run(5, true);

        // Registration results arrive as ACTION_REGISTER broadcasts, so the receiver is registered
        // before either client registers.
        activity.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                System.out.println("register message: " + intent.getExtras());
            }
        }, new IntentFilter(ZPNsBroadcastDispatcher.ACTION_REGISTER), Context.RECEIVER_NOT_EXPORTED);
        ZPNsConfig config = new ZPNsConfig();
        config.hwAppID = "appid-10086";
        new HuaWeiPushClient(config).register(activity);
        new VivoPushClient(config).register(activity);
        // The sleep and then one second without a fix give the asynchronous registrations time to
        // broadcast and the main looper time to deliver those broadcasts.
        Thread.sleep(500);
        Device.run(1, false);

        UTSJSONObject common = new UTSJSONObject();
        common.set("platform", "android");
        IndexKt.initReporterByJs(1234, "token", common);
        UTSJSONObject params = new UTSJSONObject();
        params.set("room", "r1");
        IndexKt.reportCustomEventByJs("join_room", params);
        // Reports are seen only as log entries under the ReportUtil tag, which ShadowLog captures.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReportUtil")) {
            System.out.println("reported: " + item.msg);
        }
    }
}
