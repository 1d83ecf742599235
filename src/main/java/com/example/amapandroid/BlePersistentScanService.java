/*
 * Runs Bluetooth LE scanning as a foreground service in repeating cycles: scan for scanDuration,
 * stop, wait scanInterval, then scan again, all driven by posts on one main-thread Handler. Each
 * scan result is handed to one static ScanResultListener, which callers set before results arrive.
 * onStartCommand reads the timing extras, schedules the first scan two seconds later and arms a
 * keep-alive alarm that delivers another start command. A partial wake lock, a screen-off receiver
 * and a restart alarm on task removal help keep the cycle alive. onDestroy undoes each of these
 * and clears the listener.
 */
package com.example.amapandroid;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * BLE持久化扫描服务
 * 在后台按周期持续扫描
 */
public class BlePersistentScanService extends Service {
    private static final String TAG = "BlePersistentScanService";
    private static final String CHANNEL_ID = "ble_persistent_scan";
    private static final int NOTIFICATION_ID = 2001;
    private static final int ALARM_REQUEST_CODE = 5001;
    
    // 持久化扫描相关
    private BluetoothLeScanner scanner;
    /**
     * Main-looper handler shared by the scan timeout, the next-cycle start, retries and the
     * keep-alive re-arm; several methods clear all its pending posts at once, so anything queued
     * here can be dropped by those calls.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from a successful startScan until stopScan, a failure callback or a start exception;
     * startPeriodicScan and stopScan both check it so that repeated calls do nothing.
     */
    private boolean isScanning = false;
    /**
     * Both timings are in milliseconds and are overwritten by the start intent's extras; with
     * these defaults one cycle is 60 000 ms scanning plus 120 000 ms waiting, 180 000 ms in all.
     */
    private long scanInterval = 120000;  // 默认2分钟间隔
    private long scanDuration = 60000;   // 默认1分钟扫描
    
    // 唤醒锁，防止设备深度休眠
    private PowerManager.WakeLock wakeLock;
    /**
     * Created once and not reference counted, so a single release frees it however many times
     * acquire ran.
     */
    private PowerManager.WakeLock partialWakeLock;  // PARTIAL_WAKE_LOCK
    
    // 保活闹钟
    private AlarmManager alarmManager;
    /**
     * Kept so that cancelKeepAliveAlarm can cancel the alarm set last; null until
     * setupKeepAliveAlarm first runs.
     */
    private PendingIntent alarmIntent;
    
    // 屏幕状态监听
    private BroadcastReceiver screenReceiver;
    
    // 扫描结果回调接口
    public interface ScanResultListener {
        void onScanResult(ScanResult result);
    }
    
    /**
     * Static, so it outlives service instances and is shared by them; onDestroy sets it to null,
     * so a listener must be set again after the service is recreated.
     */
    private static ScanResultListener scanResultListener;

    public static void setScanResultListener(ScanResultListener listener) {
        scanResultListener = listener;
    }


