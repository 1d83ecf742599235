/*
 * Receives broadcasts whose action is ACTION_START_SCAN and forwards each one to a single static
 * AlarmCallback set through setCallback; a null intent or any other action is ignored.
 */
package com.example.amapandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BLE扫描定时广播接收器
 * 负责接收定时触发的扫描广播，并通过回调触发扫描
 */

public class BleScanAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "BleScanAlarmReceiver";
    public static final String ACTION_START_SCAN = "com.example.amapandroid.ACTION_START_SCAN";
    
    // 扫描触发回调接口
    public interface AlarmCallback {
        void onAlarmTriggered();
    }
    
    // 回调实例
    private static AlarmCallback callback;
    
    /**
     * 设置回调
     */
    public static void setCallback(AlarmCallback cb) {
        // Static and overwritten on each call, so only the last callback set is invoked; passing
        // null turns forwarding off.
        callback = cb;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_START_SCAN.equals(intent.getAction())) {
            Log.d(TAG, "定时扫描闹钟触发");
            
            try {
                // 调用回调以开始扫描
                if (callback != null) {
                    // Runs inside onReceive, which is on the main thread for a normally registered
                    // receiver; exceptions it throws are logged and not rethrown.
                    callback.onAlarmTriggered();
                } else {
                    Log.w(TAG, "回调为空，无法触发扫描");
                }
            } catch (Exception e) {
                Log.e(TAG, "处理闹钟触发异常: " + e.getMessage(), e);
            }
        }
    }
}
