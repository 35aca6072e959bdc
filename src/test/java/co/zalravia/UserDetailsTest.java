/*
 * Opens other users' profiles from the home list and checks two things: the likes shown grouped by
 * category, and which of the like, liked or match buttons reflects the relation. open taps a row
 * and starts the activity its intent names. visibleButton reduces the three buttons to one
 * resource id, so assertions compare ids.
 */
package co.zalravia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UserDetailsTest extends AppTestBase {

    /** Taps the row of that position and opens the profile it asks for. */
    private static UserDetailsActivity open(HomeActivity home, int position) {
        ListView list = list(home);
        // performItemClick needs the row view, so the row is built through the adapter, and the
        // position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Launcher.start(UserDetailsActivity.class, intent);
    }

    /**
     * Returns the first visible one of like, liked and match, or 0 when none is shown. That is the
     * case expected for the signed-in user's own row.
     */
    private static int visibleButton(UserDetailsActivity profile) {
        for (int id : new int[] {R.id.buttonLike, R.id.buttonLiked, R.id.buttonMatch}) {
            if (profile.findViewById(id).getVisibility() == View.VISIBLE) {
                return id;
            }
        }
        return 0;
    }

    @Test
    public void aProfileListsTheLikesByCategoryCommonOnesFirst() throws Exception {
        // The categories "movie" and "Movie" differ only in case. The expected output joins them
        // under one heading. Golf is also liked by the signed-in user below.
        otherPhone(uniqueId(), "Ben", "[{'id':'601','category':'Hobby','name':'Knitting'},"
            + "{'id':'602','category':'movie','name':'Up'},{'id':'603','category':'Sport','name':'Tennis'},"
            + "{'id':'604','category':'Movie','name':'Alien'},{'id':'605','category':'Sport','name':'Golf'}]",
            place + "*02:aa", "");
        HomeActivity home = home("Ana", "[{'id':'605','category':'Sport','name':'Golf'}]");
        UserDetailsActivity profile = open(home, 0);
        ViewGroup content = (ViewGroup) profile.findViewById(R.id.content);
        // Waits by child count for the profile to fill its content. Adding or removing sections
        // changes what this condition waits for.
        Launcher.runUntil(() -> content.getChildCount() > 6);

        List<String> lists = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View title = content.getChildAt(i).findViewById(R.id.titleTxt);
            // Only children that hold a title text are like sections, and the rest are skipped.
            if (title != null) {
                ListView likes = (ListView) content.getChildAt(i).findViewById(R.id.listview);
                lists.add(((TextView) title).getText() + "=" + rows(likes));
            }
        }
        // Worked order: "In Common" leads. Sport and movie have two likes each and come before
        // Hobby, which has one. Sport precedes movie, as capitals sort first. Inside Sport, the
        // common Golf leads Tennis.
        assertEquals("[In Common=[Golf], Sport=[Golf, Tennis], movie=[Up, Alien], Hobby=[Knitting]]", lists.toString());
        assertEquals("Ben Other", ((TextView) profile.findViewById(R.id.title)).getText().toString());
        assertEquals(R.id.buttonLike, visibleButton(profile));
    }

    @Test
    public void likingShowsLikedOrMatchAndTheRelationAfter() throws Exception {
        String benId = otherPhone(uniqueId(), "Ben", "[]", place + "*02:aa", "");
        otherPhone(uniqueId(), "Cid", "[]", place + "*02:bb", "");
        HomeActivity home = home("Ana", "[]");
        // The other phone already likes the signed-in user through a direct post, so liking it
        // back makes a match.
        post("likeUser.php", "source", benId, "target", UserSettings.getCurrentUserId());

        UserDetailsActivity ben = open(home, 0);
        ben.findViewById(R.id.buttonLike).performClick();
        Launcher.runUntil(() -> true);
        assertEquals(R.id.buttonMatch, visibleButton(ben));
        View benRow = list(home).getAdapter().getView(0, null, list(home));
        // A match also colours that user's home row with list_match.
        assertEquals(home.getResources().getColor(R.color.list_match), ((ColorDrawable) benRow.getBackground()).getColor());

        UserDetailsActivity cid = open(home, 1);
        cid.findViewById(R.id.buttonLike).performClick();
        Launcher.runUntil(() -> true);
        // The third phone never liked back, so only the liked state shows.
        assertEquals(R.id.buttonLiked, visibleButton(cid));

        // Reopening each profile must show the same states again, and position 2, the signed-in
        // user's own row, shows none of the three buttons.
        assertEquals(R.id.buttonLiked, visibleButton(open(home, 1)));
        assertEquals(R.id.buttonMatch, visibleButton(open(home, 0)));
        assertEquals(0, visibleButton(open(home, 2)));
    }
}
