/*
 * Drives the messaging page of the home screen. Other registered lines send texts through
 * MobileAPI, and a Messages push is handed to FcmMessaging. The tap intent of the resulting
 * notification then opens ActivityHome on the conversation list. The tests work the list, the
 * new-message form, the send button and the contact picker through their views. Each waits with
 * waitFor for content that loads asynchronously, then checks both the screen and what the test
 * server received.
 */
package ca.pelvoria.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import apiserver.ApiServer;
import ca.pelvoria.AppTest;
import ca.pelvoria.R;
import ca.pelvoria.services.FcmMessaging;
import device.ContactsStore;
import evviVel.Controllers.MobileAPI;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;

public class MessagesTest extends AppTest {
    /**
     * ME is the signed-in line; BOB and CAROL are registered as senders only where a test needs
     * them.
     */
    private static final String ME = "4165550101", BOB = "4165550102", CAROL = "4165550103";

    /** The other account's phone, running the same app, sends a message. */
    private static void smsFrom(ApiServer.Credentials c, String to, String text) {
        // Sends with the sender's own client id, key, line and number, so the text reaches ME as
        // coming from that line.
        MobileAPI.MessageSend(c.clientId(), c.userKey(), c.lineNo(), c.telNo(), to, text);
    }

    /** A "Messages" push arrives and its notification is tapped. */
    private ActivityHome messagesPage() {
        // Creates the service directly and hands it a data message whose Action is Messages; the
        // next steps rely on it posting a notification.
        Robolectric.buildService(FcmMessaging.class).create().get().onMessageReceived(new RemoteMessage.Builder("server@fcm")
                .addData("Action", "Messages").addData("message", "New message").build());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 0 is the first one posted; the shadow of its PendingIntent gives back the
        // Intent that a tap would start.
        Intent tap = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        // setup() takes the activity through create, start and resume with the tapped intent, so
        // the home screen opens where the notification points.
        return Robolectric.buildActivity(ActivityHome.class, tap).setup().get();
    }

    private static View row(ListView list, int i) {
        // Asks the adapter for a new row view instead of reading the list's children, so rows can
        // be read even when the list has not been laid out.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int tint(View v, int id) {
        // Bubble colour is read from the default colour of the background tint, which is what the
        // MSG_IN_BG and MSG_OUT_BG checks compare.
        return v.findViewById(id).getBackgroundTintList().getDefaultColor();
    }

    /** Waits for the conversation on screen to hold n messages and returns its list. */
    private ListView conversation(ActivityHome home, int n) {
        // The list view may not exist while the page is switching, hence the null check before its
        // count is read.
        waitFor(n + " messages", () -> home.findViewById(R.id.lst_conversation) != null
                && ((ListView) home.findViewById(R.id.lst_conversation)).getCount() == n);
        return home.findViewById(R.id.lst_conversation);
    }

    @Test
    public void messagesListShowsConversationsByNameOrNumberAndOpensThem() {
        ContactsStore.install();
        ContactsStore.addContact(app.getContentResolver(), "Bob", "mobile:" + BOB);
        signedInHome(ME);
        smsFrom(server.register(BOB), ME, "Hi from Bob");
        smsFrom(server.register(CAROL), ME, "Hi from Carol");

        ActivityHome home = messagesPage();
        ListView list = home.findViewById(R.id.lvConversationList);
        // The order of the two conversations is not fixed, so the test waits until either row
        // carries Bob's contact name, which also shows the name lookup has finished.
        waitFor("named conversations", () -> list.getCount() == 2
                && (text(row(list, 0), R.id.txtContactName) + text(row(list, 1), R.id.txtContactName)).contains("Bob"));
        // Index of Bob's row, 0 or 1; the other row, at 1 - bob, is Carol's.
        int bob = text(row(list, 0), R.id.txtContactName).equals("Bob") ? 0 : 1;
        assertEquals("Hi from Bob", text(row(list, bob), R.id.txtConversation));
        // Carol has no contact, so her row shows her number with a leading 1, for example
        // 14165550103.
        assertEquals("1" + CAROL, text(row(list, 1 - bob), R.id.txtContactName));
        assertEquals("Hi from Carol", text(row(list, 1 - bob), R.id.txtConversation));

        // New message opens an empty conversation with the number field shown and the new-message
        // heading as title.
        home.findViewById(R.id.btnNewMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Lang.NEWSMS_HEADING, text(home, R.id.txtTitle));
        assertTrue(shown(home.findViewById(R.id.llPhoneNo)));
        assertEquals(0, ((ListView) home.findViewById(R.id.lst_conversation)).getCount());

        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is looked up again because going back rebuilds the page.
        ListView back = home.findViewById(R.id.lvConversationList);
        waitFor("the list again", () -> back.getCount() == 2);
        // Opening Bob's row loads his one message as an incoming bubble, titles the page with his
        // name and hides the number field.
        back.performItemClick(row(back, bob), bob, back.getItemIdAtPosition(bob));
        assertEquals("Hi from Bob", text(row(conversation(home, 1), 0), R.id.txtMessageIn));
        assertEquals("Bob", text(home, R.id.txtTitle));
        assertFalse(shown(home.findViewById(R.id.llPhoneNo)));
    }

