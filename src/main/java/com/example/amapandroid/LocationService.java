/*
 * Runs a foreground service that keeps the AMap location client alive for continuous positioning.
 * Each fix or error goes to a single listener. onCreate builds the client with a high-accuracy,
 * one-minute configuration, takes a partial wake lock and posts the foreground notification.
 * Positioning begins only when startTracking is called, for example through the instance returned
 * by LocalBinder. The inner AMapLocationListener splits results by error code into
 * onLocationUpdated or onLocationError. onDestroy releases the wake lock, stops tracking and
 * destroys the client.
 */
package com.example.amapandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * 定位服务
 * 在后台持续获取定位信息
 */
public class LocationService extends Service {
    private static final String TAG = "LocationService";
    private static final String CHANNEL_ID = "location_channel";
    /**
     * The id passed to startForeground, which must not be zero.
     */
    private static final int NOTIFICATION_ID = 1001;
    
    private AMapLocationClient locationClient;
    /**
     * Makes startTracking and stopTracking idempotent: a repeated start does not restart the
     * client, and a stop without a start does nothing.
     */
    private boolean isTracking = false;
    
    // 定位监听器接口
    public interface LocationListener {
        void onLocationUpdated(AMapLocation location);
        void onLocationError(int errorCode, String errorInfo);
    }
    
    /**
     * Holds a single listener, which a new call replaces. While it is null, fixes and errors are
     * discarded.
     */
    private LocationListener locationListener;
    private PowerManager.WakeLock wakeLock;
    private final IBinder binder = new LocalBinder();
    private JSONObject currentOptions; // 保存当前的定位选项
    
    // 将高德定位结果转发给定位监听器
    private final AMapLocationListener amapLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // Fixes that arrive while no listener is set are dropped, not queued.
            if (location != null && locationListener != null) {
                // The client reports failures through this same callback. Only error code 0 counts
                // as a valid fix, and any other code is forwarded together with its error text.
                if (location.getErrorCode() == 0) {
                    locationListener.onLocationUpdated(location);
                } else {
                    locationListener.onLocationError(location.getErrorCode(), location.getErrorInfo());
                }
            }
        }
    };
    
    /**
     * Binder类，用于Activity绑定Service
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running instance so a component in the same process can call startTracking
         * and setLocationListener directly.
         */
        LocationService getService() {
            return LocationService.this;
        }
    }
    
    /**
     * 设置定位监听器
     * @param listener 定位监听器
     */
    public void setLocationListener(LocationListener listener) {
        this.locationListener = listener;
    }
    
    /**
     * 设置当前定位选项
     * @param options 定位选项
     */
    public void setCurrentOptions(JSONObject options) {
        this.currentOptions = options;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The client is configured before startForeground, and startForeground is called inside
        // onCreate so the service enters the foreground as soon as it is created.
        initLocationClient();
        acquireWakeLock();
        startForeground(NOTIFICATION_ID, createNotification());
        Log.d(TAG, "定位服务已创建");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "定位服务已启动");
        // The intent is not inspected and tracking is not started here. The service only stays
        // alive until startTracking is called.
        return START_STICKY; // 服务被杀死后会自动重启
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "定位服务已绑定");
        return binder;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
        // stopTracking uses locationClient, so it has to run before the client is destroyed and
        // set to null below. If it ran later, it would simply skip.
        stopTracking();
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
        Log.d(TAG, "定位服务已销毁");
    }
    
    /**
     * 初始化定位客户端
     */
    private void initLocationClient() {
        // 更新隐私合规信息
        AMapLocationClient.updatePrivacyShow(getApplicationContext(), true, true);
        AMapLocationClient.updatePrivacyAgree(getApplicationContext(), true);
        
        try {
            locationClient = new AMapLocationClient(getApplicationContext());
            
            // 配置定位参数
            AMapLocationClientOption locationOption = new AMapLocationClientOption();
            // 高精度模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 60000 ms gives one fix per minute while continuous mode is on.
            locationOption.setInterval(60000); // 后台定位间隔1分钟
            locationOption.setNeedAddress(true); // 获取详细地址
            locationOption.setOnceLocation(false); // 持续定位
            locationOption.setWifiActiveScan(true);
            locationOption.setMockEnable(false);
            locationOption.setLocationCacheEnable(false); // 关闭缓存，获取最新定位
            
            // 启用传感器辅助定位
            locationOption.setSensorEnable(true);
            // 30000 ms limits each network request for a fix to 30 seconds.
            locationOption.setHttpTimeOut(30000); // 30秒超时
            
            locationClient.setLocationOption(locationOption);
            locationClient.setLocationListener(amapLocationListener);
            
            Log.d(TAG, "定位客户端已初始化");
        } catch (Exception e) {
            // If construction fails, locationClient stays null, so startTracking and stopTracking
            // do nothing. The error only reaches a listener that was set before onCreate.
            if (locationListener != null) {
                locationListener.onLocationError(-1, "初始化定位客户端失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * 开始定位追踪
     */
    public void startTracking() {
        if (locationClient != null && !isTracking) {
            locationClient.startLocation();
            isTracking = true;
            Log.d(TAG, "定位已启动");
        }
    }
    
    /**
     * 停止定位追踪
     */
    public void stopTracking() {
        if (locationClient != null && isTracking) {
            locationClient.stopLocation();
            isTracking = false;
            Log.d(TAG, "定位已停止");
        }
    }
    
    /**
     * 获取WakeLock以保持CPU唤醒
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off. It is acquired without a
        // timeout, so it is held until releaseWakeLock runs in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationService:WakeLock");
        wakeLock.acquire();
        Log.d(TAG, "WakeLock已获取");
    }
    
    /**
     * 释放WakeLock
     */
    private void releaseWakeLock() {
        // The isHeld check matters because releasing a lock that is not held throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            Log.d(TAG, "WakeLock已释放");
        }
    }
    
    /**
     * 创建前台服务通知
     */
    private Notification createNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Notification channels exist only from Android 8.0. Creating one again with the same id
        // does not make a duplicate, so recreating the service is harmless.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "位置服务", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("后台定位服务");
            notificationManager.createNotificationChannel(channel);
        }

        Notification.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android 8.0 the builder needs the channel id; older versions use the
            // constructor without one.
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        
        // Uses the app's own icon as the small icon. Priority applies only before Android 8.0; on
        // newer versions the channel's IMPORTANCE_LOW governs.
        return builder.setContentTitle("后台定位运行中")
                .setContentText("正在获取位置信息...")
                .setSmallIcon(getApplicationInfo().icon)
                .setPriority(Notification.PRIORITY_LOW)
                .build();
    }
}
