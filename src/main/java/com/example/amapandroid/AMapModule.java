/*
 * Bridges a uni-app JavaScript layer to the AMap location SDK through two flows. singleLocation
 * checks permission and the system location switch, then builds a one-shot AMapLocationClient
 * whose first result goes back to the JS callback as JSON text before the client is destroyed.
 * startLocation runs the same checks, then starts and binds LocationService. Once connected, it
 * registers a listener whose updates and errors are posted on the UI thread as global events, and
 * updates also go to the callback from setLocationCallback. Permission dialogs resume in
 * onRequestPermissionsResult, which uses the request code and the waiting flags to pick a flow, so
 * each pending request is parked in fields meanwhile.
 */
package com.example.amapandroid;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AMapModule extends UniModule {
    private static final String TAG = "UniLocationModule";
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private static final int ERROR_CODE_LOCATION_DISABLED = 10001;
    /**
     * Holds the result of bindService; stopLocation calls unbindService only while this is true.
     */
    private boolean isBound = false;
    /**
     * Static, so every instance of this module shares one service reference; set in
     * onServiceConnected and cleared in onServiceDisconnected.
     */
    private static LocationService locationService;
    /**
     * Together with startCallback, parks a pending startLocation request while the permission
     * dialog is open; both are cleared once the outcome is reported.
     */
    private JSONObject currentOptions;
    private UniJSCallback startCallback;
    private UniJSCallback locationCallback;
    private static final int REQUEST_FOREGROUND_LOCATION = 1011;
    private static final int REQUEST_BACKGROUND_LOCATION = 1012;
    /**
     * Lets onRequestPermissionsResult ignore foreground or background results unless startLocation
     * is waiting on them.
     */
    private boolean waitingForPermission = false;
    /**
     * Static and set only after both privacy calls succeed, so a failed attempt is retried on the
     * next single location.
     */
    private static boolean isPrivacySet  = false;
    /**
     * The client and its callback are static, so only one single-shot request is tracked across
     * all module instances.
     */
    private static AMapLocationClient singleLocationClient;
    private static UniJSCallback singleLocationCallback;
    private static final int REQUEST_SINGLE_LOCATION = 1013;
    private JSONObject singleOptions;
    private boolean waitingForSinglePermission = false;










    /**
     * Marks privacy as shown and agreed on the application context, at most once per process,
     * before doSingleLocation builds a client; failures are only logged.
     */
    private void ensurePrivacyCompliance() {
        if (!isPrivacySet) {
            try {
                Context context = mUniSDKInstance.getContext().getApplicationContext();
                // 设置隐私展示状态和用户同意状态
                AMapLocationClient.updatePrivacyShow(context, true, true);
                AMapLocationClient.updatePrivacyAgree(context, true);

                isPrivacySet = true;
                Log.i(TAG, "隐私合规设置完成");
            } catch (Exception e) {
                Log.e(TAG, "隐私合规设置失败: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Stores the callback and options before any check, because the permission path resumes later
     * from handleSingleLocationPermissionResult, which reads them from these fields.
     */
    @UniJSMethod
    public void singleLocation(JSONObject options, UniJSCallback callback) {
        singleLocationCallback = callback;
        this.singleOptions = options;

        // 检查位置权限
        if (!PermissionUtils.checkLocationPermission(mUniSDKInstance.getContext())) {
            waitingForSinglePermission = true;
            // Fires a "permission" global event with a map such as {ACCESS_FINE_LOCATION name: 1}
            // so JS can react before the system dialog, then requests with code 1013.
            permissionRequest(Manifest.permission.ACCESS_FINE_LOCATION);
            requestSingleLocationPermission();
            return;
        }

        // 检查系统定位是否开启
        checkSystemSingleLocation();

    }

    private void permissionRequest(String permission){
        Map<String, Object> data = new HashMap<>();
        data.put(permission, 1);

        if(this.mUniSDKInstance != null){
            this.mUniSDKInstance.fireGlobalEventCallback("permission", data);
        }
    }


    /**
     * Reads the timeout from the singleOptions field and reports through the
     * singleLocationCallback field; every shown caller passes those same fields as arguments.
     */
    private void doSingleLocation(final JSONObject options, final UniJSCallback callback) {
        // 确保隐私合规
        ensurePrivacyCompliance();

        // 销毁已有的客户端
        if (singleLocationClient != null) {
            // A repeated request replaces the earlier client, so only one single-shot client is
            // listening at a time.
            singleLocationClient.stopLocation();
            singleLocationClient.onDestroy();
            singleLocationClient = null;
        }

        try {
            // 使用传入的timeout参数，默认20秒
            long timeout = singleOptions.getLongValue("timeout");
            // getLongValue yields 0 when the key is missing, so a missing or zero timeout becomes
            // 20000 ms; {"timeout":5000} gives a 5000 ms HTTP timeout.
            if (timeout == 0) {
                timeout = 20000L;
            }

            Context context = mUniSDKInstance.getContext();
            singleLocationClient = new AMapLocationClient(context);

            // 配置定位选项
            AMapLocationClientOption option = new AMapLocationClientOption();
            // High accuracy with the latest fix, address lookup and wifi scanning; mock locations
            // are rejected and the cache is off so the fix is fresh.
            option.setLocationMode(AMapLocationMode.Hight_Accuracy);
            option.setOnceLocationLatest(true);
            option.setNeedAddress(true);
            option.setWifiScan(true);
            option.setMockEnable(false);
            option.setLocationCacheEnable(false);
            option.setHttpTimeOut(timeout);
            option.setSensorEnable(true);

            singleLocationClient.setLocationOption(option);

            // 设置监听
            singleLocationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    handleSingleLocationResult(aMapLocation);
                }
            });

            singleLocationClient.startLocation();
            Log.d(TAG, "单次定位已启动");

        } catch (Exception e) {
            // Construction or start failures reach JS as error code -1 with the exception message.
            Log.e(TAG, "单次定位初始化失败: " + e.getMessage());
            if (singleLocationCallback != null) {
                singleLocationCallback.invoke(createErrorResult(-1, "定位初始化失败: " + e.getMessage()));
            }
        }
    }

    // 权限请求方法
    private void requestSingleLocationPermission() {
        Context context = mUniSDKInstance.getContext();
        PermissionUtils.requestLocationPermission((Activity) context, REQUEST_SINGLE_LOCATION);
    }

    // 处理定位结果
    private void handleSingleLocationResult(AMapLocation aMapLocation) {
        // Does nothing when no callback is stored. A non-null location with error code 0 yields
        // JSON text with latitude, longitude, accuracy, address, time and locationType. Otherwise
        // the SDK's code and info are returned, or -1 with a fixed message when the location is
        // null.
        if (singleLocationCallback != null) {
            if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                // 定位成功
                JSONObject result = new JSONObject();
                result.put("latitude", aMapLocation.getLatitude());
                result.put("longitude", aMapLocation.getLongitude());
                result.put("accuracy", aMapLocation.getAccuracy());
                result.put("address", aMapLocation.getAddress());
                result.put("time", aMapLocation.getTime());
                result.put("locationType", aMapLocation.getLocationType());

                if (singleLocationCallback != null) {
                    singleLocationCallback.invoke(result.toString());
                }
            } else {
                // 定位失败
                String errorInfo = aMapLocation == null ? "未知错误" : aMapLocation.getErrorInfo();
                int errorCode = aMapLocation == null ? -1 : aMapLocation.getErrorCode();

                if (singleLocationCallback != null) {
                    singleLocationCallback.invoke(createErrorResult(errorCode, errorInfo));
                }
            }

            // 释放定位客户端资源
            if (singleLocationClient != null) {
                // Releasing after the first result is what makes this flow one-shot.
                singleLocationClient.stopLocation();
                singleLocationClient.onDestroy();
                singleLocationClient = null;
            }
        }
    }

    // 创建错误结果
    private String createErrorResult(int errorCode, String errorMessage) {
        // Single-shot callers receive JSON text such as {"errorCode":12,"errorMessage":...}, while
        // startLocation callers receive a JSONObject.
        JSONObject errorObj = new JSONObject();
        try {
            errorObj.put("errorCode", errorCode);
            errorObj.put("errorMessage", errorMessage);
        } catch (JSONException e) {
            Log.e(TAG, "创建错误结果失败", e);
        }
        return errorObj.toString();
    }

    @UniJSMethod
    public void startLocation(JSONObject options, UniJSCallback callback) {
        // Parks the request in fields so that onRequestPermissionsResult can re-enter this method
        // after the dialog.
        this.currentOptions = options;
        this.startCallback = callback;
        
        // 检查位置权限
        if (!PermissionUtils.checkLocationPermission(mUniSDKInstance.getContext())) {
            // Uses request code 1011, which onRequestPermissionsResult routes back here.
            waitingForPermission = true;
            permissionRequest(Manifest.permission.ACCESS_FINE_LOCATION);
            requestForegroundLocationPermission();
            return;
        }
        
        // 检查系统定位是否开启
        checkSystemLocation();
    }


    @UniJSMethod
    public void stopLocation(UniJSCallback callback) {
        // Tracking can be stopped only after onServiceConnected has set locationService.
        if (isBound && locationService != null) {
            locationService.stopTracking();
        }

        if (isBound) {
            mUniSDKInstance.getContext().unbindService(serviceConnection);
            isBound = false;
        }

        // stopService runs even when nothing is bound, because startLocationService also started
        // the service, and unbinding alone would leave a started service running.
        Intent serviceIntent = new Intent(mUniSDKInstance.getContext(), LocationService.class);
        mUniSDKInstance.getContext().stopService(serviceIntent);

        if (callback != null) {
            callback.invoke(new JSONObject() {{
                put("status", "service_stopped");
                put("message", "定位服务已停止");
            }});
        }
    }


    // 设置位置回调方法
    @UniJSMethod
    public void setLocationCallback(UniJSCallback callback) {
        // Independent of startLocation and can be set at any time; updates arriving before it is
        // set go out only as global events.
        this.locationCallback = callback;
        Log.d(TAG, "位置回调已设置");
    }


    // 发送位置事件到JS
    private void fireLocationEvent(final AMapLocation location) {
        // Copies the fields into a map on the calling thread, then posts the delivery to the UI
        // thread.
        if (mUniSDKInstance != null) {
            final Map<String, Object> result = new HashMap<>();
            result.put("latitude", location.getLatitude());
            result.put("longitude", location.getLongitude());
            result.put("accuracy", location.getAccuracy());
            result.put("address", location.getAddress());
            result.put("speed", location.getSpeed());
            result.put("time", location.getTime());
            result.put("locationType", location.getLocationType());



            mUniSDKInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rechecked inside the Runnable because the instance may change between
                    // posting and running.
                    if (mUniSDKInstance != null) {
                        mUniSDKInstance.fireGlobalEventCallback("onLocationUpdate", result);
                    }
                    if (locationCallback != null) {
                        // invokeAndKeepAlive leaves the callback usable, so the same JS function
                        // receives every later update.
                        locationCallback.invokeAndKeepAlive(result);
                    }
                }
            });
        }
    }

    // 发送错误事件到JS
    private void fireErrorEvent(int errorCode, String errorMessage) {
        // Errors go out only as the "onLocationError" global event, never to locationCallback.
        if (mUniSDKInstance != null) {
            Map<String, Object> result = new HashMap<>();
            result.put("errorCode", errorCode);
            result.put("errorMessage", errorMessage);


            mUniSDKInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mUniSDKInstance.fireGlobalEventCallback("onLocationError", result);
                }
            });
        }
    }




    @Override
    public void onActivityDestroy() {
        // Releases the single-shot client, then stops and unbinds the service with no callback, so
        // neither flow outlives the activity.
        super.onActivityDestroy();

        // 销毁单次定位客户端
        if (singleLocationClient != null) {
            singleLocationClient.stopLocation();
            singleLocationClient.onDestroy();
            singleLocationClient = null;
        }

        stopLocation(null);
    }

    /**
     * Returns true only when both fine and coarse location are granted.
     */
    private boolean checkPermissions() {
        Context context = mUniSDKInstance.getContext();
        List<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        return permissions.isEmpty();
    }

    /**
     * Requests only the permissions still missing, under code 1001, and skips the dialog when none
     * are missing.
     */
    private void requestPermissions() {
        Context context = mUniSDKInstance.getContext();
        List<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    (Activity) context,
                    permissions.toArray(new String[0]),
                    PERMISSION_REQUEST_CODE
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Single-shot results are routed first by code 1013 and skip the waitingForPermission
        // check.
        if (requestCode == REQUEST_SINGLE_LOCATION) {
            handleSingleLocationPermissionResult(grantResults);
            return;
        }


        if(!waitingForPermission){
            return;
        }

        if (requestCode == REQUEST_FOREGROUND_LOCATION || requestCode == REQUEST_BACKGROUND_LOCATION) {
            // An empty grantResults array counts as granted; startLocation then checks permission
            // again, so an empty result leads to a fresh request.
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (!allGranted) {
                // Denial reuses code 10001, the same code as a disabled system switch, and clears
                // the parked request.
                JSONObject error = new JSONObject();
                error.put("errorCode", ERROR_CODE_LOCATION_DISABLED);
                error.put("errorMessage", "定位权限被拒绝");
                if (startCallback != null) {
                    startCallback.invoke(error);
                }
                currentOptions = null;
                startCallback = null;
                waitingForPermission = false;
                return;
            }

            waitingForPermission = false;

            // 权限授予后继续执行
            JSONObject options = currentOptions;
            // startLocation puts the options straight back into currentOptions from this local
            // copy, and startCallback is passed as it stands.
            currentOptions = null;
            startLocation(options, startCallback);

        }
    }

    // 处理单次定位权限结果
    private void handleSingleLocationPermissionResult(int[] grantResults) {
        // Ignores results that no singleLocation call is waiting on.
        if(!waitingForSinglePermission){
            return;
        }

        boolean allGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        // Cleared before acting, so a second result for the same request is ignored.
        waitingForSinglePermission = false;

        if (allGranted) {
            // 权限授予，开始定位
            doSingleLocation(singleOptions, singleLocationCallback);
        } else {
            // 权限拒绝
            if (singleLocationCallback != null) {
                // Denial reports code 403 as JSON text and drops the parked request.
                singleLocationCallback.invoke(createErrorResult(403, "定位权限被拒绝"));
            }
            singleOptions = null;
            singleLocationCallback = null;
        }
    }

    private void checkSystemSingleLocation() {
        // 检查系统定位服务
        if (LocationUtils.isLocationSettingsEnabled(mUniSDKInstance.getContext())) {
            // 系统定位已开启，开始定位
            doSingleLocation(singleOptions, singleLocationCallback);
        } else {
            // A disabled switch reports code 12 but leaves singleOptions and the callback in
            // place.
            if (singleLocationCallback != null) {
                singleLocationCallback.invoke(createErrorResult(12, "系统定位服务未开启"));
            }
        }
    }

    private void requestForegroundLocationPermission() {
        Context context = mUniSDKInstance.getContext();
        // Casts the module context to Activity, which the permission request requires.
        PermissionUtils.requestLocationPermission((Activity) context, REQUEST_FOREGROUND_LOCATION);
    }

    private void requestBackgroundLocationPermission() {
        Context context = mUniSDKInstance.getContext();
        // Uses code 1012, which onRequestPermissionsResult handles exactly like the foreground
        // code.
        PermissionUtils.requestBackgroundLocationPermission((Activity) context, REQUEST_BACKGROUND_LOCATION);
    }

    private void checkSystemLocation() {
        if (LocationUtils.isLocationSettingsEnabled(mUniSDKInstance.getContext())) {
            // 系统定位已开启，启动定位服务
            startLocationService();
        } else {
            // Unlike the permission path, this error leaves currentOptions and startCallback set.
            JSONObject error = new JSONObject();
            error.put("errorCode", ERROR_CODE_LOCATION_DISABLED);
            error.put("errorMessage", "系统定位服务未开启");
            if (startCallback != null) {
                startCallback.invoke(error);
            }
        }
    }

    private void startLocationService() {
        // Passes the options to the service as a JSON string extra named "options". startService
        // before bindService keeps the service alive after unbinding until stopService is called.
        Context context = mUniSDKInstance.getContext();

        // 启动定位服务
        Intent serviceIntent = new Intent(context, LocationService.class);
        if (currentOptions != null) {
            serviceIntent.putExtra("options", currentOptions.toJSONString());
        }
        context.startService(serviceIntent);

        // 绑定服务和设置监听
        isBound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Success is reported once the bind is requested, before the connection arrives; tracking
        // actually begins in onServiceConnected.
        if (startCallback != null) {
            startCallback.invoke(new JSONObject() {{
                put("status", "service_started");
                put("message", "定位服务已启动");
            }});
        }

        currentOptions = null;
        startCallback = null;
    }

    @UniJSMethod
    public void openLocationSettings() {
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context; if no screen handles
        // location settings, general settings open instead, and a failure there propagates.
        Context context = mUniSDKInstance.getContext();
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent fallbackIntent = new Intent(Settings.ACTION_SETTINGS);
            fallbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(fallbackIntent);
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the service's local binder within the same process.
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            locationService = binder.getService();
            // isBound is already true from bindService, so a stopLocation before the connection
            // arrives still unbinds, and this connection is then never delivered.
            isBound = true;
            Log.d(TAG, "服务已连接");

            // 设置位置监听器
            locationService.setLocationListener(new LocationService.LocationListener() {
                @Override
                public void onLocationUpdated(AMapLocation location) {
                    // 将位置更新传递给JS
                    fireLocationEvent(location);
                }

                @Override
                public void onLocationError(int errorCode, String errorMessage) {
                    fireErrorEvent(errorCode, errorMessage);
                }
            });

            // 启动定位
            if (locationService != null) {
                locationService.startTracking();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 清理服务监听器
            if (locationService != null) {
                // Detaches the listener so a stale service no longer posts events; isBound is
                // reset so stopLocation skips unbindService.
                locationService.setLocationListener(null);
            }
            locationService = null;
            isBound = false;
            Log.d(TAG, "服务已断开");
        }
    };
}
