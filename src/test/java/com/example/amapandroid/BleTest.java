/*
 * Robolectric tests for the BLE scanning parts: the periodic foreground scan service, the
 * PendingIntent-based scan helper and the alarm receiver. setUp enables the shadow Bluetooth
 * adapter and builds one ScanResult for a fixed address at RSSI -60; any result that reaches a
 * listener or callback lands in seen. Time moves only through idle, which runs the main looper for
 * simulated seconds. Scan start, stop and retry timings are checked by counting the shadow
 * scanner's active scans after each step.
 */
package com.example.amapandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private final List<Object> seen = new ArrayList<>();
    private Application app;
    private BluetoothAdapter adapter;
    private ScanResult result;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The scan record is null and the timestamp zero; later checks compare only the result
        // object itself.
        result = new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), null, -60, 0);
    }

    /**
     * idleFor runs main-looper tasks that fall due within the given simulated time, and idle(0)
     * runs only tasks already due.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private ServiceController<BlePersistentScanService> startService() {
        // The extras give a 5000 ms scan window and a 3000 ms pause, and the timings in the first
        // test follow them.
        Intent intent = new Intent(app, BlePersistentScanService.class)
                .putExtra("scan_duration", 5000L).putExtra("scan_interval", 3000L);
        // The listener is static, so it is set before the service is created; destroy must clear
        // it, as the third test checks.
        BlePersistentScanService.setScanResultListener(seen::add);
        return Robolectric.buildService(BlePersistentScanService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void scanServiceScansPeriodicallyInForeground() {
        ServiceController<BlePersistentScanService> controller = startService();
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        // There is no scan after one second but there is one after two, so the first scan starts
        // with a delay of between one and two seconds.
        idle(1);
        assertTrue(scanner().getActiveScans().isEmpty());
        idle(1);
        ShadowBluetoothLeScanner.ScanParams scan = scanner().getActiveScans().get(0);
        // The service scans in low-power mode with an empty filter list, and a result on its
        // callback reaches the listener unchanged.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scan.scanSettings().getScanMode());
        assertTrue(scan.scanFilters().isEmpty());
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        assertEquals(List.of(result), seen);

        // After a second start command, five more seconds end the scan and three more start
        // exactly one new one, matching the 5000 and 3000 ms extras.
        controller.startCommand(0, 2);
        idle(5);
        assertTrue(scanner().getActiveScans().isEmpty());
        idle(3);
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void scanServiceRetriesAfterBluetoothOffOrScanFailure() {
        shadowOf(adapter).setEnabled(false);
        startService();
        idle(2);
        // With Bluetooth off at the first attempt, turning it on does not start a scan at once. A
        // scan appears within ten more seconds, so the service retries on a timer.
        shadowOf(adapter).setEnabled(true);
        assertTrue(scanner().getActiveScans().isEmpty());
        idle(10);
        ScanCallback callback = scanner().getActiveScans().get(0).scanCallback();

        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // The shadow scanner keeps a failed scan active, so the test stops it here. The retry then
        // starts between nine and ten seconds after the failure.
        adapter.getBluetoothLeScanner().stopScan(callback);
        idle(9);
        assertTrue(scanner().getActiveScans().isEmpty());
        idle(1);
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void scanServiceDestroyStopsScanAndClearsListener() {
        ServiceController<BlePersistentScanService> controller = startService();
        idle(2);
        ScanCallback callback = scanner().getActiveScans().get(0).scanCallback();
        // Destroy removes the active scan, and a late result on the old callback reaches no
        // listener.
        controller.destroy();
        assertTrue(scanner().getActiveScans().isEmpty());
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        assertTrue(seen.isEmpty());
    }

    @Test
    public void pendingIntentHelperDeliversResultsUntilStopped() throws Exception {
        BleScannerPendingIntentHelper.ScanCallback callback = new BleScannerPendingIntentHelper.ScanCallback() {
            public void onScanResults(List<ScanResult> results) {
                seen.add(results);
            }

            public void onScanError(String error) {
                seen.add("error");
            }
        };
        BleScannerPendingIntentHelper helper = new BleScannerPendingIntentHelper(app, adapter.getBluetoothLeScanner());
        helper.setScanCallback(callback);
        assertTrue(helper.startScan(new ScanSettings.Builder().build(), null));
        ArrayList<ScanResult> results = new ArrayList<>(List.of(result));
        Intent radio = new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
        // Sending the helper's PendingIntent with an EXTRA_LIST_SCAN_RESULT list, as the system
        // does, delivers that list to onScanResults.
        scanner().getActiveScans().get(0).pendingIntent().send(app, 0, radio);
        idle(0);
        assertEquals(List.of(results), seen);

        Intent broadcast = new Intent(BleScanResultReceiver.ACTION_BLE_SCAN_RESULT).setPackage(app.getPackageName())
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
        // A broadcast that also carries EXTRA_ERROR_CODE 2 adds nothing to seen, neither results
        // nor an error.
        app.sendBroadcast(new Intent(broadcast).putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 2));
        idle(0);
        assertEquals(1, seen.size());

        helper.stopScan();
        assertTrue(scanner().getActiveScans().isEmpty());
        // After stopScan the scan is gone, and a matching broadcast no longer reaches the
        // callback.
        app.sendBroadcast(broadcast);
        idle(0);
        assertEquals(1, seen.size());

        // With a null scanner, startScan returns false and reports through onScanError, which
        // shows up as the second entry in seen.
        BleScannerPendingIntentHelper broken = new BleScannerPendingIntentHelper(app, null);
        broken.setScanCallback(callback);
        assertFalse(broken.startScan(new ScanSettings.Builder().build(), null));
        assertEquals("error", seen.get(1));
        broken.cleanup();
    }

    @Test
    public void alarmReceiverCallsBackOnStartScanOnly() {
        // The receiver's callback is static. A broadcast with ACTION_START_SCAN to the app package
        // triggers it, while another action delivered directly does not.
        BleScanAlarmReceiver.setCallback(() -> seen.add("alarm"));
        app.sendBroadcast(new Intent(BleScanAlarmReceiver.ACTION_START_SCAN).setPackage(app.getPackageName()));
        idle(0);
        assertEquals(List.of("alarm"), seen);
        new BleScanAlarmReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(1, seen.size());
    }
}
