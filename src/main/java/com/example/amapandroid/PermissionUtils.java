/*
 * Checks and requests Android location permissions. A private helper collects whichever of fine
 * and coarse location the context lacks. The check succeeds when that list is empty, and the
 * request asks only for the missing entries. Background location is requested on its own, with no
 * prior check, under the caller's request code.
 */
package com.example.amapandroid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位权限工具类
 */
public class PermissionUtils {

    /**
     * Returns true only when both fine and coarse location are granted.
     */
    public static boolean checkLocationPermission(Context context) {
        return missingLocationPermissions(context).isEmpty();
    }

    /**
     * Requests only the missing ones of fine and coarse location, with the given request code.
     */
    public static void requestLocationPermission(Activity activity, int requestCode) {
        List<String> permissions = missingLocationPermissions(activity);
        // When nothing is missing, no request is made, so a caller that already holds both
        // permissions gets no prompt and no result callback from this call.
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
        }
    }

    /**
     * Asks for background location alone and does not check first whether it or the foreground
     * permissions are already held.
     */
    public static void requestBackgroundLocationPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, requestCode);
    }

    private static List<String> missingLocationPermissions(Context context) {
        List<String> permissions = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}) {
            // Any state other than granted counts as missing. The list keeps the array's order,
            // fine location first.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
            }
        }
        return permissions;
    }
}
