/*
 * Covers owning a place. That includes requesting ownership through the place-type dialog, the
 * owner-only menu items, switching to one's own place from elsewhere, messaging the people there,
 * and the guest side of ordering or asking to own. Two helpers are shared. requestOwnership fills
 * in and confirms the ownership dialog, and send types into the latest text-input alert and
 * confirms it. Other phones are put at the same place by appending a MAC-like suffix to the base
 * class's place value.
 */
package co.zalravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OwnerTest extends AppTestBase {

    /**
     * Every caller passes position 1, and the check below expects the restaurant confirmation text
     * for it. Passing another position also means changing that expected string.
     */
    private void requestOwnership(HomeActivity home, int spinnerPosition) {
        choose(home, R.id.makeMeOwner);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.placeTypeSpinner)).setSelection(spinnerPosition);
        Launcher.runUntil(() -> true);
        assertEquals(home.getString(R.string.owner_confirmation_type_restaurant),
            ((TextView) dialog.findViewById(R.id.typeInfoText)).getText().toString());
        // The request is sent only by the dialog's own OK button, after the type text has been
        // checked.
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        Launcher.runUntil(() -> true);
    }

    /**
     * Expects the latest alert dialog's custom view to be a single EditText. The helper types into
     * it and presses the positive button to submit.
     */
    private static void send(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.runUntil(() -> true);
    }

    @Test
    public void anOwnershipRequestMakesThePlaceMine() throws Exception {
        HomeActivity home = home("Ana", "[]");
        requestOwnership(home, 1);
        assertEquals("Ownership request sent", ShadowToast.getTextOfLatestToast());

        // The owner state shows only after this refresh. The own row then carries the "Owner: "
        // prefix, and the menu swaps the ownership request for the two message items.
        choose(home, R.id.refresh);
        assertEquals("[Owner: Ana Test]", rows(list(home)).toString());
        Menu menu = menu(home);
        assertFalse(menu.findItem(R.id.makeMeOwner).isVisible());
        assertTrue(menu.findItem(R.id.customMessage).isVisible());
        assertTrue(menu.findItem(R.id.welcomeMessage).isVisible());
    }

    @Test
    public void anOwnerElsewhereSwitchesToMyPlaceAndBack() throws Exception {
        HomeActivity home = home("Ana", "[]");
        requestOwnership(home, 1);
        // The other phone is registered at the owned place, with an empty coordinates value.
        otherPhone(uniqueId(), "Ben", "[]", place + "*02:aa", "");
        // Connecting to a different network puts the owner somewhere else, which is the case where
        // switchToMyPlace must become visible.
        Launcher.connectWifi("Street", "02:00:00:00:ff:ff");
        choose(home, R.id.refresh);
        assertTrue(menu(home).findItem(R.id.switchToMyPlace).isVisible());

        choose(home, R.id.switchToMyPlace);
        // The owned place's people are listed with the owner first, and the title changes to "My
        // place".
        assertEquals("[Owner: Ana Test, Ben Other]", rows(list(home)).toString());
        assertEquals("My place", ((TextView) home.findViewById(R.id.titleTxt)).getText().toString());

        // Back returns to the place the owner is at now, where only the signed-in user is listed.
        home.onBackPressed();
        Launcher.runUntil(() -> true);
        assertEquals("[Ana Test]", rows(list(home)).toString());
        assertEquals("People here", ((TextView) home.findViewById(R.id.titleTxt)).getText().toString());
    }

    @Test
    public void anOwnerMessagesThePlaceAndWelcomesNewcomers() throws Exception {
        HomeActivity home = home("Ana", "[]");
        requestOwnership(home, 1);
        otherPhone(uniqueId(), "Ben", "[]", place + "*02:aa", "");

        choose(home, R.id.customMessage);
        send("Happy hour now");
        assertEquals("Message sent to everyone here", ShadowToast.getTextOfLatestToast());
        // The recipient's id sits between the two checked fragments and is not kept here, so each
        // fragment is checked on its own.
        assertTrue(printed().contains("Push to Ben Other (") && printed().contains("): Happy hour now"));

        choose(home, R.id.welcomeMessage);
        send("Welcome in!");
        assertEquals("Welcome message saved", ShadowToast.getTextOfLatestToast());
        // The third phone arrives after the welcome message was saved. Registering it is enough to
        // produce its push line, with no further step by the owner.
        otherPhone(uniqueId(), "Cid", "[]", place + "*02:cc", "");
        assertTrue(printed().contains("Push to Cid Other (") && printed().contains("): Welcome in!"));
    }

    @Test
    public void aGuestOrdersOnlyWhereThePlaceServes() throws Exception {
        String benId = otherPhone(uniqueId(), "Ben", "[]", place + "*02:aa", "");
        // The other phone becomes owner through a direct server post with place type 2, bypassing
        // the dialog.
        post("requestOwnership.php", "userId", benId, "wifi", place + "*02:aa", "placeType", "2");
        HomeActivity home = home("Ana", "[]");
        // As a guest of an owner whose place type is 2, ordering must be offered.
        assertTrue(menu(home).findItem(R.id.placeOrder).isVisible());

        choose(home, R.id.placeOrder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tableInfo)).setText("7");
        ((EditText) dialog.findViewById(R.id.orderNotes)).setText("two coffees");
        dialog.findViewById(R.id.placeOrderBtn).performClick();
        Launcher.runUntil(() -> true);
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        assertTrue(printed().contains("Push to Ben Other (" + benId + "): placeOrder from Ana Test ("));
        // The guest's id sits between this fragment and the previous one, hence two separate
        // checks.
        assertTrue(printed().contains("), table 7: two coffees"));
    }

    @Test
    public void aGuestAtAHomeMayOnlyAskToOwnIt() throws Exception {
        String benId = otherPhone(uniqueId(), "Ben", "[]", place + "*02:aa", "");
        // Place type 1 is the type UserUtilsTest treats as a home.
        post("requestOwnership.php", "userId", benId, "wifi", place + "*02:aa", "placeType", "1");
        HomeActivity home = home("Ana", "[]");

        // The owner is listed first, with the owner prefix, even as seen by a guest.
        assertEquals("[Owner: Ben Other, Ana Test]", rows(list(home)).toString());
        Menu menu = menu(home);
        assertTrue(menu.findItem(R.id.makeMeOwner).isVisible());
        // At a home a guest may not order, and the message and switch items are not offered to
        // this user either.
        for (int id : new int[] {R.id.placeOrder, R.id.customMessage, R.id.welcomeMessage, R.id.switchToMyPlace}) {
            assertFalse(menu.findItem(id).isVisible());
        }
    }
}
