/*
 * Checks UserSettings' fallbacks. With no user and no context it gives fixed defaults. With a
 * context it reads stored preferences. A stored location flag outlives clearing currentUser.
 */
package co.zalravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.zalravia.data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    @Test
    public void storedSettingsFallBackWhenNobodyIsSignedIn() {
        UserSettings.currentUser = null;
        UserSettings.mainContext = null;
        // With neither a user nor a context, the id is "unknown", both flags are true, and
        // feedback counts as not sent.
        assertEquals("unknown", UserSettings.getFacebookId());
        assertTrue(UserSettings.getUserNotificationEnabled());
        assertTrue(UserSettings.getUserLocationEnabled());
        assertFalse(UserSettings.feedbackSent());

        UserSettings.mainContext = RuntimeEnvironment.getApplication();
        // With a context but nothing stored yet, the id is the empty string.
        assertEquals("", UserSettings.getFacebookId());

        User user = new User();
        user.setFacebookId("42");
        user.setLocationEnabled(false);
        UserSettings.setCurrentUser(user);
        UserSettings.storeUserLocationEnabled();
        UserSettings.currentUser = null;
        // Only the location flag was stored explicitly, yet the id "42" is also read back after
        // currentUser is cleared. The notification flag keeps its default of true.
        assertEquals("42", UserSettings.getFacebookId());
        assertFalse(UserSettings.getUserLocationEnabled());
        assertTrue(UserSettings.getUserNotificationEnabled());
    }
}