    // 扫描回调
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Exceptions thrown by the listener are caught and logged so a failing listener cannot
            // break this callback.
            try {
                // Results without a device are skipped because both the log line and the listener
                // rely on the device address.
                if (result == null || result.getDevice() == null) {
                    Log.w(TAG, "⚠️ 扫描结果为空");
                    return;
                }
                Log.d(TAG, "📱 onScanResult: " + result.getDevice().getAddress() + 
                        ", RSSI=" + result.getRssi());
                // With no listener the result is only logged and dropped; nothing is buffered for
                // a listener set later.
                if (scanResultListener != null) {
                    scanResultListener.onScanResult(result);
                } else {
                    Log.w(TAG, "⚠️ scanResultListener 为空，无法回调");
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ 处理扫描结果失败: " + e.getMessage());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            try {
                // Batches arrive only with a non-zero report delay; the settings use 0, but if a
                // batch does arrive each entry is forwarded individually.
                if (results == null || results.isEmpty()) {
                    Log.w(TAG, "⚠️ 批量扫描结果为空");
                    return;
                }
                Log.d(TAG, "📱 onBatchScanResults: " + results.size() + " 个设备");
                if (scanResultListener != null) {
                    for (ScanResult result : results) {
                        // Null entries are skipped rather than ending the loop, so the rest of the
                        // batch still reaches the listener.
                        if (result != null && result.getDevice() != null) {
                            scanResultListener.onScanResult(result);
                        }
                    }
                } else {
                    Log.w(TAG, "⚠️ scanResultListener 为空，无法回调");
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ 处理批量扫描结果失败: " + e.getMessage());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            String errorMsg = "";
            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    errorMsg = "扫描已经在运行";
                    break;
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    errorMsg = "应用注册失败";
                    break;
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    errorMsg = "内部错误";
                    break;
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    errorMsg = "功能不支持";
                    break;
                default:
                    errorMsg = "未知错误";
                    break;
            }
            Log.e(TAG, "❌ 扫描失败: errorCode=" + errorCode + " (" + errorMsg + ")");
            // Clears the flag so the retry is not turned away by the guard in startPeriodicScan.
            isScanning = false;
            
            // Removes every pending post, including the scan timeout, so the 10-second retry below
            // is the only queued step; the delay is the same whatever the error code.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                Log.d(TAG, "扫描失败后重试");
                startPeriodicScan();
            }, 10000); // 10秒后重试
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a LocalBinder so in-process clients can reach this instance; binding by
        // itself does not start scanning.
        return binder;
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the service object from the
         * binder.
         */
        BlePersistentScanService getService() {
            return BlePersistentScanService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "服务创建");
        
        // 创建通知渠道
        createNotificationChannel();
        // On Android O and later the channel must already exist here, because the notification is
        // built against CHANNEL_ID.
        startForeground(NOTIFICATION_ID, createNotification("蓝牙扫描服务运行中"));
        
        // 获取 WakeLock
        acquireWakeLocks();
        
        // 注册屏幕状态监听
        registerScreenReceiver();
        
