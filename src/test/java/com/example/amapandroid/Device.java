package com.example.amapandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The device's part in tests and the example: permissions, system location and GPS fixes. */
public class Device {
    public static void grantLocation(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (granted) {
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
        }
    }

    public static void locationOn(boolean on) {
        LocationManager manager = locationManager();
        shadowOf(manager).setLocationEnabled(on);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /**
     * Runs the given fake seconds, feeding a GPS fix, as a receiver gives it, each second when fix is true.
     * Each second waits for the SDK's own looper threads, so a slow machine sees the same run.
     */
    public static void run(int seconds, boolean fix) {
        for (int i = 0; i < seconds; i++) {
            if (fix) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(39.9);
                location.setLongitude(116.4);
                location.setAccuracy(5);
                location.setAltitude(50);
                location.setSpeed(1);
                location.setBearing(90);
                Bundle extras = new Bundle();
                extras.putInt("satellites", 8);
                location.setExtras(extras);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locationManager()).simulateLocation(location);
            }
            idleLoopers();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            idleLoopers();
        }
    }

    private static void idleLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            try {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            } catch (IllegalStateException quit) {
                // a client's looper that the SDK has quit
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}
