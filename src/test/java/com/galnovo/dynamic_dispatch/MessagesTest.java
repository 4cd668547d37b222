/*
 * Drives the messaging screens as bob, signed in through the real sign-in flow, and checks both
 * what the screens show and what the server state and its last requests record. Messages 2001-2003
 * are read and edited through message(), and dispatch() adds more, each created one minute after
 * the last by way of the dispatched counter. Edits to a message that must be loaded are made
 * before signIn() or before a refresh. chat() and openMessageScreen() must run after signIn() and
 * wait for their rows, because row() only sees child views that are laid out.
 */
package com.galnovo.dynamic_dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.galnovo.push_to_talk.Ptt_Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;
import standin.server.State;
import testsupport.AppTest;
import testsupport.Device;

/** Jobs F1-F4 (chat, Compose_Msg, Message_Screen from a notification, InterComm users), then their rules. */
@Config(qualifiers = "h1400dp") // a tall screen: every message row is on it
public class MessagesTest extends AppTest {
    /**
     * CALL and CARD differ only in the separator: chat rows are matched with ¿ where
     * Message_Screen cards are matched with a line break. GATE is message 2003's text, so its row
     * vanishing is how a deletion of 2003 shows on screen.
     */
    private static final String CALL = "Call the office¿Ext 12", CARD = "Call the office\nExt 12", GATE = "Gate code at Oak Ave is 4512";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Minute digit for the next dispatch() call. As a single digit it keeps created times
     * well-formed only for the first ten calls in one test; JUnit makes a fresh instance for each
     * test, so the count starts at zero every time.
     */
    private int dispatched;

    @Test
    public void chatShowsTheConversationAndSendsTypedAndCannedMessages() {
        DrawerActivity drawer = signIn();
        ListView chat = chat(drawer);
        assertNotNull(Device.findText(chat, "Leaving the yard now"));
        // Opening the chat marks the conversation's messages Read on the server, which chat() has
        // already waited for.
        assertTrue("Read".equals(message(2001).jobStatus) && "Read".equals(message(2003).jobStatus));

        EditText input = drawer.findViewById(R.id.editText);
        input.setText("Back at 3");
        drawer.findViewById(R.id.send_message).performClick();
        Device.waitFor("the typed message in the chat", () -> Device.findText(chat, "Back at 3") != null);
        // add_msg only fills the input with the tapped canned text; nothing is sent until
        // send_message is clicked again.
        drawer.findViewById(R.id.add_msg).performClick();
        Device.tap("Running late");
        assertEquals("Running late", input.getText().toString());
        drawer.findViewById(R.id.send_message).performClick();
        Device.waitFor("the canned message in the chat", () -> Device.findText(chat, "Running late") != null);
        State.Message sent = newest();
        assertEquals("Running late", sent.msgText);
        // A message sent from the chat is stored as T-in with replyTo -1, so it is not tied to any
        // earlier message.
        assertEquals("T-in", sent.msgType);
        assertEquals(-1, sent.replyTo);
    }

    @Test
    public void chatAnswersAReplyOptionAndDeletesSelectedThenAllMessages() {
        DrawerActivity drawer = signIn();
        ListView chat = chat(drawer);
        // Tapping the Yes option sends the code Y to the server, while the stored response holds
        // the shown word.
        Device.tap(chat, "Yes");
        Device.waitFor("the answer stored", () -> "Yes".equals(message(2001).response));
        assertEquals("Y", server.lastRequest("sendMsgResponse").get("response"));
        // The refresh redraws the rows from the server, so the highlight checked next comes from
        // the stored answer and not from the tap.
        refresh(drawer);
        assertTrue(highlighted(chat, "Yes") && !highlighted(chat, "No"));

        // Position 2 is GATE's row (message 2003); checking it makes the contextual delete act on
        // that one message.
        chat.setItemChecked(2, true);
        // The contextual bar's delete is reached through the decor view, unlike the toolbar delete
        // below, which deletes every message after a confirmation.
        drawer.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        Device.waitFor("the selected message deleted", () -> message(2003).deleted);
        assertFalse(message(2001).deleted);
        refresh(drawer);
        assertNotNull(Device.findText(chat, CALL));
        assertNull(Device.findText(chat, GATE));

        menu(drawer).performIdentifierAction(R.id.menu_delete, 0);
        Device.tapDialogButton(DialogAction.POSITIVE);
        Device.waitFor("every message deleted", () -> message(2001).deleted && message(2002).deleted);
        assertEquals(0, chat.getCount());
    }

