/*
 * Starts and stops a BLE scan whose results arrive as broadcasts instead of through a direct
 * scanner callback. startScan registers a BleScanResultReceiver at runtime, points the receiver's
 * static callback at this helper's ScanCallback, builds one PendingIntent for the scan-result
 * action and hands it to the scanner. Results then flow from the scanner's broadcast, to the
 * receiver, to the ScanCallback. stopScan stops the scan with that same PendingIntent, unregisters
 * the receiver, clears the static callback and cancels the PendingIntent, so a later startScan
 * rebuilds all of it. cleanup runs stopScan and also drops the ScanCallback.
 */
package com.example.amapandroid;

import android.app.PendingIntent;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.List;

/**
 * BLE 扫描器 PendingIntent 辅助类
 * 使用 PendingIntent 来触发蓝牙扫描，而不是使用 ScanCallback
 */
public class BleScannerPendingIntentHelper {
    private static final String TAG = "BleScannerPIHelper";
    /**
     * The system matches a PendingIntent by this request code together with an equal intent, so
     * every helper here builds the same broadcast identity.
     */
    private static final int BLE_SCAN_REQUEST_CODE = 3001;
    
    private Context context;
    private BluetoothLeScanner scanner;
    /**
     * Created on the first startScan and kept until stopScan, because the scanner can only be
     * stopped with the PendingIntent that started it.
     */
    private PendingIntent pendingIntent;
    private BleScanResultReceiver receiver;
    /**
     * Keeps repeated startScan calls from registering the receiver twice, and keeps
     * unregisterReceiver from acting on a receiver that was never registered.
     */
    private boolean isReceiverRegistered = false;
    /**
     * Receives both the scan results forwarded from the receiver and any start failures.
     */
    private ScanCallback scanCallback;
    
    /**
     * 扫描结果回调接口
     */
    public interface ScanCallback {
        void onScanResults(List<ScanResult> results);
        void onScanError(String error);
    }
    
    /**
     * 构造函数
     * @param context 上下文
     * @param scanner BluetoothLeScanner 实例
     */
    public BleScannerPendingIntentHelper(Context context, BluetoothLeScanner scanner) {
        this.context = context;
        this.scanner = scanner;
    }
    
    /**
     * 设置扫描回调
     * @param callback 回调接口
     */
    public void setScanCallback(ScanCallback callback) {
        this.scanCallback = callback;
    }
    
    /**
     * 启动 BLE 扫描（使用 PendingIntent）
     * 不使用任何过滤器，获取所有蓝牙设备
     * @param settings 扫描设置
     * @return 是否成功启动
     */
    public boolean startScan(ScanSettings settings, List<ScanFilter> filters) {
        try {
            // 注册 BroadcastReceiver
            registerReceiver();
            
            // 创建或获取 PendingIntent
            if (pendingIntent == null) {
                Intent scanIntent = new Intent(BleScanResultReceiver.ACTION_BLE_SCAN_RESULT);
                // Limiting the intent to this package means the broadcast goes only to this app.
                scanIntent.setPackage(context.getPackageName()); // 使用显式 Intent
                
                int flags;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // Android 12+ 需要 FLAG_MUTABLE
                    flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                } else {
                    flags = PendingIntent.FLAG_UPDATE_CURRENT;
                }
                
                pendingIntent = PendingIntent.getBroadcast(
                    context,
                    BLE_SCAN_REQUEST_CODE,
                    scanIntent,
                    flags
                );
            }
            
            // 启动扫描（不使用任何过滤器，获取所有蓝牙设备）
            // 使用 ScanSettings 控制扫描模式（LOW_POWER, BALANCED, LOW_LATENCY）
            scanner.startScan(null, settings, pendingIntent);
            
            Log.d(TAG, "PendingIntent 扫描启动成功（无过滤器）");
            return true;
            
        } catch (Exception e) {
            // A failed start is reported twice: by the false return value and, if a callback is
            // set, by onScanError.
            Log.e(TAG, "启动 PendingIntent 扫描失败: " + e.getMessage(), e);
            if (scanCallback != null) {
                scanCallback.onScanError("启动扫描失败: " + e.getMessage());
            }
            return false;
        }
    }
    
    /**
     * 停止 BLE 扫描
     * 与 ScanCallback 不同，需要传入相同的 PendingIntent
     */
    public void stopScan() {
        try {
            // Without a PendingIntent there is no scan to stop, but the finally block still runs
            // the teardown.
            if (scanner != null && pendingIntent != null) {
                scanner.stopScan(pendingIntent);
                Log.d(TAG, "PendingIntent 扫描已停止");
            }
        } catch (Exception e) {
            Log.e(TAG, "停止 PendingIntent 扫描失败: " + e.getMessage(), e);
        } finally {
            // Teardown runs even when stopScan throws, so the next startScan always starts from a
            // fresh receiver and PendingIntent.
            unregisterReceiver();
            if (pendingIntent != null) {
                // Cancelling the PendingIntent invalidates it with the system, so it can deliver
                // no further broadcasts.
                pendingIntent.cancel();
                pendingIntent = null;
            }
        }
    }
    
    /**
     * 注册 BroadcastReceiver
     */
    private void registerReceiver() {
        if (isReceiverRegistered) {
            return;
        }
        
        try {
            receiver = new BleScanResultReceiver();
            // The receiver's callback is static, so this callback replaces any callback set
            // earlier. It reads scanCallback each time results arrive, so a later setScanCallback
            // takes effect without registering again.
            BleScanResultReceiver.setCallback(new BleScanResultReceiver.ScanResultCallback() {
                @Override
                public void onScanResults(List<ScanResult> results) {
                    if (scanCallback != null) {
                        scanCallback.onScanResults(results);
                    }
                }
            });
            
            IntentFilter filter = new IntentFilter(BleScanResultReceiver.ACTION_BLE_SCAN_RESULT);
            
            // 在 stopScan 时会注销
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            
            isReceiverRegistered = true;
            Log.d(TAG, "BroadcastReceiver 已注册");
        } catch (Exception e) {
            // On failure the flag stays false, and startScan still goes on to start the scan.
            Log.e(TAG, "注册 BroadcastReceiver 失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 注销 BroadcastReceiver
     */
    private void unregisterReceiver() {
        if (!isReceiverRegistered || receiver == null) {
            return;
        }
        
        try {
            context.unregisterReceiver(receiver);
            // The flag and the receiver are reset only after unregistering succeeds. If it throws,
            // the flag stays true.
            isReceiverRegistered = false;
            receiver = null;
            // Clearing the static callback means a late broadcast can no longer reach a helper
            // that has been torn down.
            BleScanResultReceiver.setCallback(null);
            Log.d(TAG, "BroadcastReceiver 已注销");
        } catch (Exception e) {
            Log.e(TAG, "注销 BroadcastReceiver 失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 清理资源
     */
    public void cleanup() {
        stopScan();
        // Runs after stopScan has released the scan resources, so this helper keeps no reference
        // to the caller's callback.
        scanCallback = null;
    }
}
