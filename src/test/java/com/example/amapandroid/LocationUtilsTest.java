/*
 * Checks both of LocationUtils' location-on tests against the shadow LocationManager. With the
 * master switch on and only the network provider enabled, both report on; with the switch and both
 * providers off, both report off. isLocationEnabled also answers false for a null context instead
 * of throwing.
 */
package com.example.amapandroid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {
    @Test
    public void reportsSystemLocationOnAndOff() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        // GPS off with network on shows that one enabled provider is enough for both checks to
        // pass.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(LocationUtils.isLocationSettingsEnabled(context));
        assertTrue(LocationUtils.isLocationEnabled(context));

        shadowOf(manager).setLocationEnabled(false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(LocationUtils.isLocationSettingsEnabled(context));
        assertFalse(LocationUtils.isLocationEnabled(context));
        assertFalse(LocationUtils.isLocationEnabled(null));
    }
}