    @Test
    public void composeStartActionOpensComposeWhichSendsAMessage() {
        // Both preferences must be written before signIn(): defaultScreen messages together with
        // defaultAction compose makes sign-in go straight on to Compose_Msg.
        prefs().edit().putString("defaultScreen", "messages").putString("defaultAction", "compose").apply();
        signIn();
        Compose_Msg compose = Device.launched(Compose_Msg.class);
        // Sign-in clears the action once it has used it.
        assertEquals("", GlobalScope.defaultAction);
        Device.waitFor("the canned messages", () -> Device.findText(compose.findViewById(R.id.lvCannedMsg), "Call me") != null);
        ((EditText) compose.findViewById(R.id.sendMsg)).setText("Gate was locked");
        Device.tapToolbarItem(compose, "Send");

        // The send is confirmed by an alert; its OK button finishes Compose_Msg, which the step
        // lets happen.
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message sent successfully", shadowOf(answer).getTitle().toString());
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.step();
        assertTrue(compose.isFinishing());
        assertEquals("Gate was locked", newest().msgText);
        assertEquals(-1, newest().replyTo);
    }

    @Test
    public void messageScreenFromANotificationListsAnswersMarksReadAndDeletes() {
        // The chat is opened before message 2005 exists, so 2005's Read mark can only come from
        // Message_Screen.
        chat(signIn());
        dispatch(2005, "Road closed at 5th St");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification under id 7, the notificationId that openMessageScreen() passes, so
        // the screen cancelling it shows as the count dropping to zero.
        notifications.notify(7, new Notification.Builder(app, "messages").setSmallIcon(android.R.drawable.sym_def_app_icon).build());
        Message_Screen screen = openMessageScreen();
        ListView list = screen.findViewById(R.id.scanList);
        // Message_Screen does not list this message, although the chat shows it.
        assertNull(row(list, "Leaving the yard now"));
        assertNotNull(row(list, "Road closed at 5th St"));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("Read", message(2005).jobStatus);

        row(list, CARD).findViewById(R.id.btnCenter).performClick();
        // On this screen the answer is stored as the job status text Response: Yes, while Y is
        // still what goes to the server.
        Device.tap("Yes");
        assertEquals("Y", server.lastRequest("sendMsgResponse").get("response"));
        assertEquals("Response: Yes", message(2001).jobStatus);

        row(list, GATE).findViewById(R.id.btnCardOptions).performClick();
        // Mark As Read here goes out as an updateGarminDataStatus request and leaves the message
        // in place; btnDelete then deletes without asking first.
        Device.tap("Mark As Read");
        assertEquals("Read", server.lastRequest("updateGarminDataStatus").get("statusChange"));
        assertFalse(message(2003).deleted);
        row(list, GATE).findViewById(R.id.btnDelete).performClick();
        assertTrue(message(2003).deleted);

        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.menu_refresh, 0);
        // The reload must show both the stored answer and GATE gone, so the list is seen to be
        // rebuilt from the server.
        Device.waitFor("the reload", () -> Device.findText(list, "Response: Yes") != null && row(list, GATE) == null);