        // 初始化闹钟管理器
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "========== 服务启动 ==========");
        
        if (intent != null) {
            // A null intent arrives when the system recreates a sticky service; the current field
            // values are kept then, which are the defaults in a fresh instance. Missing extras
            // fall back to 120 000 and 60 000 ms.
            scanInterval = intent.getLongExtra("scan_interval", 2 * 60 * 1000);
            scanDuration = intent.getLongExtra("scan_duration", 60 * 1000);
        }
        
        Log.d(TAG, "扫描配置: 持续=" + scanDuration + "ms, 间隔=" + scanInterval + "ms");
        
        // 检查蓝牙状态
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // These checks only log: the scan is scheduled anyway, and startPeriodicScan repeats them
        // and retries every 10 seconds.
        if (adapter == null) {
            Log.e(TAG, "❌ 蓝牙适配器为空，无法启动扫描");
        } else if (!adapter.isEnabled()) {
            Log.e(TAG, "❌ 蓝牙未开启，无法启动扫描");
        } else {
            Log.d(TAG, "✅ 蓝牙状态正常");
        }
        
        // 延迟2秒后开始扫描
        handler.postDelayed(() -> {
            // Every start command posts another start; if a scan is already running, the guard in
            // startPeriodicScan returns at once.
            Log.d(TAG, "========== 准备启动扫描 ==========");
            startPeriodicScan();
        }, 2000);
        
        // 设置保活闹钟
        setupKeepAliveAlarm();
        
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand with a null intent.
        return Service.START_STICKY;
    }
    

    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Handler posts are cleared before stopScan so no queued start can begin a new scan after
        // teardown.
        Log.d(TAG, "========== 服务销毁 ==========");
        
        // 停止所有定时任务
        handler.removeCallbacksAndMessages(null);
        
        // 停止扫描
        stopScan();
        
        // 释放 WakeLock
        releaseWakeLocks();
        
        // 注销屏幕状态监听
        unregisterScreenReceiver();
        
        // 取消保活闹钟
        cancelKeepAliveAlarm();
        
        // 清空监听器
        scanResultListener = null;
        
        Log.d(TAG, "✅ 服务清理完成");
    }
    
    /**
     * 获取 WakeLock（防止设备休眠）
     */
    private void acquireWakeLocks() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            
            // 尝试获取 PARTIAL_WAKE_LOCK（不需要屏幕亮）
            if (partialWakeLock == null) {
                // Not reference counted, so repeated acquires from each scan start and each
                // screen-off event do not stack, and one release frees it.
                partialWakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "BlePersistentScanService::PartialWakeLock");
                partialWakeLock.setReferenceCounted(false);
            }
            
            // 仅在需要时获取
            if (!partialWakeLock.isHeld()) {
                // The timeout covers one full cycle plus slack: with defaults 60 000 + 120 000 +
                // 10 000 = 190 000 ms, after which the system drops the lock even without a
                // release. The lock is re-acquired only when not held, so a held lock keeps its
                // original timeout.
                long timeout = scanDuration + scanInterval + 10000;  // 加 10秒 缓冲
                partialWakeLock.acquire(timeout);
                Log.d(TAG, "PARTIAL_WAKE_LOCK 已获取，超时: " + timeout + "ms");
            }
        } catch (Exception e) {
            Log.e(TAG, "获取 WakeLock 失败: " + e.getMessage());
        }
    }
    
    /**
     * 释放 WakeLock
     */
    private void releaseWakeLocks() {
        try {
            // The isHeld checks guard release, which throws on a lock that is not held; the outer
            // catch handles anything else.
            if (partialWakeLock != null && partialWakeLock.isHeld()) {
                partialWakeLock.release();
                Log.d(TAG, "PARTIAL_WAKE_LOCK 已释放");
            }
            
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "SCREEN_DIM_WAKE_LOCK 已释放");
            }
        } catch (Exception e) {
            Log.e(TAG, "释放 WakeLock 失败: " + e.getMessage());
        }
    }
    
    /**
     * 定期开始扫描
     */
    private void startPeriodicScan() {
        // Starts one scan window and schedules its end; each path where the scan fails to start
        // posts a retry of this method 10 seconds later, so the loop continues until the handler
        // is cleared.
        Log.d(TAG, "========== startPeriodicScan 被调用 ==========");
        Log.d(TAG, "当前状态: isScanning=" + isScanning);
        
        // Returns before clearing, so a start during a scan keeps its pending timeout.
        if (isScanning) {
            Log.d(TAG, "⚠️ 扫描已在进行中，跳过");
            return;
        }
        
        // 清除之前的所有定时任务
        handler.removeCallbacksAndMessages(null);
        
        // 扫描前获取 WakeLock
        acquireWakeLocks();
        
        // The adapter, its state and the scanner are fetched again each cycle because Bluetooth
        // can be switched off or on between cycles.
        try {
            Log.d(TAG, "步骤1: 获取蓝牙适配器...");
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                Log.e(TAG, "❌ 蓝牙适配器为空，10秒后重试");
                handler.postDelayed(this::startPeriodicScan, 10000);
                return;
            }
            Log.d(TAG, "✅ 蓝牙适配器获取成功");
            
            Log.d(TAG, "步骤2: 检查蓝牙状态...");
            if (!adapter.isEnabled()) {
                Log.e(TAG, "❌ 蓝牙未开启，10秒后重试");
                handler.postDelayed(this::startPeriodicScan, 10000);
                return;
            }
            Log.d(TAG, "✅ 蓝牙已开启");
            
            Log.d(TAG, "步骤3: 获取蓝牙扫描器...");
            // stopScan later uses this same scanner reference together with the same callback
            // object.
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                Log.e(TAG, "❌ 无法获取蓝牙扫描器，10秒后重试");
                handler.postDelayed(this::startPeriodicScan, 10000);
                return;
            }
            Log.d(TAG, "✅ 蓝牙扫描器获取成功");
            
            Log.d(TAG, "步骤4: 构建扫描设置...");
            // Low-power mode with report delay 0 delivers each advertisement through onScanResult
            // instead of in batches.
            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .setReportDelay(0);
            
            // Match mode and callback type exist only from API 23, so Throwable is caught to cover
            // a missing method on older systems; the scan then proceeds with default matching.
            try {
                settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
                settingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                Log.d(TAG, "✅ 已设置 MATCH_MODE_STICKY 和 CALLBACK_TYPE_ALL_MATCHES");
            } catch (Throwable t) {
                Log.w(TAG, "⚠️ 设置匹配模式失败: " + t.getMessage());
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // Legacy-only scanning reports classic advertisements and leaves out Bluetooth
                    // 5 extended advertising.
                    settingsBuilder.setLegacy(true);
                    Log.d(TAG, "✅ 已设置 Legacy 模式");
                } catch (Throwable t) {
                    Log.w(TAG, "⚠️ 设置 Legacy 模式失败: " + t.getMessage());
                }
            }
            
            ScanSettings settings = settingsBuilder.build();
            Log.d(TAG, "✅ 扫描设置构建完成");
            Log.d(TAG, "步骤5: 启动扫描（无过滤器）...");
            // A null filter list reports all nearby advertisers, each through scanCallback.
            scanner.startScan(null, settings, scanCallback);
            
            // Set only after startScan returns; a failure reported later through onScanFailed
            // resets it.
            isScanning = true;
            Log.d(TAG, "========== ✅ 扫描已成功启动 ==========");
            Log.d(TAG, "扫描持续时间: " + scanDuration + "ms");
            Log.d(TAG, "扫描间隔: " + scanInterval + "ms");
            updateNotification("正在扫描蓝牙设备...");
            // This timeout ends the window; handleScanTimeout then posts the next start, which
            // forms the scanDuration-then-scanInterval loop.
            handler.postDelayed(this::handleScanTimeout, scanDuration);
            
        } catch (SecurityException e) {
            // A missing Bluetooth scan permission surfaces as this SecurityException; it is
            // handled like other failures, with a 10-second retry.
            Log.e(TAG, "❌ 启动扫描失败（权限异常）: " + e.getMessage());
            Log.e(TAG, "请检查是否授予了 BLUETOOTH_SCAN 权限");
            e.printStackTrace();
            isScanning = false;
            handler.postDelayed(this::startPeriodicScan, 10000);
        } catch (Exception e) {
            Log.e(TAG, "❌ 启动扫描失败: " + e.getMessage());
            e.printStackTrace();
            isScanning = false;
            handler.postDelayed(this::startPeriodicScan, 10000);
        }
    }
    
    /**
     * 处理扫描超时
     */
    private void handleScanTimeout() {
        Log.d(TAG, "========== 扫描超时，停止扫描 ==========");
        // stopScan clears isScanning, so the start posted below is not turned away by the guard.
        stopScan();
        Log.d(TAG, "将在 " + scanInterval + "ms 后重新启动扫描");
        // With defaults the next scan starts 120 000 ms after this one stopped, which is 180 000
        // ms after it began.
        handler.postDelayed(this::startPeriodicScan, scanInterval);
    }
    
    /**
     * 停止扫描
     */
    private void stopScan() {
        // With no active scan it returns early and leaves the notification text unchanged.
        if (!isScanning) {
            return;
        }
        
        try {
            if (scanner != null) {
                scanner.stopScan(scanCallback);
                Log.d(TAG, "扫描已停止");
            }
        } catch (Exception e) {
            Log.e(TAG, "停止扫描失败: " + e.getMessage());
        } finally {
            // finally resets the flag even when stopping throws, so the next cycle can still
            // start.
            isScanning = false;
            updateNotification("等待下次扫描...");
        }
    }
    
    /**
     * 设置保活闹钟（定期唤醒服务确保扫描持续）
     */
    private void setupKeepAliveAlarm() {
        try {
            // The previous alarm is cancelled first, so each call leaves one pending keep-alive
            // alarm.
            cancelKeepAliveAlarm();
            
            // 创建 Intent 重启服务
            Intent restartIntent = new Intent(this, BlePersistentScanService.class);
            // The current timings travel with the intent so the start command the alarm delivers
            // keeps this configuration instead of falling back to defaults.
            restartIntent.putExtra("scan_duration", scanDuration);
            restartIntent.putExtra("scan_interval", scanInterval);
            
            // The same request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
            // its extras; Android S and later require a mutability flag, hence FLAG_IMMUTABLE
            // there.
            alarmIntent = PendingIntent.getService(
                    this,
                    ALARM_REQUEST_CODE,
                    restartIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);
            
            // 唤醒间隔（毫秒）
            long alarmInterval = 400000;
            // 400 000 ms is about 6.7 minutes; when the alarm fires, onStartCommand re-reads the
            // extras, posts another start and calls this method again.
            long triggerTime = System.currentTimeMillis() + alarmInterval;
            
            // An exact RTC_WAKEUP alarm allowed while idle can fire during Doze and wake the
            // device, when handler posts would be held back.
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
            
            Log.d(TAG, "⏰ 保活闹钟已设置，5分钟后触发");
            
            // 按同样的间隔重新设置
            handler.postDelayed(() -> {
                // While the process stays awake, this re-arm keeps moving the alarm forward by the
                // same interval.
                Log.d(TAG, "⏰ 重新设置保活闹钟");
                setupKeepAliveAlarm();
            }, alarmInterval);
            
        } catch (Exception e) {
            Log.e(TAG, "❌ 设置保活闹钟失败: " + e.getMessage());
        }
    }
    
    /**
     * 取消保活闹钟
     */
    private void cancelKeepAliveAlarm() {
        try {
            // alarmIntent stays null until the first alarm is set, so calling this earlier does
            // nothing.
            if (alarmManager != null && alarmIntent != null) {
                alarmManager.cancel(alarmIntent);
                Log.d(TAG, "保活闹钟已取消");
            }
        } catch (Exception e) {
            Log.e(TAG, "取消保活闹钟失败: " + e.getMessage());
        }
    }
    
    /**
     * 注册屏幕状态监听
     */
    private void registerScreenReceiver() {
        try {
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only screen-off has an effect: it refreshes the wake lock, which
                    // acquireWakeLocks does only if the earlier one timed out or was released.
                    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                        Log.d(TAG, "屏幕关闭");
                        // 屏幕关闭时重新获取 WakeLock
                        acquireWakeLocks();
                    } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                        Log.d(TAG, "屏幕开启");
                    }
                }
            };
            
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // Screen on and off broadcasts reach only receivers registered at runtime, so this
            // receiver is registered in code.
            registerReceiver(screenReceiver, filter);
            Log.d(TAG, "屏幕状态监听已注册");
        } catch (Exception e) {
            Log.e(TAG, "注册屏幕状态监听失败: " + e.getMessage());
        }
    }
    
    /**
     * 注销屏幕状态监听
     */
    private void unregisterScreenReceiver() {
        try {
            // The field is null only if registration never ran; any exception from unregistering
            // is caught and logged.
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
                Log.d(TAG, "屏幕状态监听已注销");
            }
        } catch (Exception e) {
            Log.e(TAG, "注销屏幕状态监听失败: " + e.getMessage());
        }
    }
    
    /**
     * 创建通知渠道
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound; channels exist only from
            // Android O, so older versions skip this block.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "持久化蓝牙扫描",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("后台持续扫描蓝牙设备");
            channel.setShowBadge(false);
            
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    
    /**
     * 创建通知
     */
    private Notification createNotification(String message) {
        // Ongoing, so the user cannot swipe the notification away while the service runs in the
        // foreground.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("蓝牙后台扫描")
                .setContentText(message)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }
    
    /**
     * 更新通知
     */
    private void updateNotification(String message) {
        try {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // Reusing NOTIFICATION_ID replaces the text of the foreground notification instead
                // of posting a second one.
                notificationManager.notify(NOTIFICATION_ID, createNotification(message));
            }
        } catch (Exception e) {
            Log.e(TAG, "更新通知失败: " + e.getMessage());
        }
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task schedules a one-time start of this service one second later,
        // carrying the current timings.
        Log.d(TAG, "任务被移除，重启服务");
        
        // 重启服务以确保持续运行
        Intent restartServiceIntent = new Intent(getApplicationContext(),
                BlePersistentScanService.class);
        restartServiceIntent.putExtra("scan_interval", scanInterval);
        restartServiceIntent.putExtra("scan_duration", scanDuration);
        
        // Request code 1 differs from ALARM_REQUEST_CODE, so this PendingIntent does not replace
        // the keep-alive one.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(
                this,
                1,
                restartServiceIntent,
                PendingIntent.FLAG_ONE_SHOT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_IMMUTABLE
                        : 0));
        
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Plain RTC does not wake the device; if it is asleep, the start waits until the device
        // next wakes.
        alarmService.set(AlarmManager.RTC,
                System.currentTimeMillis() + 1000, restartServicePendingIntent);
    }
}
