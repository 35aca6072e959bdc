package co.zalravia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import java.time.Duration;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import webservice.BackendServer;

/**
 * Starts the app from its launcher with Robolectric as the Android host: the backend stand-in on a
 * free port, the sample Facebook account in stubs/ and a connected Wi-Fi; it taps sign-in and
 * prints what each screen shows. Run with: mvn -q test -Dtest=Launcher
 * The tests use its host part (backend, Wi-Fi, the main looper with the network behind it) too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    // the app's web requests: run after each frame, as a network is slower than a frame
    private static final Queue<Runnable> network = new ConcurrentLinkedQueue<>();

    /**
     * The backend URL, account file and Wi-Fi are all set before the first activity is built, so
     * its setup already finds them.
     */
    @Test
    public void start() throws Exception {
        BackendServer backend = startBackend();
        System.setProperty(Session.ACCOUNT_PROPERTY, "stubs/facebook-account.json");
        connectWifi("CafeCentral", "00:11:22:33:44:55");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(main);
        HomeActivity home = signIn(main);
        ListView list = (ListView) home.findViewById(R.id.listview);
        // The adapter is set only once the list's web request has completed, so this waits for it
        // before printing.
        runUntil(() -> list.getAdapter() != null);
        print(home);
        backend.stop();
    }

    /** Starts the backend stand-in on a free port and points the app's settings at it. */
    public static BackendServer startBackend() throws Exception {
        // Port 0 lets the server take any free port; the URL is built from the port it reports
        // back.
        BackendServer backend = BackendServer.start(0);
        String url = "http://127.0.0.1:" + backend.getPort() + "/webservice/";
        System.setProperty("zalravia.service.url", url);
        System.setProperty("zalravia.sync.url", url);
        return backend;
    }

    public static void connectWifi(String ssid, String bssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(wifi).setBSSID(bssid);
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** Taps sign-in and starts the activity it asks for, as the system would. */
    public static HomeActivity signIn(MainActivity main) {
        main.findViewById(R.id.signInButton).performClick();
        // The click only starts the session and the web requests; the intent appears once their
        // results have come back.
        runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent that peekNextStartedActivity only looked at.
        return start(HomeActivity.class, shadowOf(main).getNextStartedActivity());
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Even an always-true condition waits for a quiet frame, so the requests that onCreate
        // queued have run.
        runUntil(() -> true);
        return controller.get();
    }

    /** Runs the main looper frame by frame, with the web requests after each frame, until done. */
    public static void runUntil(BooleanSupplier done) {
        // Every AsyncTask goes into the queue instead of onto a thread, so requests run here, in
        // order, on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(network::add);
        // 200 frames of 20 ms give the app at most 4 s of looper time.
        for (int frames = 0; frames < 200; frames++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Read before the queue runs: a frame that queued requests is not quiet, because their
            // results need another frame to arrive.
            boolean quiet = network.isEmpty();
            for (Runnable request; (request = network.poll()) != null; ) {
                request.run();
            }
            if (quiet && done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Rows come from the adapter, so every item prints whether or not it was laid out.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
    }
}
