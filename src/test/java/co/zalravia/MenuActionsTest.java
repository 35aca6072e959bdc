/*
 * Drives actions on the home screen, mostly through its options menu and once through the invite
 * button, and checks what each one leaves behind: a started activity, a dialog, a toast, a flipped
 * menu title, stored preferences or printed output. Each test first sets up the signed-in account,
 * and sometimes other registered phones, through the AppTestBase helpers. It then triggers one
 * action. Where a click's result is read afterwards, it calls Launcher.runUntil(() -> true) before
 * asserting.
 */
package co.zalravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuActionsTest extends AppTestBase {

    @Test
    public void friendsAreListedWithTheirLastPlace() throws Exception {
        String benFacebookId = uniqueId();
        // The other phone gets a wifi place and coordinates, so it has a last place to report. The
        // quoted name in the wifi value is the text the details line is later expected to contain.
        otherPhone(benFacebookId, "Ben", "[]", "\"Harbour\"*02:00:00:00:20:01*x", "41.0*2.0");
        // The account lists two friends, but only the first id was registered as a phone. So the
        // friends list is expected to hold one row, under the name given in this friend list.
        account("Ana", "[]", "[{'id':'" + benFacebookId + "','name':'Ben Other'},{'id':'77777','name':'Not Using It'}]");
        HomeActivity home = Launcher.signIn(org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get());

        choose(home, R.id.friendsLocation);
        // Robolectric only records the intent the menu choice starts, so the test starts
        // FriendsActivity from that intent itself.
        Intent started = shadowOf(home).getNextStartedActivity();
        FriendsActivity friends = Launcher.start(FriendsActivity.class, started);
        assertEquals("[Ben Other]", rows(list(friends)).toString());
        // Building row 0 through the adapter gives its view without laying the list out, so its
        // details text can be read directly.
        TextView details = (TextView) list(friends).getAdapter().getView(0, null, list(friends)).findViewById(R.id.details);
        assertTrue(details.getText().toString().contains("Harbour - "));
    }

    @Test
    public void feedbackIsSentOnceAndAskedForOnTheFourthRefresh() throws Exception {
        HomeActivity home = home("Ana", "[]");
        // Three refreshes, counted 2 to 4, each checked to have no alert dialog up beforehand. The
        // feedback dialog is read only after the last of them.
        for (int refresh = 2; refresh <= 4; refresh++) {
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
            choose(home, R.id.refresh);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is a LinearLayout whose first child is the rating bar and
        // second the comment field. The casts rely on that order.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((RatingBar) form.getChildAt(0)).setRating(4);
        ((EditText) form.getChildAt(1)).setText("Nice app");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.runUntil(() -> true);

        assertEquals("Thank you, your feedback was sent", ShadowToast.getTextOfLatestToast());
        // The expected line includes the current user's id from UserSettings, so it ties the
        // feedback to the signed-in user.
        assertTrue(printed().contains("Feedback from Ana Test (" + UserSettings.getCurrentUserId() + "), impression 4: Nice app"));
        assertTrue(UserSettings.feedbackSent());
    }

    @Test
    public void notificationAndLocationSettingsAreSavedAndTheMenuFlips() throws Exception {
        HomeActivity home = home("Ana", "[]");
        // Notifications start on, so one choice turns them off. The menu title then offers to turn
        // them on, and the stored preference reads false even though true is passed as its
        // default.
        choose(home, R.id.notificationsStatus);
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Turn notifications on", menu(home).findItem(R.id.notificationsStatus).getTitle().toString());
        assertFalse(UserSettings.getAppPreferences().getBoolean(UserSettings.PROPERTY_NOTIFICATIONS_ENABLED, true));

        LocationManager locationManager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // At least one update listener must exist before the toggle, otherwise the empty check
        // after it would prove nothing.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        choose(home, R.id.locationStatus);
        assertEquals("Turn location on", menu(home).findItem(R.id.locationStatus).getTitle().toString());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty()); // the GPS is stopped
        assertFalse(UserSettings.getAppPreferences().getBoolean(UserSettings.PROPERTY_LOCATION_ENABLED, true));

        choose(home, R.id.refresh); // the server keeps them
        assertFalse(UserSettings.currentUser.getNotificationsEnabled());
        assertFalse(UserSettings.currentUser.getLocationEnabled());
    }

    @Test
    public void theInviteDialogSendsOrCancels() throws Exception {
        HomeActivity home = home("Ana", "[]");
        // The invite control is a view on the home layout rather than a menu item, so it is
        // clicked directly instead of through choose.
        home.findViewById(R.id.inviteFriends).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Check out this cool mobile app"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.runUntil(() -> true);
        assertEquals("Request sent", ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.inviteFriends).performClick();
        // Second round: reopening the invite dialog and pressing its negative button must give the
        // cancel toast instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launcher.runUntil(() -> true);
        assertEquals("Request cancelled", ShadowToast.getTextOfLatestToast());
    }
}
