/*
 * Checks LocationService.isBetterLocation against a current GPS fix taken at 1,000,000 ms with 50
 * m accuracy. Each candidate varies age, accuracy or provider.
 */
package co.zalravia.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void aBetterLocationIsNewerOrMoreAccurate() {
        LocationService service = new LocationService();
        Location current = fix("gps", 1_000_000, 50);

        // Any fix counts as better than a null current one.
        assertTrue(service.isBetterLocation(current, null));
        // 180 s newer wins even at 900 m accuracy, and 180 s older loses even at 5 m.
        assertTrue(service.isBetterLocation(fix("network", 1_000_000 + 180_000, 900), current));
        assertFalse(service.isBetterLocation(fix("gps", 1_000_000 - 180_000, 5), current));
        // Within 60 s either way, a fix wins by being more accurate (20 m against 50 m) or by
        // being newer at equal accuracy.
        assertTrue(service.isBetterLocation(fix("network", 1_000_000 - 60_000, 20), current));
        assertTrue(service.isBetterLocation(fix("network", 1_000_000 + 60_000, 50), current));
        // 90 s newer and 150 m less accurate wins only from the same provider. 250 m less accurate
        // loses even from GPS, and an older fix of equal accuracy loses.
        assertTrue(service.isBetterLocation(fix("gps", 1_000_000 + 90_000, 200), current));
        assertFalse(service.isBetterLocation(fix("network", 1_000_000 + 90_000, 200), current));
        assertFalse(service.isBetterLocation(fix("gps", 1_000_000 + 90_000, 300), current));
        assertFalse(service.isBetterLocation(fix("gps", 1_000_000 - 60_000, 50), current));
    }
}
