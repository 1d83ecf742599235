/*
 * Robolectric tests for the Huawei and vivo push clients, which report registration results as
 * ZPNsBroadcastDispatcher.ACTION_REGISTER broadcasts. setUp gives the package manager a launcher
 * activity and registers a receiver that stores each broadcast's extras in messages. Registration
 * tests wait for the nth message with awaitMessage, then compare its error code, push source and
 * commandResult token. Badge tests inspect the provider call or the broadcast that was sent, and
 * the click test parses notification-click intents through both clients.
 */
package im.zego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.huawei.hms.aaid.HmsInstanceId;

import im.zego.zpns.entity.ZPNsMessage;
import im.zego.zpns.enums.ZPNsConstants.PushSource;
import im.zego.zpns.enums.ZPNsErrorCode;
import im.zego.zpns.enums.ZPNsType;
import im.zego.zpns.internal.basic.PushClient;
import im.zego.zpns.internal.dispatcher.ZPNsBroadcastDispatcher;
import im.zego.zpns.util.ZPNsConfig;
import im.zego.zpns_android_plugin_huawei.HuaWeiPushClient;
import im.zego.zpns_android_plugin_vivo.VivoPushClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushClientsTest {
    /**
     * This Huawei app id is put into the config, and tokens are fetched for it. An empty id is set
     * later to force a failure.
     */
    private static final String APP_ID = "appid-10086";
    private static final String LAUNCHER = "com.example.amapandroid.MainActivity";
    private final List<Bundle> messages = new ArrayList<>();
    private final ZPNsConfig config = new ZPNsConfig();
    private Application app;

    /** The Huawei launcher's badge provider, as the device has it. */
    public static class BadgeProvider extends ContentProvider {
        /**
         * Static so the test can read the extras after the client's call returns; it is
         * overwritten only by the next call.
         */
        static Bundle lastCall;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            lastCall = extras;
            // Copies the method name into the extras, so a single Bundle holds everything the test
            // checks.
            extras.putString("method", method);
            return null;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        config.hwAppID = APP_ID;
        ComponentName launcher = new ComponentName(app, LAUNCHER);
        // The launcher activity is registered with a MAIN/LAUNCHER filter, because both badge
        // tests expect its class name in what is sent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from inside the app, which is
        // where the clients dispatch from.
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getExtras());
            }
        }, new IntentFilter(ZPNsBroadcastDispatcher.ACTION_REGISTER), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Polls up to 100 times at 20 ms, about two seconds, idling the main looper so broadcasts from
     * other threads are delivered. If fewer than count messages arrive, get throws
     * IndexOutOfBoundsException.
     */
    private Bundle awaitMessage(int count) throws InterruptedException {
        for (int i = 0; i < 100 && messages.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return messages.get(count - 1);
    }

    @Test
    public void huaweiRegisterDispatchesTokenAndUnRegisterDeletesIt() throws Exception {
        HuaWeiPushClient client = new HuaWeiPushClient(config);
        assertEquals(ZPNsErrorCode.SUCCESS, client.register(app));
        Bundle message = awaitMessage(1);
        assertEquals(ZPNsErrorCode.SUCCESS, message.get("errorCode"));
        assertEquals(PushSource.HUAWEI, message.get("pushSource"));
        String token = message.getString("commandResult");
        // The dispatched token must equal what HmsInstanceId returns for the same app id and
        // "HCM".
        assertEquals(HmsInstanceId.getInstance(app).getToken(APP_ID, "HCM"), token);

        client.unRegister(app);
        // unRegister deletes the token asynchronously, so the loop waits until getToken returns
        // something else. Registering again must then dispatch a new token.
        for (int i = 0; i < 100 && token.equals(HmsInstanceId.getInstance(app).getToken(APP_ID, "HCM")); i++) {
            Thread.sleep(20);
        }
        client.register(app);
        assertNotEquals(token, awaitMessage(2).getString("commandResult"));

        config.hwAppID = "";
        // With an empty app id, register reports OBTAIN_PUSH_ID_FAILS with the SDK's error text
        // and no token, and this arrives as the third message.
        client.register(app);
        message = awaitMessage(3);
        assertEquals(ZPNsErrorCode.OBTAIN_PUSH_ID_FAILS, message.get("errorCode"));
        assertEquals("907135000: app id is empty", message.getString("msg"));
        assertNull(message.getString("commandResult"));
    }

    @Test
    public void huaweiBadgeCallsLauncherProvider() {
        Robolectric.setupContentProvider(BadgeProvider.class, "com.huawei.android.launcher.settings");
        // A badge of 7 must call the provider under the Huawei launcher authority with
        // change_badge, the app package, the launcher class and the count.
        new HuaWeiPushClient(config).setApplicationIconBadgeNumber(app, 7);
        assertEquals("change_badge", BadgeProvider.lastCall.getString("method"));
        assertEquals(app.getPackageName(), BadgeProvider.lastCall.getString("package"));
        assertEquals(LAUNCHER, BadgeProvider.lastCall.getString("class"));
        assertEquals(7, BadgeProvider.lastCall.getInt("badgenumber"));
    }

    @Test
    public void vivoRegisterDispatchesRegIdAndUnRegisterTurnsPushOff() throws Exception {
        VivoPushClient client = new VivoPushClient(config);
        assertEquals(ZPNsErrorCode.SUCCESS, client.register(app));
        Bundle message = awaitMessage(1);
        assertEquals(ZPNsErrorCode.SUCCESS, message.get("errorCode"));
        assertEquals(PushSource.VIVO, message.get("pushSource"));
        assertNotNull(message.getString("commandResult"));

        client.unRegister(app);
        // The failure count is checked right after getRegId returns, so the query must answer
        // synchronously. Exactly one onFail shows that push was turned off.
        List<Integer> failures = new ArrayList<>();
        com.vivo.push.PushClient.getInstance(app).getRegId(new com.vivo.push.listener.IPushQueryActionListener() {
            public void onSuccess(String regId) {
            }

            public void onFail(Integer code) {
                failures.add(code);
            }
        });
        assertEquals(1, failures.size());

        // With no active network, register still returns SUCCESS, but the dispatched message
        // carries REGISTER_FAILS and no regId, so the failure shows up only in the broadcast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(ZPNsErrorCode.SUCCESS, client.register(app));
        message = awaitMessage(2);
        assertEquals(ZPNsErrorCode.REGISTER_FAILS, message.get("errorCode"));
        assertNull(message.getString("commandResult"));
    }

    @Test
    public void vivoBadgeBroadcastsToLauncher() {
        new VivoPushClient(config).setApplicationIconBadgeNumber(app, 3);
        // vivo badges go out as a broadcast rather than a provider call; it is the first broadcast
        // the app sent in this test.
        Intent intent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM", intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra("packageName"));
        assertEquals(LAUNCHER, intent.getStringExtra("className"));
        assertEquals(3, intent.getIntExtra("notificationNum", 0));
    }

    @Test
    public void clickMessagesReadRequestIdOfVersionOneAndPayload() {
        PushClient[] clients = {new HuaWeiPushClient(config), new VivoPushClient(config)};
        PushSource[] sources = {PushSource.HUAWEI, PushSource.VIVO};
        // Both clients read the request id only when the zego JSON has version 1. They keep the
        // payload extra even when the zego extra is not JSON.
        for (int i = 0; i < clients.length; i++) {
            ZPNsMessage message = clients[i].getZPNsMessage(click("{\"version\":1,\"zpns_request_id\":\"r1\"}"));
            assertEquals(ZPNsType.NOTIFICATION_CLICK, message.getPushType());
            assertEquals(sources[i], message.getPushSource());
            assertEquals("r1", message.getRequestID());
            assertEquals("p", message.getPayload());
            assertNull(clients[i].getZPNsMessage(click("{\"version\":2,\"zpns_request_id\":\"r1\"}")).getRequestID());
            message = clients[i].getZPNsMessage(click("not json"));
            assertNull(message.getRequestID());
            assertEquals("p", message.getPayload());
        }
    }

    /**
     * Builds a notification-click intent from the given zego string and a fixed payload p.
     */
    private static Intent click(String zego) {
        return new Intent().putExtra("zego", zego).putExtra("payload", "p");
    }
}
