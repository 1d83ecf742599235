/*
 * Static checks that report whether device location is turned on. isLocationEnabled treats
 * location as on when either the GPS or the network provider is enabled. isLocationSettingsEnabled
 * instead reads the system-wide location switch: LocationManager.isLocationEnabled from Android 9,
 * and the secure LOCATION_MODE setting before that. These checks return false rather than throwing
 * when the location service is unavailable or a provider query fails.
 */
package com.example.amapandroid;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

/**
 * 定位工具类
 */
public class LocationUtils {
    
    /**
     * 检查系统定位服务是否开启
     * @param context 上下文
     * @return 是否开启定位服务
     */
    public static boolean isLocationEnabled(Context context) {
        // A null context is treated the same as location being off.
        if (context == null) {
            return false;
        }
        LocationManager locationManager = (LocationManager) 
                context.getSystemService(Context.LOCATION_SERVICE);
        
        if (locationManager == null) {
            return false;
        }
        
        // 检查GPS和网络定位是否开启
        boolean gpsEnabled = isGpsEnabled(locationManager);
        boolean networkEnabled = isNetworkEnabled(locationManager);
        
        // One provider is enough: with GPS off and network on, for example, the result is true.
        return gpsEnabled || networkEnabled;
    }
    
    /**
     * 检查GPS定位是否开启
     * @param locationManager LocationManager实例
     * @return GPS是否开启
     */
    private static boolean isGpsEnabled(LocationManager locationManager) {
        try {
            // Any exception from the provider query counts as the provider being disabled.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 检查网络定位是否开启
     * @param locationManager LocationManager实例
     * @return 网络定位是否开启
     */
    private static boolean isNetworkEnabled(LocationManager locationManager) {
        try {
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 检查系统定位设置是否开启
     * @param context 上下文
     * @return 定位设置是否开启
     */
    @SuppressWarnings("deprecation")
    public static boolean isLocationSettingsEnabled(Context context) {
        // Android 9.0+ 使用新的API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android 9 the single system switch is read directly, whichever providers are
            // enabled.
            LocationManager locationManager = (LocationManager) 
                    context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                return locationManager.isLocationEnabled();
            }
            return false;
        } else {
            // Android 8.1及以下使用旧的API
            try {
                int mode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
                // Before Android 9, LOCATION_MODE holds the chosen mode, and any value other than
                // OFF counts as enabled.
                return mode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                // If the setting is missing, location is treated as off.
                return false;
            }
        }
    }
    
    /**
     * 检查GPS定位是否开启
     * @param context 上下文
     * @return GPS是否开启
     */
    private static boolean isGpsEnabled(Context context) {
        try {
            LocationManager locationManager = (LocationManager) 
                    context.getSystemService(Context.LOCATION_SERVICE);
            // Looks up the LocationManager itself. The && short-circuits, so a missing manager
            // gives false without querying it.
            return locationManager != null && 
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 检查网络定位是否开启
     * @param context 上下文
     * @return 网络定位是否开启
     */
    private static boolean isNetworkEnabled(Context context) {
        try {
            LocationManager locationManager = (LocationManager) 
                    context.getSystemService(Context.LOCATION_SERVICE);
            // Works the same way as the GPS variant, but for the network provider.
            return locationManager != null && 
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }
}
