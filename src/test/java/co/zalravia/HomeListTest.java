package co.zalravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import co.zalravia.gcm.CommonUtilities;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.BackendServer;

public class HomeListTest extends AppTestBase {

    /**
     * Two likes, so counts of two below mean both were kept.
     */
    private static final String LIKES = "[{'id':'501','category':'Sport','name':'Football'},{'id':'502','category':'Movie','name':'Up'}]";

    @Test
    public void myFacebookLikesAreSentAndKept() throws Exception {
        // Signing in sends the account's likes. Both are expected locally, and the server's
        // profile reply for the current user is expected to list both as well.
        home("Ana", LIKES);

        assertEquals(2, UserSettings.currentUser.getLikes().size());
        assertEquals(2, new JSONArray(post("getUserProfile.php", "userId", UserSettings.getCurrentUserId())).length());
    }

    @Test
    public void peopleOnMyWifiAreListedWithTheirCommonLikes() throws Exception {
        // The first phone reports this test's place with its own MAC added and shares the 501
        // like. The second phone keeps the BSSID under a different SSID, so it is expected to stay
        // out of the list.
        otherPhone(uniqueId(), "Ben", "[{'id':'501','category':'Sport','name':'Football'}]", place + "*02:aa", "");
        otherPhone(uniqueId(), "Eve", "[]", "\"Elsewhere\"*" + place.split("\\*")[1] + "*02:bb", "");
        HomeActivity home = home("Ana", LIKES);

        // The rows are expected in the order the home list builds them from the backend's reply.
        assertEquals("[Ben Other, Ana Test]", rows(list(home)).toString());
        View benRow = list(home).getAdapter().getView(0, null, list(home));
        // One like in common, the 501 entry, shows as "1".
        assertEquals("1", ((android.widget.TextView) benRow.findViewById(R.id.common)).getText().toString());
        // An image is expected at once, whether it is the placeholder or the loaded picture.
        assertNotNull(((android.widget.ImageView) benRow.findViewById(R.id.img)).getDrawable());
        assertEquals(View.GONE, home.findViewById(R.id.noResultsText).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.inviteFriends).getVisibility());

        // the 120 s timer finds who came later
        otherPhone(uniqueId(), "Cid", "[]", place + "*02:cc", "");
        // Advancing the clock by 120 s fires the home screen's refresh, and runUntil then lets its
        // request finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        Launcher.runUntil(() -> true);
        assertEquals("[Ben Other, Ana Test, Cid Other]", rows(list(home)).toString());

        // and so does a tap on the title
        otherPhone(uniqueId(), "Dan", "[]", place + "*02:dd", "");
        ((View) home.findViewById(R.id.titleTxt).getParent()).performClick();
        Launcher.runUntil(() -> true);
        // After this refresh the test expects four rows and the invite view hidden.
        assertEquals(4, rows(list(home)).size());
        assertEquals(View.GONE, home.findViewById(R.id.inviteFriends).getVisibility());
    }

    @Test
    public void aMutualLikeShowsTheMatchDialogAndColour() throws Exception {
        String benId = otherPhone(uniqueId(), "Ben", "[]", place + "*02:aa", "");
        HomeActivity home = home("Ana", "[]");
        // Both likes are posted straight to the service, so only the refresh below can reveal the
        // match.
        post("likeUser.php", "source", benId, "target", UserSettings.getCurrentUserId());
        post("likeUser.php", "source", UserSettings.getCurrentUserId(), "target", benId);
        choose(home, R.id.refresh);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have a new MATCH!", shadowOf(dialog).getTitle());
        assertEquals("Ben Other also likes you!", shadowOf(dialog).getMessage());
        View benRow = list(home).getAdapter().getView(0, null, list(home));
        // The matched row's background must be the list_match colour.
        assertEquals(home.getResources().getColor(R.color.list_match), ((ColorDrawable) benRow.getBackground()).getColor());
    }

    @Test
    public void aPushedMessageShowsWhenImportantAndReloads() throws Exception {
        HomeActivity home = home("Ana", "[]");
        otherPhone(uniqueId(), "Ben", "[]", place + "*02:aa", "");

        // With "false" as the last argument a dialog is expected, and the list reloads to include
        // the second phone.
        CommonUtilities.displayMessage(home, "Drinks at 9", "true", "false");
        Launcher.runUntil(() -> true);
        assertEquals("Drinks at 9", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("[Ana Test, Ben Other]", rows(list(home)).toString());

        // The reset clears the last dialog, so the null check below only sees what the second
        // message shows.
        ShadowAlertDialog.reset();
        // With "true" as the last argument no dialog is expected.
        CommonUtilities.displayMessage(home, "Quiet one", "true", "true");
        Launcher.runUntil(() -> true);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutWifiOrNetworkNothingIsAskedFor() throws Exception {
        HomeActivity home = home("Ana", "[]");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(null);
        // Splitting on the marker counts the requests: "a X b X c" gives 3 pieces for 2 calls. An
        // unchanged count afterwards means no new request was made.
        int requests = printed().split("Webservice call: getLocalUsers").length;

        choose(home, R.id.refresh);
        assertEquals("No Wi-Fi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(requests, printed().split("Webservice call: getLocalUsers").length);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, InternetUtils.isNetworkAvailable returns false, so the next two
        // menu actions must stop before reaching the service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        choose(home, R.id.friendsLocation);
        assertEquals("No connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // No friends screen is started without a connection.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        ShadowToast.reset();
        choose(home, R.id.notificationsStatus);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whenTheServiceIsDownTheListStaysAndNothingIsSaidToBeDone() throws Exception {
        otherPhone(uniqueId(), "Ben", "[]", place + "*02:aa", "");
        HomeActivity home = home("Ana", "[]");
        int port = backend.getPort();
        // The port is kept so that the service URL in the system properties still points at the
        // restarted backend.
        backend.stop();
        try {
            choose(home, R.id.refresh);
            // A failed refresh keeps the rows shown before.
            assertEquals("[Ben Other, Ana Test]", rows(list(home)).toString());
            choose(home, R.id.notificationsStatus);
            assertEquals(null, ShadowToast.getTextOfLatestToast());
        } finally {
            // The backend is restarted even if an assertion fails, because it is shared by every
            // test in the run.
            backend = BackendServer.start(port);
        }
    }
}