        // With the Replied filter on, the menu delete asks for confirmation and then deletes
        // message 2001, the one answered above.
        screen.findViewById(R.id.rdReplied).performClick();
        menu.performIdentifierAction(R.id.menu_delete, 0);
        Device.tapDialogButton(DialogAction.POSITIVE);
        Device.waitFor("the messages deleted", () -> message(2001).deleted);
        Device.settle(100);
        assertNotNull(row(list, CARD));
    }

    @Test
    public void interCommListsUsersAndHandsTheCallToTheInterCommApp() {
        DrawerActivity drawer = signIn();
        chat(drawer);
        // The InterComm section is opened by swapping Ptt_Fragment into the drawer's content frame
        // directly, not through a drawer position.
        drawer.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, Ptt_Fragment.newInstance()).commit();
        Device.waitFor("the users", () -> drawer.findViewById(R.id.userList) != null && Device.findText(drawer.findViewById(R.id.userList), "Amy Lee") != null);
        ListView users = drawer.findViewById(R.id.userList);
        assertNull(Device.findText(users, "Bob Smith"));
        // A user who is offline has the status text drawn in red.
        assertEquals(Color.RED, Device.findText(users, "Offline").getCurrentTextColor());
        // Opening the list starts a service intent that reports the online status to the InterComm
        // app.
        Intent online = Device.startedService("the online status", i -> "mysay.intent.action.SET_STATUS".equals(i.getAction()));
        assertEquals("online", online.getStringExtra("mysay.intent.extra.USER_STATUS"));

        Device.tap(users, "Amy Lee");
        // Tapping a user starts the InterComm app's TALK action, addressed to its package, with
        // the caller's token and the tapped user's InterComm id as extras.
        Intent call = Device.startedActivity("the call in the InterComm app", i -> "mysay.intent.action.TALK".equals(i.getAction()));
        assertEquals("com.mysay.streeteagle", call.getPackage());
        assertEquals("ptt-bob-7f3a", call.getStringExtra("mysay.intent.extra.USER_TOKEN"));
        assertEquals("amy.ptt", call.getStringExtra("mysay.intent.extra.BPARTY_USER_ID"));
    }

    // ------------------------------------------------------------------ the rules the jobs rest on

    @Test
    public void messageScreenOffersTheReplyCodesAsAnswersOrAMessageBack() {
        // Set before sign-in so it is loaded: the Y/N code becomes the Yes and No answers, and
        // Later, after the comma, is not offered on this screen.
        message(2001).msgResponse = "Y/N,Later";
        chat(signIn());
        Message_Screen screen = openMessageScreen();
        ListView list = screen.findViewById(R.id.scanList);

        // btnCenter on this card opens the answers dialog; the settle lets it show before its
        // views are searched.
        row(list, CARD).findViewById(R.id.btnCenter).performClick();
        Device.settle(100);
        View answers = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Device.findText(answers, "Yes"));
        assertNull(Device.findText(answers, "Later"));
        Device.tap("No");
        assertEquals("N", server.lastRequest("sendMsgResponse").get("response"));
        assertEquals("Response: No", message(2001).jobStatus);

        // On GATE's card btnCenter instead asks whether to send a message back, and its positive
        // button opens Compose_Msg.
        row(list, GATE).findViewById(R.id.btnCenter).performClick();
        Device.tapDialogButton(DialogAction.POSITIVE);
        Compose_Msg compose = Device.launched(Compose_Msg.class);
        Device.waitFor("the canned messages", () -> Device.findText(compose.findViewById(R.id.lvCannedMsg), "Call me") != null);
        ((EditText) compose.findViewById(R.id.sendMsg)).setText("Which gate?");
        Device.tapToolbarItem(compose, "Send");
        assertEquals("Which gate?", newest().msgText);
        // A reply sent this way carries the id of the message it answers, 2003, unlike a free
        // compose, which stores -1.
        assertEquals(2003, newest().replyTo);
    }

    @Test
    public void chatSendsOtherOptionsAsShownAndHighlightsTheStoredAnswer() {
        // Options that are not a Y/N code are sent as the shown text and stored unchanged as the
        // response.
        message(2003).replyOptions = "Call back,Later";
        DrawerActivity drawer = signIn();
        ListView chat = chat(drawer);
        Device.tap(chat, "Call back");
        Device.waitFor("the answer stored", () -> "Call back".equals(message(2003).response));
        assertEquals("Call back", server.lastRequest("sendMsgResponse").get("response"));
        refresh(drawer);
        assertTrue(highlighted(chat, "Call back") && !highlighted(chat, "Later"));
    }

    @Test
    public void readAndDeleteListsReachEveryMessage() {
        DrawerActivity drawer = signIn();
        ListView chat = chat(drawer);
        // Ids 15 and 5 are smaller than every seeded id, and 5 has fewer digits, so the Read marks
        // and the delete-all are checked to reach messages whatever their id.
        dispatch(15, "Pick up cones");
        dispatch(5, "Return the keys");
        openMessageScreen();
        assertTrue("Read".equals(message(15).jobStatus) && "Read".equals(message(5).jobStatus));

        // The refresh loads the two new messages into the chat before the delete-all.
        refresh(drawer);
        menu(drawer).performIdentifierAction(R.id.menu_delete, 0);
        Device.tapDialogButton(DialogAction.POSITIVE);
        Device.waitFor("the delete sent", () -> message(2002).deleted);
        assertTrue(message(15).deleted && message(5).deleted);
        assertEquals(0, chat.getCount());
    }

    @Test
    public void chatRowsShowAnySenderNameAndOldDatesAndDropARefusedAnswer() {
        dispatch(31, "Year-end inventory");
        // An older creation time and a sender name with a doubled space must still give a dated
        // row, checked by the weekday and month-day it starts with.
        message(31).created = "2020-12-31T12:00:00Z";
        message(31).sender = "Dispatch  Office";
        DrawerActivity drawer = signIn();
        ListView chat = chat(drawer);
        assertTrue(Device.text(row(chat, "Year-end inventory"), R.id.txt_date_create).startsWith("Thursday Dec 31"));

        // Removing message 2001 from the company makes the server refuse the answer, so the tapped
        // Yes must not stay highlighted once the reply has been handled.
        server.state().company(403).messages.remove(message(2001));
        Device.tap(chat, "Yes");
        Device.waitFor("the answer refused", () -> server.lastRequest("sendMsgResponse") != null);
        Device.settle(300);
        assertFalse(highlighted(chat, "Yes"));
    }

    @Test
    public void messageScreenShowsEasternSummerTimesAndTellsARefusedMarkAsRead() {
        message(2003).created = "2025-07-07T13:00:00Z"; // served as 07/07/2025 01:00:00 PM, New York time
        chat(signIn());
        Message_Screen screen = openMessageScreen();
        ListView list = screen.findViewById(R.id.scanList);
        // The expected text is 1:00 PM Eastern summer time, which is 17:00 UTC, formatted in the
        // test JVM's default time zone with the card's pattern.
        SimpleDateFormat shown = new SimpleDateFormat("M/d/yyyy h:mm:ss aaa", Locale.US);
        assertEquals(shown.format(Date.from(Instant.parse("2025-07-07T17:00:00Z"))), Device.text(row(list, GATE), R.id.cardDate));

        // With 2003 gone the server answers Mark As Read with a failure, and the screen shows that
        // reply text unchanged in a toast.
        server.state().company(403).messages.remove(message(2003));
        row(list, GATE).findViewById(R.id.btnCardOptions).performClick();
        Device.tap("Mark As Read");
        Device.step();
        assertEquals("FAIL|Unknown message 2003", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interCommRowsDropTheHeadsetOfAUserWhoTakesItOff() {
        State.Worker amy = server.state().company(403).worker("amy");
        // amy's headset flag is set before sign-in, so her first row shows a headset picture.
        amy.pttHeadset = true;
        DrawerActivity drawer = signIn();
        chat(drawer);
        Ptt_Fragment ptt = Ptt_Fragment.newInstance();
        drawer.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ptt).commit();
        Device.waitFor("the users", () -> drawer.findViewById(R.id.userList) != null && Device.findText(drawer.findViewById(R.id.userList), "Amy Lee") != null);
        ListView users = drawer.findViewById(R.id.userList);
        assertNotNull(((ImageView) row(users, "Amy Lee").findViewById(R.id.contactPic)).getDrawable());

        amy.pttHeadset = false;
        ptt.onRefresh(); // the swipe down
        // The settle and the wait let the reload finish before her picture is checked again.
        Device.settle(1500);
        Device.waitFor("Amy's row without the headset", () -> ((ImageView) row(users, "Amy Lee").findViewById(R.id.contactPic)).getDrawable() == null);
    }

    @Test
    public void dispatchMessageListMarksReadAndDeletesTheTappedMessage() {
        DrawerActivity drawer = signIn();
        chat(drawer);
        // The dispatch message list is opened by swapping its fragment in directly. The wait needs
        // both the list and GATE's row, since the list view exists before its rows load.
        drawer.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, Dispatch_Message_Fragment.newInstance()).commit();
        Device.waitFor("the messages", () -> drawer.findViewById(R.id.scanList) != null && row(drawer.findViewById(R.id.scanList), GATE) != null);
        ListView list = drawer.findViewById(R.id.scanList);

        row(list, CARD).findViewById(R.id.btnCardOptions).performClick();
        Device.tap("Mark As Read");
        // This screen marks Read with an updateWorkStatus request carrying the message id in
        // msgStr, not with the request Message_Screen uses.
        Device.waitFor("the mark sent", () -> server.lastRequest("updateWorkStatus") != null && "2001".equals(server.lastRequest("updateWorkStatus").get("msgStr")));
        assertEquals("Read", server.lastRequest("updateWorkStatus").get("statusChange"));
        assertFalse(message(2001).deleted);

        row(list, CARD).findViewById(R.id.btnDelete).performClick();
        // Unlike btnDelete on Message_Screen, this delete asks first and deletes on the positive
        // button.
        Device.tapDialogButton(DialogAction.POSITIVE);
        Device.waitFor("the message deleted", () -> message(2001).deleted);
        Device.settle(300);
        // Only the deleted card leaves the list; GATE's card remains.
        assertNull(row(list, CARD));
        assertNotNull(row(list, GATE));
    }

    // ------------------------------------------------------------------ the app as a user drives it

    /** Bob signs in through the real screens, on a device that knows where it is. */
    private DrawerActivity signIn() {
        // Location is allowed and a position given before sign-in, so the sign-in flow has a
        // current location to store.
        Device.allowLocation();
        Device.moveTo(40.7128, -74.006);
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        assertNotNull(GlobalScope.currentLocation);
        return drawer;
    }

    /** Messages (drawer position 4): the chat. Once the conversation shows, its Read marks have been sent. */
    private ListView chat(DrawerActivity drawer) {
        openSection(drawer, 4, MessageChatFragment.class);
        // The wait keys on GATE's text because messages_view can exist before the conversation has
        // loaded.
        Device.waitFor("the conversation", () -> drawer.findViewById(R.id.messages_view) != null
                && Device.findText(drawer.findViewById(R.id.messages_view), GATE) != null);
        return drawer.findViewById(R.id.messages_view);
    }

    /** Message_Screen as the notification of message 7 would start it. Once the list shows, its Read marks have been sent. */
    private Message_Screen openMessageScreen() {
        // The activity is built with the intent a notification tap would carry, with
        // notificationId 7 as its extra.
        Message_Screen screen = Robolectric.buildActivity(Message_Screen.class,
                new Intent(app, Message_Screen.class).putExtra("notificationId", 7)).setup().get();
        ListView list = screen.findViewById(R.id.scanList);
        // Both CARD and GATE must be drawn before the screen is returned, so that later row()
        // lookups do not race the load.
        Device.waitFor("the messages", () -> row(list, CARD) != null && row(list, GATE) != null);
        return screen;
    }

    private static Menu menu(DrawerActivity drawer) {
        return ((Toolbar) drawer.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps Refresh and waits until its spinner is gone, so the reload is shown. */
    private static void refresh(DrawerActivity drawer) {
        menu(drawer).performIdentifierAction(R.id.menu_refresh, 0);
        // While the reload runs, Refresh carries a spinner as its action view; a null action view
        // means the reload has been drawn.
        Device.waitFor("the reload", () -> menu(drawer).findItem(R.id.menu_refresh).getActionView() == null);
    }

    private static boolean highlighted(View root, String tag) {
        TextView t = Device.findText(root, tag);
        // True only when the text's background is a plain colour drawable of exactly #FFD100; any
        // other drawable, or no matching text, counts as not highlighted.
        return t != null && t.getBackground() instanceof ColorDrawable && ((ColorDrawable) t.getBackground()).getColor() == Color.parseColor("#FFD100");
    }

    /** The row of the list that shows this text. */
    private static View row(ListView list, String text) {
        // Searches only the laid-out child views, which is why the class runs on a tall screen: a
        // row scrolled out of view gives null.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Device.findText(list.getChildAt(i), text) != null)
                return list.getChildAt(i);
        return null;
    }

    /** Dispatch sends bob a message (each one later than the one before). */
    private void dispatch(long id, String text) {
        State.Message m = new State.Message();
        m.messageID = id;
        m.driverID = 2;
        m.msgType = "T-out";
        m.jobID = "";
        m.msgText = text;
        m.sender = "Dispatch Office";
        // The first call gives 15:00 and the next 15:01, so each dispatched message is later than
        // the one before.
        m.created = "2025-03-07T15:0" + dispatched++ + ":00Z";
        server.state().company(403).messages.add(m);
    }

    private android.content.SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the store that holds defaultScreen and defaultAction.
        return app.getSharedPreferences("UserPreferences", 0);
    }

    private State.Message message(long id) {
        // Looks the message up by id in the whole server state, so an edit made through it changes
        // what the server serves.
        return server.state().message(id);
    }

    /** The newest message of bob's. */
    private State.Message newest() {
        State.Message last = null;
        // Scans every company and keeps bob's message (driverID 2) with the highest id, so newest
        // means newest by id, not by created time.
        for (State.Company c : server.state().companies)
            for (State.Message m : c.messages)
                if (m.driverID == 2 && (last == null || m.messageID > last.messageID))
                    last = m;
        return last;
    }
}
