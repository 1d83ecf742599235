/*
 * Robolectric tests for AMapModule, the uni-app location module. setUp builds a real activity and
 * replaces the module's SDK instance with one that records global events as "name params" strings.
 * It also grants permissions and switches system location on. Callback answers collect in answers,
 * and continuous fixes from the registered location callback collect in updates; Recorder turns
 * both into fastjson objects. Device.run feeds fake GPS fixes and drains loopers, so each test
 * drives the module, advances simulated seconds, then checks answers, events and shadow state such
 * as permission requests and bound or stopped services.
 */
package com.example.amapandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AMapModuleTest {
    /**
     * Each entry is the event name plus the params map's toString, for example a permission event
     * with fine location mapped to 1.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Object> answers = new ArrayList<>();
    private final List<Object> updates = new ArrayList<>();
    private final UniJSCallback callback = new Recorder(answers);
    private Application app;
    private Activity activity;
    private AMapModule module;

    /**
     * Records every answer in the given list. A JSON string is parsed back into an object first,
     * so tests read fields the same way whether the module answered with a string or a map.
     */
    private static class Recorder implements UniJSCallback {
        final List<Object> seen;

        Recorder(List<Object> seen) {
            this.seen = seen;
        }

        public void invoke(Object data) {
            seen.add(JSON.toJSON(data instanceof String ? JSON.parse((String) data) : data));
        }

        /**
         * Keep-alive answers are recorded like one-shot ones, so repeated answers simply append.
         */
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new AMapModule();
        // This anonymous subclass captures global events in the events list instead of passing
        // them on.
        module.mUniSDKInstance = new UniSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String name, Map<String, Object> params) {
                events.add(name + " " + params);
            }
        };
        // Every test starts with permissions granted and location on; tests that need other states
        // change them first.
        Device.grantLocation(true);
        Device.locationOn(true);
    }

    private JSONObject answer(int index) {
        return (JSONObject) answers.get(index);
    }

    private void assertFix(JSONObject fix) {
        // Device.run feeds 39.9, 116.4, but the answer is expected near 39.9014, 116.4063 within
        // 0.0005. The module therefore answers with coordinates shifted by about 0.0014 in
        // latitude and 0.0063 in longitude from the raw fix.
        assertEquals(39.9014, fix.getDoubleValue("latitude"), 0.0005);
        assertEquals(116.4063, fix.getDoubleValue("longitude"), 0.0005);
        assertEquals(5.0, fix.getDoubleValue("accuracy"), 0.01);
        assertEquals(1, fix.getIntValue("locationType"));
        assertTrue(fix.getLongValue("time") > 0);
    }

    private void startBound() {
        // The shadow app reaches the service only if its component is mapped to a real binder. The
        // service is created and its onBind result registered before startLocation binds.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.onBind(null));
        // The location callback is set before startLocation, so continuous fixes go to updates
        // while the start answer goes to answers.
        module.setLocationCallback(new Recorder(updates));
        module.startLocation(new JSONObject(), callback);
    }

    @Test
    public void singleLocationAnswersGpsFix() throws Exception {
        module.singleLocation(new JSONObject(), callback);
        Device.run(5, true);
        // Five seconds of fixes must give exactly one answer, so later fixes must not answer the
        // same request again.
        assertEquals(1, answers.size());
        assertFix(answer(0));
    }

    @Test
    public void singleLocationAsksPermissionThenAnswersGrantOrDenial() throws Exception {
        Device.grantLocation(false);
        module.singleLocation(new JSONObject(), callback);
        // A permission event naming fine location with value 1 must be fired before the request
        // goes out under request code 1013.
        assertEquals(List.of("permission {" + Manifest.permission.ACCESS_FINE_LOCATION + "=1}"), events);
        assertEquals(1013, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // The same denial is delivered twice but must answer once, with errorCode 403, so the
        // pending request is dropped after its first result.
        module.onRequestPermissionsResult(1013, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        module.onRequestPermissionsResult(1013, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, answers.size());
        assertEquals(403, answer(0).getIntValue("errorCode"));

        // In the second round the device grants before the result arrives, and the fix then
        // answers as in the plain case.
        module.singleLocation(new JSONObject(), callback);
        Device.grantLocation(true);
        module.onRequestPermissionsResult(1013, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Device.run(5, true);
        assertEquals(2, answers.size());
        assertFix(answer(1));
    }

    @Test
    public void singleLocationAnswersErrorsWhenLocationOffOrNoOptions() {
        // With location off, the module answers errorCode 12 without any time running. Null
        // options answer errorCode -1.
        Device.locationOn(false);
        module.singleLocation(new JSONObject(), callback);
        assertEquals(12, answer(0).getIntValue("errorCode"));
        Device.locationOn(true);
        module.singleLocation(null, callback);
        assertEquals(-1, answer(1).getIntValue("errorCode"));
    }

    @Test
    public void startLocationSendsFixesToEventAndCallback() throws Exception {
        startBound();
        assertEquals("service_started", answer(0).getString("status"));
        // The long run leaves time for at least one fix to reach both the onLocationUpdate event
        // and the update callback.
        Device.run(70, true);
        assertTrue(events.get(0).startsWith("onLocationUpdate"));
        assertFix((JSONObject) updates.get(0));
    }

    @Test
    public void startLocationSendsErrorEventWithoutFix() throws Exception {
        startBound();
        // Fifteen seconds without a fix must produce an onLocationError event that carries
        // errorCode=13.
        Device.run(15, false);
        assertTrue(events.get(0), events.get(0).startsWith("onLocationError") && events.get(0).contains("errorCode=13"));
    }

    @Test
    public void startLocationAnswers10001OnDenialOrLocationOff() {
        Device.grantLocation(false);
        module.startLocation(new JSONObject(), callback);
        // A denial under request code 1011 and a start with location off must both answer
        // errorCode 10001; the denial answers through onRequestPermissionsResult.
        assertEquals(1011, shadowOf(activity).getLastRequestedPermission().requestCode);
        module.onRequestPermissionsResult(1011, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        Device.grantLocation(true);
        Device.locationOn(false);
        module.startLocation(new JSONObject(), callback);
        assertEquals(10001, answer(0).getIntValue("errorCode"));
        assertEquals(10001, answer(1).getIntValue("errorCode"));
    }

    @Test
    public void stopLocationUnbindsStopsServiceAndTracking() throws Exception {
        startBound();
        Device.run(1, true);
        module.stopLocation(callback);
        // The stop answer is the second one, after service_started. Stopping must unbind one
        // connection and stop LocationService.
        assertEquals("service_stopped", answer(1).getString("status"));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // After stopping, 70 seconds of fixes must reach neither events nor updates, and a second
        // stop with a null callback must not throw.
        Device.run(70, true);
        assertTrue(events.isEmpty());
        assertTrue(updates.isEmpty());
        module.stopLocation(null);

        // Stopping right after starting, before any time runs, must also leave no event or update.
        startBound();
        module.stopLocation(null);
        Device.run(70, true);
        assertTrue(events.isEmpty());
        assertTrue(updates.isEmpty());
    }

    @Test
    public void activityDestroyReleasesPendingSingleLocationAndStopsService() throws Exception {
        module.singleLocation(new JSONObject(), callback);
        // Destroying the activity before the first fix drops the pending single answer and stops
        // LocationService.
        module.onActivityDestroy();
        Device.run(5, true);
        assertTrue(answers.isEmpty());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void openLocationSettingsStartsLocationSourceScreen() {
        module.openLocationSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, intent.getAction());
        // The flags are compared exactly, so FLAG_ACTIVITY_NEW_TASK must be the only one set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }
}
