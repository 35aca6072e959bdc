/*
 * Calls UserService directly rather than through screens. A DummyTaskCaller gathers whatever each
 * call completes with into results. The asynchronous calls are awaited until results is non-empty.
 * The blocking local-users call is checked through its return value and the printed output.
 */
package co.zalravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.zalravia.data.User;
import co.zalravia.data.UserObject;
import co.zalravia.service.DummyTaskCaller;
import co.zalravia.service.UserService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UserServiceTest extends AppTestBase {

    /**
     * Filled by onTaskCompleted, which ignores the method name. Each entry is cast in the test to
     * the list type that call returns.
     */
    private final List<Object> results = new ArrayList<>();

    private final DummyTaskCaller listener = new DummyTaskCaller() {
        @Override
        public void onTaskCompleted(Object data, String method) {
            results.add(data);
        }
    };

    @Test
    public void aBlockingLocalUsersCallRecordsMyPlace() throws Exception {
        home("Ana", "[]");
        Launcher.connectWifi("Moved", "02:00:00:00:30:01");
        String benFacebookId = uniqueId();
        otherPhone(benFacebookId, "Ben", "[]", "\"Moved\"*02:00:00:00:30:01*x", "");

        // With true as the second argument, the call is expected to return true. The printed line
        // then shows the sync client received a JSON array of users.
        assertTrue(UserService.getInstance().getLocalUsers(listener, true));
        assertTrue(printed().contains("SyncHttpClient.post onSuccess: [{\"id\""));
        // Asking as the other phone at the same wifi must list the signed-in user's facebook id,
        // which shows the blocking call recorded that place.
        String seenByBen = post("getLocalUsers.php", "facebookId", benFacebookId, "wifi", "\"Moved\"*02:00:00:00:30:01*x");
        assertTrue(seenByBen.contains("\"facebookId\":\"" + UserSettings.getFacebookId() + "\""));
    }

    @Test
    public void aUsersLikesComeFromTheServer() throws Exception {
        String benId = otherPhone(uniqueId(), "Ben", "[{'id':'701','category':'Book','name':'Dune'}]", place + "*02:aa", "");
        home("Ana", "[]");

        UserService.getInstance().getUserProfile(benId, listener);
        Launcher.runUntil(() -> !results.isEmpty());
        UserObject like = ((List<UserObject>) results.get(0)).get(0);
        assertEquals("Dune", like.getName());
        assertEquals("Book", like.getCategory());
        // The thumbnail is built from the like's id.
        assertEquals("https://graph.facebook.com/701/picture?type=square", like.getThumbnail());
    }

    @Test
    public void theLocalUsersOfANamedWifi() throws Exception {
        otherPhone(uniqueId(), "Ben", "[]", "\"Library\"*02:00:00:00:40:01*x", "");
        home("Ana", "[]");

        // The third part of this wifi value differs from the other phone's, yet both users are
        // expected. So only the first two parts decide the place.
        UserService.getInstance().getLocalUsers(listener, "\"Library\"*02:00:00:00:40:01*02:00:00:00:00:00");
        Launcher.runUntil(() -> !results.isEmpty());
        List<String> names = new ArrayList<>();
        for (User user : (List<User>) results.get(0)) {
            names.add(user.getDisplayName());
        }
        assertEquals("[Ben Other, Ana Test]", names.toString());
    }
}
