package com.velrodor.falcontrack.droid.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.OtherDevice;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The chat screen opened from the home screen with a member one follows and is followed by (the
 * other member's phone is an {@link OtherDevice}): texts go to the member's inbox over MQTT in the
 * order typed, a blank one is refused, and the member's answer shows. The member's texts post no
 * notification while the chat is open, and post one once it is left for the background or by Back.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeChatTest {

    private OtherDevice other;

    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    @After
    public void closeOtherDevice() throws Exception {
        if (other != null) other.close();
    }

    @Test
    public void aChatOpenedFromTheHomeScreenSendsTwoTextsInOrderAndReceivesTextsThatNotifyOnlyOnceItIsLeft() throws Exception {
        HomeActivity home = HomeScreenTest.signInWithLocation();
        other = OtherDevice.signUp("Carl Other");
        MemberDTO carl = HomeScreenTest.followEachOther(home, other);
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        other.publishLocation(12.9716, 77.5946);
        HomeScreenTest.await("Carl's location", () -> HomeScreenTest.locationLoaded(carl));
        RecyclerView list = home.findViewById(R.id.recycler_view);
        HomeScreenTest.layout(list);
        list.getChildAt(0).performClick();
        HomeScreenTest.await("Carl's marker", () -> HomeScreenTest.markerPosition(home, carl) != null);

        // the marker's quick info opens the member, whose messenger icon opens the chat
        HomeScreenTest.openMarkerQuickInfo(home, carl).findViewById(R.id.member_info_name_and_status_layout).performClick();
        com.velrodor.falcontrack.droid.ui.users.MemberActivity member =
                AppSession.next(home, com.velrodor.falcontrack.droid.ui.users.MemberActivity.class);
        member.findViewById(R.id.member_quick_info_options_messenger).performClick();
        com.velrodor.messenger.droid.ui.chat.ChatActivity chat =
                AppSession.next(member, com.velrodor.messenger.droid.ui.chat.ChatActivity.class);
        android.widget.EditText compose = chat.findViewById(R.id.messenger_chat_compose_text);
        View send = chat.findViewById(R.id.messenger_chat_send_button);
        RecyclerView messages = chat.findViewById(R.id.messenger_chat_recyclerview);

        // blank text is refused: nothing is shown or sent
        compose.setText("   ");
        send.performClick();
        AppSession.idle();
        assertEquals(0, messages.getAdapter().getItemCount());

        compose.setText("hello");
        send.performClick();
        compose.setText("how are you?");
        send.performClick();
        assertEquals(2, messages.getAdapter().getItemCount());
        HomeScreenTest.await("both texts in Carl's inbox", () -> textsTo(other, me).size() == 2);
        assertEquals(java.util.Arrays.asList("hello", "how are you?"), textsTo(other, me));

        other.sendText(me, "fine, thanks");
        HomeScreenTest.await("Carl's answer shown", () -> messages.getAdapter().getItemCount() == 3);
        assertNull(notified());

        // the app goes to the background: Carl's text notifies; back in front, the chat is silent again
        AppSession.toBackground(chat);
        other.sendText(me, "still there?");
        HomeScreenTest.await("Carl's text notified", () -> "still there?".equals(notified()));
        notifications().cancelAll();
        AppSession.toFront(chat);
        other.sendText(me, "good");
        HomeScreenTest.await("Carl's text shown", () -> messages.getAdapter().getItemCount() == 5);
        assertNull(notified());

        // Back leaves the chat: Carl's next text notifies
        chat.findViewById(R.id.toolbar_navigation_up_layout).performClick();
        AppSession.end(chat);
        other.sendText(me, "bye");
        HomeScreenTest.await("Carl's last text notified", () -> "bye".equals(notified()));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The text of the notification shown, null when none is. */
    private static String notified() {
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        return shown.isEmpty() ? null : String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The texts from this user that arrived in the other member's chat inbox, in order. */
    private static java.util.List<String> textsTo(OtherDevice other, String me) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (OtherDevice.Received received : other.received()) {
            if (received.topic.equals("chat/user/" + other.uuid + "/inbox") && me.equals(received.message.optString("from_uuid"))
                    && !received.message.has("ack_from_uuid") && received.body() != null
                    && received.message.optInt("message_state") != MessageDTO.STATUS_TYPING
                    && received.message.optInt("message_state") != MessageDTO.STATUS_IDLE) {
                texts.add(received.body());
            }
        }
        return texts;
    }

}
