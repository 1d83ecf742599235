/*
 * Receives the broadcasts that the BLE scanner sends through a PendingIntent and reads the
 * callback type, error code and result list from the intent extras. Non-empty result lists go to
 * one static callback, and every instance of this receiver delivers to that same callback. Whoever
 * registers the receiver sets the callback before scanning and clears it afterwards.
 */
package com.example.amapandroid;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * 蓝牙扫描结果广播接收器
 * 用于接收通过PendingIntent的扫描结果
 */
public class BleScanResultReceiver extends BroadcastReceiver {
    private static final String TAG = "BleScanResultReceiver";
    public static final String ACTION_BLE_SCAN_RESULT = "com.example.amapandroid.BLE_SCAN_RESULT";
    
    /**
     * Shared by all receiver instances. Until setCallback supplies a value, results are only
     * logged and then dropped.
     */
    private static ScanResultCallback callback;
    
    /**
     * 扫描结果回调接口
     */
    public interface ScanResultCallback {
        void onScanResults(List<ScanResult> results);
    }
    
    /**
     * 设置扫描结果回调
     * @param callback 回调接口
     */
    public static void setCallback(ScanResultCallback callback) {
        BleScanResultReceiver.callback = callback;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action returns at once, so only the scan-result action is
        // handled.
        if (intent == null || !ACTION_BLE_SCAN_RESULT.equals(intent.getAction())) {
            return;
        }
        
        Log.d(TAG, "收到蓝牙扫描结果广播");
        
        try {
            // 获取回调类型
            int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
            
            // 获取错误码
            int errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1);
            
            // 获取扫描结果列表
            List<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            
            Log.d(TAG, "callbackType=" + callbackType + ", errorCode=" + errorCode + 
                  ", results=" + (results != null ? results.size() : 0));
            
            // The code passes -1 as the default to getIntExtra, so any other value means the
            // scanner put an error code in the intent. A broadcast that carries an error never
            // reaches the callback, even if it also carries results.
            if (errorCode != -1) {
                // 发生错误
                Log.e(TAG, "扫描错误: " + errorCode);
            } else if (results != null && !results.isEmpty() && callback != null) {
                // 有扫描结果
                Log.d(TAG, "处理 " + results.size() + " 个扫描结果");
                callback.onScanResults(results);
            } else {
                Log.d(TAG, "没有扫描结果或回调为空");
            }
        } catch (Exception e) {
            // A malformed extra is logged here, so it does not escape onReceive.
            Log.e(TAG, "处理扫描结果异常: " + e.getMessage(), e);
        }
    }
}
