/*
 * Exercises MainActivity's Facebook sign-in path. A readable account registers the profile and
 * opens home. A profile with no id registers nothing and starts nothing. An unreadable account
 * shows a failure dialog. Logout closes the session, and signing in again still works. The account
 * is read from the file named by the Session.ACCOUNT_PROPERTY system property, which these tests
 * overwrite or repoint.
 */
package co.zalravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.Session;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends AppTestBase {

    @Test
    public void signInRegistersTheProfileAndOpensHome() throws Exception {
        String facebookId = account("Ana", "[]", "[]");
        HomeActivity home = Launcher.signIn(Robolectric.buildActivity(MainActivity.class).setup().get());

        assertEquals(facebookId, UserSettings.currentUser.getFacebookId());
        // The uid assigned at registration must be all digits.
        assertTrue(UserSettings.currentUser.getUid().matches("\\d+"));
        assertEquals("[Ana Test]", rows(list(home)).toString());
    }

    @Test
    public void aProfileWithoutFacebookIdIsNotRegistered() throws Exception {
        account("Ana", "[]", "[]");
        // Rewrites the account file with a profile that has a first name but no id.
        Files.write(Paths.get(System.getProperty(Session.ACCOUNT_PROPERTY)), "{'/me': {'first_name': 'Ana'}}".getBytes("UTF-8"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.signInButton).performClick();
        Launcher.runUntil(() -> true);

        // An empty current user id plus no started activity shows that sign-in stopped before
        // home.
        assertEquals("", UserSettings.getCurrentUserId());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void noReadableAccountMeansNoSignIn() {
        // The property points at a file name that no test writes.
        System.setProperty(Session.ACCOUNT_PROPERTY, "missing.json");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.signInButton).performClick();
        Launcher.runUntil(() -> true);

        assertEquals("Facebook sign-in failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void logoutClosesTheSessionAndSigningInAgainWorks() throws Exception {
        account("Ana", "[]", "[]");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeActivity home = Launcher.signIn(main);
        choose(home, R.id.logout);

        assertTrue(Session.getActiveSession().isClosed());
        Intent back = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Logout both starts MainActivity and finishes home.
        assertTrue(home.isFinishing());

        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home); // clears UserSettings.mainContext
        // Signing in again reuses the first MainActivity and must reach a fresh home that lists
        // the user once more.
        assertEquals("[Ana Test]", rows(list(Launcher.signIn(main))).toString());
    }
}
