/*
 * Checks how DeviceIdLoader.getDeviceId turns ANDROID_ID into a device id, and its fallback to a
 * random id kept in preferences.
 */
package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.provider.Settings;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device id rules. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdLoaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void androidIdIsPaddedAndCleaned() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ab-c");
        // "ab-c" gets its '-' replaced by '0' and is left-padded with zeros to 20 characters.
        assertEquals("0000000000000000ab0c", DeviceIdLoader.getDeviceId(app));
    }

    @Test
    public void faultyAndroidIdFallsBackToAStoredRandomId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // This value is refused, so a 36-character id is made, returned again on the next call and
        // stored as device_id.
        String id = DeviceIdLoader.getDeviceId(app);
        assertEquals(36, id.length());
        assertEquals(id, DeviceIdLoader.getDeviceId(app));
        assertEquals(id, app.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0).getString("device_id", null));
        assertNotEquals(-1, id.indexOf('0'));
    }
}
