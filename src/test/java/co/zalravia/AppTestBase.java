package co.zalravia;

import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webservice.BackendServer;

/**
 * What the job tests share: the backend stand-in (one for the run), a Wi-Fi place and Facebook
 * account of each test's own, other phones that talk to the backend directly, and the app's output.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Stays null when the service URL property was already set on load, because this class then
     * starts no server.
     */
    protected static BackendServer backend;

    static {
        // A set property means a server was already started in this JVM, which keeps it to one
        // server per run.
        if (System.getProperty("zalravia.service.url") == null) {
            try {
                backend = Launcher.startBackend();
            } catch (Exception e) {
                // A failure here makes every subclass fail to initialise.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Static, so ids keep rising across the run and accounts, places and people never collide on
     * the shared backend.
     */
    private static int nextId = 0;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** This test's place, as the app sends it: "SSID"*BSSID (the phone's MAC follows). */
    protected String place;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;

    @Before
    public void resetApp() {
        // These statics outlive each test in the JVM, so they are put back to their starting
        // values first.
        UserSettings.currentUser = null;
        UserSettings.currentOwner = null;
        UserSettings.currentUserLikes = new ArrayList<>();
        UserSettings.isSwitchedToNearbyUsers = false;
        UserSettings.isSwitchedToOwnersPlace = false;
        UserSettings.nearbyDistance = 3000;
        String ssid = "Net" + uniqueId();
        // uniqueId runs first, so with nextId 5 this gives Net1006 and 02:00:00:00:00:05. From 256
        // upward the last part has three digits.
        String bssid = String.format("02:00:00:00:00:%02x", nextId);
        Launcher.connectWifi(ssid, bssid);
        place = "\"" + ssid + "\"*" + bssid;
        console = System.out;
        // Autoflush, so printed() sees output straight away.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restoreConsole() {
        System.setOut(console);
    }

    protected static String uniqueId() {
        // Pre-increment, so the first id is "1001".
        return Integer.toString(++nextId + 1000);
    }

    /** What the app and the backend stand-in printed during the test. */
    protected String printed() {
        return printed.toString();
    }

    /** Writes a Facebook account of the test's own and makes it the one that signs in; returns its id. */
    protected String account(String firstName, String likes, String friends) throws Exception {
        String id = uniqueId();
        File file = folder.newFile();
        // Written with single quotes like the test data. firstName, likes and friends go in
        // unescaped, so they must leave the text valid.
        Files.write(file.toPath(), ("{'/me': {'id': '" + id + "', 'first_name': '" + firstName + "', 'last_name': 'Test'},"
            + "'/me/likes': {'data': " + likes + "}, '/me/friends': {'data': " + friends + "}}").getBytes("UTF-8"));
        System.setProperty(Session.ACCOUNT_PROPERTY, file.getPath());
        return id;
    }

    /** Signs in with a new account from the launcher and returns the home screen once it settled. */
    protected HomeActivity home(String firstName, String likes) throws Exception {
        account(firstName, likes, "[]");
        // A new main activity is built on every call, and signIn returns only after the home
        // screen has settled.
        return Launcher.signIn(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Another phone: registers a person with its likes and visits a place; returns the server's id. */
    protected static String otherPhone(String facebookId, String firstName, String likes, String wifi, String coordinates)
            throws Exception {
        String id = new JSONObject(post("updateUserProfile.php", "facebookId", facebookId, "firstName", firstName,
            "lastName", "Other")).getString("id");
        // The backend is sent double-quoted JSON, so any apostrophe inside likes is changed as
        // well.
        post("updateUserLikes.php", "userId", id, "likes", likes.replace('\'', '"'));
        // Asking for the local users from a Wi-Fi is what records this phone at that place.
        post("getLocalUsers.php", "facebookId", facebookId, "wifi", wifi, "gpsCoordinates", coordinates);
        return id;
    }

    protected static String post(String action, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        // Names and values alternate, so an odd count throws ArrayIndexOutOfBoundsException. Only
        // values are URL-encoded.
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // The property ends in "/" (see startBackend), so the action is appended directly.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("zalravia.service.url") + action).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        // "\\A" reads the whole body as one token; an empty body gives "". An HTTP error status
        // throws from getInputStream.
        try (InputStream in = connection.getInputStream(); Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return body.hasNext() ? body.next() : "";
        }
    }

    /** The menu as AppCompat would build it. */
    protected static Menu menu(HomeActivity home) {
        Menu menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        return menu;
    }

    protected static void choose(HomeActivity home, int itemId) {
        home.onOptionsItemSelected(menu(home).findItem(itemId));
        // Lets the requests the item started run and their results post.
        Launcher.runUntil(() -> true);
    }

    /** The title text of each row of a list. */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh and must contain a TextView with id txt.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt)).getText().toString());
        }
        return rows;
    }

    protected static ListView list(android.app.Activity activity) {
        return (ListView) activity.findViewById(R.id.listview);
    }
}
