/*
 * Checks the home screen's nearby-people mode. A GPS fix is set on Robolectric's LocationManager
 * shadow, other phones are registered at known coordinates, and then the list, toast, title and
 * range slider are read back. The second test covers the two refusals: location turned off in the
 * user's settings, and no enabled provider.
 */
package co.zalravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NearbyTest extends AppTestBase {

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void nearbyPeopleAreThoseWithinTheRange() throws Exception {
        // Worked numbers: this fix and both other phones share longitude 2.1734. The near phone is
        // 0.0099 degrees further north, about 1,100 m. The far one is 0.1 degree north, about 11.1
        // km. So only the near phone falls within the default 3 km, and both fall within 20 km.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.3851);
        here.setLongitude(2.1734);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        otherPhone(uniqueId(), "Near", "[]", "\"Bar\"*02:00:00:00:10:01*x", "41.3950*2.1734");
        otherPhone(uniqueId(), "Far", "[]", "\"Park\"*02:00:00:00:10:02*x", "41.4851*2.1734");
        HomeActivity home = home("Ana", "[]");

        choose(home, R.id.nearbyPeople);
        assertEquals("People within 3 km", ShadowToast.getTextOfLatestToast());
        // The signed-in user is listed too, after the others, yet the title's count below is 1, so
        // it counts only the other people.
        assertEquals("[Near Other, Ana Test]", rows(list(home)).toString());
        TextView details = (TextView) list(home).getAdapter().getView(0, null, list(home)).findViewById(R.id.details);
        // The near phone's distance of about 1,100 m is why the pattern fixes the leading "1,1"
        // and leaves the last two digits open.
        assertTrue(details.getText().toString().matches("1,1\\d\\d km Bar - 0 min ago"));
        assertEquals("Nearby people (1)", ((TextView) home.findViewById(R.id.titleTxt)).getText().toString());

        SeekBar slider = (SeekBar) home.findViewById(R.id.nearbyAreaSlider);
        slider.setProgress(20);
        // Setting progress from code does not call the stop-tracking callback, so the test calls
        // it through the listener the shadow holds.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        Launcher.runUntil(() -> true);
        assertEquals("People within 20 km", ShadowToast.getTextOfLatestToast());
        assertEquals("[Near Other, Far Other, Ana Test]", rows(list(home)).toString());

        slider.setProgress(0);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // The slider's lowest position is expected to set nearbyDistance to 1000, not 0.
        assertEquals(1000, UserSettings.nearbyDistance);
    }

    @Test
    public void withLocationOffOrNoProviderNearbyIsNotShown() throws Exception {
        HomeActivity home = home("Ana", "[]");
        // First refusal: location is off in the current user's settings, so the toast comes from
        // the locationEnabledOffMessage string.
        UserSettings.currentUser.setLocationEnabled(false);
        choose(home, R.id.nearbyPeople);
        assertEquals(home.getString(R.string.locationEnabledOffMessage), ShadowToast.getTextOfLatestToast());

        UserSettings.currentUser.setLocationEnabled(true);
        // Second refusal: with both the GPS and network providers disabled, the GPS-off dialog
        // must appear and isSwitchedToNearbyUsers must stay false.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        choose(home, R.id.nearbyPeople);
        assertEquals("GPS is off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(false, UserSettings.isSwitchedToNearbyUsers);
    }
}