    @Test
    public void typedNumberSendsAndTheConversationReloadsWithBothBubbles() {
        signedInHome(ME);
        smsFrom(server.register(BOB), ME, "Are you there?");
        ActivityHome home = messagesPage();
        home.findViewById(R.id.btnNewMessage).performClick();
        // Waiting for an empty conversation makes sure the new-message form is in place before
        // anything is typed.
        conversation(home, 0);

        ((TextView) home.findViewById(R.id.txtMobileNumber)).setText(BOB);
        ((TextView) home.findViewById(R.id.txtNewMessage)).setText("Yes, here");
        home.findViewById(R.id.btnSend).performClick();
        // After sending, the conversation reloads with Bob's earlier message and the reply, so it
        // has two rows.
        ListView list = conversation(home, 2);
        assertEquals("Yes, here", server.lastSms(BOB));
        assertEquals(BOB, text(home, R.id.txtTitle));
        assertFalse(shown(home.findViewById(R.id.llPhoneNo)));
        // The message box is cleared once the message is sent.
        assertEquals("", text(home, R.id.txtNewMessage));

        View in = row(list, 0), out = row(list, 1);
        assertEquals("Are you there?", text(in, R.id.txtMessageIn));
        assertFalse(shown(in.findViewById(R.id.txtMessageOut)));
        assertEquals(UiColors.getColor(UiColors.MSG_IN_BG), tint(in, R.id.txtMessageIn));
        assertTrue(shown(in.findViewById(R.id.txtDate)));
        // The first message of a day carries a date header that begins with today's weekday, day,
        // month and year.
        assertTrue(text(in, R.id.txtDate).startsWith(DateFormat.format("EEE, dd MMM yyyy  ", new Date()).toString()));
        assertEquals("Yes, here", text(out, R.id.txtMessageOut));
        assertFalse(shown(out.findViewById(R.id.txtMessageIn)));
        assertEquals(UiColors.getColor(UiColors.MSG_OUT_BG), tint(out, R.id.txtMessageOut));
        assertFalse(shown(out.findViewById(R.id.txtDate)));   // same day as the message above
    }

    @Test
    public void sendRefusesABadNumberAndAnEmptyMessageAndTakesAPickedContact() {
        ContactsStore.install();
        ContactsStore.addContact(app.getContentResolver(), "Bob", "mobile:" + BOB);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        signedInHome(ME);
        ActivityHome home = messagesPage();
        home.findViewById(R.id.btnNewMessage).performClick();
        conversation(home, 0);

        ((TextView) home.findViewById(R.id.txtMobileNumber)).setText("4161234567");   // area code, then an exchange starting 1
        ((TextView) home.findViewById(R.id.txtNewMessage)).setText("Hello");
        home.findViewById(R.id.btnSend).performClick();
        // The number is refused with a dialog before any message is sent.
        assertEquals(Lang.DIALER_MSG_ENTERVALIDPHONENO, dialogText());

        ((TextView) home.findViewById(R.id.txtMobileNumber)).setText(BOB);
        ((TextView) home.findViewById(R.id.txtNewMessage)).setText("");
        home.findViewById(R.id.btnSend).performClick();
        // With a valid number, an empty message is refused with its own dialog.
        assertEquals(Lang.SMS_MSG_ENTERMSG, dialogText());
        // lastSms gives null because neither refused attempt reached the server.
        assertNull(server.lastSms(BOB));

        home.findViewById(R.id.btnContactPicker).performClick();
        home.findViewById(R.id.btnContactPicker).performClick();   // a double tap opens it once
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is a DialogFragment found by its Contact_Picker tag; its list lives in the
        // dialog, not in the activity's views.
        ListView contacts = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Contact_Picker")).getDialog().findViewById(R.id.lv_ContactList);
        waitFor("the contacts", () -> contacts.getCount() == 1);
        // Picking Bob puts his number, prefixed by 1, in the number field, titles the page with
        // his name and hides the number row.
        contacts.performItemClick(row(contacts, 0), 0, contacts.getItemIdAtPosition(0));
        assertEquals("Bob", text(home, R.id.txtTitle));
        assertEquals("1" + BOB, text(home, R.id.txtMobileNumber));
        assertFalse(shown(home.findViewById(R.id.llPhoneNo)));
    }
}
