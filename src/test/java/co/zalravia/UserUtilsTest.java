/*
 * Unit tests of three UserUtils behaviours: grouping likes by category, counting likes in common,
 * and the canOrder rule. The UserSettings static fields are set by hand. The @Before method signs
 * in a bare user with id 1 and clears any owner, so every test starts with no owner at the place.
 */
package co.zalravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.zalravia.data.CategoryObject;
import co.zalravia.data.User;
import co.zalravia.data.UserObject;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserUtilsTest {

    @Before
    public void signedIn() throws Exception {
        UserSettings.mainContext = RuntimeEnvironment.getApplication();
        UserSettings.currentUser = new User(new JSONObject("{'id':'1'}"));
        UserSettings.currentOwner = null;
    }

    private static UserObject like(String fbid, String category) {
        // Each like is named after its fbid, so the assertions can read ids and names as one.
        UserObject like = new UserObject();
        like.setFbid(fbid);
        like.setCategory(category);
        like.setName(fbid);
        return like;
    }

    @Test
    public void withoutCommonLikesThereIsNoInCommonCategory() {
        // With no common likes there are two categories sorted by name, Book before Zoo, and an
        // empty input gives no categories.
        ArrayList<CategoryObject> categories = UserUtils.getUserLikesByCategory(
            new ArrayList<>(Arrays.asList(like("a", "Zoo"), like("b", "Book"))));
        assertEquals(2, categories.size());
        assertEquals("Book", categories.get(0).getCategory());
        assertEquals("Zoo", categories.get(1).getCategory());
        assertTrue(UserUtils.getUserLikesByCategory(new ArrayList<UserObject>()).isEmpty());
    }

    @Test
    public void commonLikesAreCountedByFacebookIdAndPutFirst() throws Exception {
        UserSettings.currentUserLikes = new ArrayList<>(Arrays.asList(like("b", "Book"), like("c", "Book")));
        // The signed-in user (id 1) also has a common fbid, b, yet is expected to count 0.
        User me = new User(new JSONObject("{'id':'1','likes':[{'fbid':'b'}]}"));
        User ben = new User(new JSONObject("{'id':'2','likes':[{'fbid':'a'},{'fbid':'c'},{'fbid':'b'}]}"));
        UserUtils.setCommon(new ArrayList<>(Arrays.asList(me, ben)));

        assertEquals(0, me.getCommon());
        // Worked count: of a, c and b, only c and b are among currentUserLikes, so the count is 2.
        // They are moved to the front in the order c then b, and a stays last, unmarked as common.
        assertEquals(2, ben.getCommon());
        assertEquals("c", ben.getLikes().get(0).getFbid());
        assertEquals("b", ben.getLikes().get(1).getFbid());
        assertEquals(0, ben.getLikes().get(2).getIsCommon());
    }

    @Test
    public void oneOrdersOnlyAsAGuestOfAnOwnerWhosePlaceIsNotAHome() throws Exception {
        // Cases in turn: no owner gives false, an owner whose placeType is 1 gives false, and
        // placeType 5 gives true. The current user being an owner gives false, and no current user
        // gives false.
        assertFalse(UserUtils.canOrder()); // no owner here
        UserSettings.currentOwner = new User(new JSONObject("{'id':'2','isOwner':true,'placeType':1}"));
        assertFalse(UserUtils.canOrder()); // a home
        UserSettings.currentOwner = new User(new JSONObject("{'id':'2','isOwner':true,'placeType':5}"));
        assertTrue(UserUtils.canOrder()); // a club
        UserSettings.currentUser.setIsOwner(true);
        assertFalse(UserUtils.canOrder());
        UserSettings.currentUser = null;
        assertFalse(UserUtils.canOrder());
    }
}
