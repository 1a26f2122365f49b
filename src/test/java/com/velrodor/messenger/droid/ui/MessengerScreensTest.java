/*
 * End-to-end screen tests that start a local backend once, sign a user in through the home screen
 * and drive the real activities under Robolectric. Meanwhile, ChatPeer objects act as other
 * members' phones on the MQTT broker. Each test reaches a screen by clicking views found through
 * their row tags or ids, then waits with AppSession.await for effects that cross the broker, such
 * as a peer receiving text or a read receipt coming back. The helpers share three patterns: find a
 * RecyclerView row by its tag, take an item from the contextual action bar found in the window's
 * view tree, and collect the next started activity with AppSession.next. The attachment tests
 * write their files to the emulated external storage before the chat opens, and fetch uploaded
 * copies back by their attachment URL.
 */
package com.velrodor.messenger.droid.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.ChatPeer;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.droid.ui.users.MemberActivity;
import com.velrodor.falcontrack.droid.ui.users.MemberListActivity;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.IApplication;
import com.velrodor.messenger.domain.PubSubTransceiver;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.droid.ui.chat.ChatActivity;
import com.velrodor.messenger.droid.ui.chat.ChatMessageActivity;
import com.velrodor.messenger.droid.ui.filecurator.FileCuratorActivity;
import com.velrodor.messenger.droid.ui.filecurator.FileListActivity;
import com.velrodor.messenger.droid.ui.topic.ForwardToListActivity;
import com.velrodor.messenger.droid.ui.topic.MediaActivity;
import com.velrodor.messenger.droid.ui.topic.MediaListFragment;
import com.velrodor.messenger.droid.ui.topic.TopicInfoActivity;
import com.velrodor.messenger.viewmodel.MediaModel;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.TopicDAO;
import com.velrodor.messenger.droid.ui.topic.StarredMessagesActivity;
import com.velrodor.messenger.sync.dtos.MessageTypeImDTO;
import com.velrodor.messenger.viewmodel.ChatOptionsModel;
import com.velrodor.messenger.viewmodel.ForwardToListItemModel;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.FolderDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * The messenger's screens as a signed-in user reaches them: the chat with another member (opened
 * from the drawer's Users list and the member's screen), whose phone is on the broker, and the
 * screens the chat opens; and the user's own topic, opened from the drawer's Messenger.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerScreensTest {

    @BeforeClass
    public static void startBackend() {
        // Started once for the class, before any test signs anyone up or in.
        LocalBackend.start();
    }

    @Test
    public void aMessagesInfoShowsWhenItWasDeliveredAndRead() throws Exception {
        // A new phone number for each peer and each signed-in user keeps one test's members apart
        // from another's.
        ChatPeer ravi = ChatPeer.signUp("+91" + AppSession.newPhoneNumber(), "Ravi");
        HomeActivity home = signInSeenBy(ravi);
        ChatActivity chat = openChat(home, "Ravi");

        send(chat, "hello Ravi");
        AppSession.await("the message on Ravi's phone", () -> ravi.receivedText("hello Ravi") != null);
        JSONObject received = ravi.receivedText("hello Ravi");
        // The peer reports received and then read; the test waits below until the read state
        // reaches the chat's copy of the message.
        ravi.acknowledge(received, MessageDTO.STATUS_RECEIVED_OR_UNREAD);
        ravi.acknowledge(received, MessageDTO.STATUS_READ);
        AppSession.await("the read receipt", () -> message(chat, "hello Ravi").message_state == MessageDTO.STATUS_READ);
        // Looked up again after the wait, from the row tags, so the object tested is the one the
        // chat now shows.
        MessageDTO sent = message(chat, "hello Ravi");

        ChatMessageActivity info = longPressThen(chat, sent, R.id.menu_info, ChatMessageActivity.class);
        assertNotEquals("---", text(info, R.id.messenger_postitem_textview_for_delivered_time));
        assertNotEquals("---", text(info, R.id.messenger_postitem_textview_for_read_time));
        assertEquals("Seen", text(info, R.id.messenger_postitem_textview_for_read_status));
        assertTrue("the message itself", shows(info.getWindow().getDecorView(), "hello Ravi"));
        // The item's time is the creation time in 12-hour form with AM or PM in the US locale; for
        // example 14:05 shows as 02:05 PM.
        assertEquals(new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(sent.created_datetime)),
                text(info, R.id.messenger_chat_item_time));
    }

    @Test
    public void twoStarredMessagesShowInTheStarredListAndOneIsUnstarred() throws Exception {
        ChatPeer ravi = ChatPeer.signUp("+91" + AppSession.newPhoneNumber(), "Ravi");
        ChatActivity chat = openChat(signInSeenBy(ravi), "Ravi");
        // Three messages are sent in order, and the wait is for the last one to reach the peer.
        for (String text : new String[]{"first", "second", "third"}) send(chat, text);
        AppSession.await("all three sent", () -> ravi.receivedText("third") != null);

        // Only first and third are starred, each by its own long press and the contextual star
        // item.
        for (String text : new String[]{"first", "third"}) {
            longPress(chat, message(chat, text));
            contextualItem(chat, R.id.menu_favourite);
        }
        StarredMessagesActivity starred = starredList(chat);
        // The starred list shows the later message first: third above first.
        assertEquals(Arrays.asList("third", "first"), bodies(starred));

        // a long press selects one; the bar's star takes it off
        View third = AppSession.rows(starred.findViewById(R.id.messenger_starred_messages_recyclerview)).get(0);
        // The long press selects the row, and the contextual bar then appears over the starred
        // screen.
        third.performLongClick();
        AppSession.idle();
        // The star is a custom action view, so its inner icon is clicked rather than the menu item
        // being performed.
        contextualActionView(starred, R.id.menu_favourite).findViewById(R.id.messenger_menu_imageview_for_favicon).performClick();
        AppSession.idle();
        assertEquals(Arrays.asList("first"), bodies(starred));
        starred.finish();
        // Reopening the starred list from the chat after finishing shows what was stored, which
        // must now be first alone.
        AppSession.await("the star off in storage", () -> bodies(starredList(chat)).equals(Arrays.asList("first")));
    }

    @Test
    public void aMessageIsForwardedToTwoOtherChats() throws Exception {
        ChatPeer ravi = ChatPeer.signUp("+91" + AppSession.newPhoneNumber(), "Ravi");
        ChatPeer asha = ChatPeer.signUp("+91" + AppSession.newPhoneNumber(), "Asha");
        ChatPeer kiran = ChatPeer.signUp("+91" + AppSession.newPhoneNumber(), "Kiran");
        HomeActivity home = signInSeenBy(ravi, asha, kiran);
        // chats with Asha and Kiran exist already
        openChat(home, "Asha").finish();
        openChat(home, "Kiran").finish();
        ChatActivity chat = openChat(home, "Ravi");
        send(chat, "dinner at 8");
        AppSession.await("the message on Ravi's phone", () -> ravi.receivedText("dinner at 8") != null);

        ForwardToListActivity forward = longPressThen(chat, message(chat, "dinner at 8"), R.id.menu_forward, ForwardToListActivity.class);
        RecyclerView topics = forward.findViewById(R.id.messenger_forward_to_recycler_view);
        // Rows are matched by the display name on their tag's topic, and the last matching row
        // wins. Clicking each header selects that chat.
        for (String name : new String[]{"Asha", "Kiran"}) {
            View row = null;
            for (View candidate : AppSession.rows(topics)) {
                if (name.equals(((ForwardToListItemModel) candidate.getTag()).topicDTO.topic_display_name)) row = candidate;
            }
            assertNotNull("no chat " + name, row);
            row.findViewById(R.id.messenger_forward_to_list_header_content).performClick();
            AppSession.idle();
        }
        // The floating button sends to every selected chat; the wait covers both peers.
        forward.findViewById(R.id.messenger_forward_to_fab).performClick();
        AppSession.await("the forward sent to both", () -> asha.receivedText("dinner at 8") != null && kiran.receivedText("dinner at 8") != null);
        // The forward screen has finished itself by the time both copies arrived.
        assertTrue(forward.isFinishing());
        // The copy reaching the second peer travels on that peer's own inbox path.
        assertEquals("chat/user/" + asha.uuid + "/inbox", asha.receivedText("dinner at 8").getString("topic_path"));
        // The original peer still holds exactly one original copy, so the forward sent nothing
        // back to the chat it came from.
        assertEquals(1, count(ravi, "dinner at 8"));
    }

    @Test
    public void aPictureAndADocumentPickedInTheFileCuratorReachTheOtherMember() throws Exception {
        // Files are written under the emulated external storage before signing in, so the file
        // curator can list them in its folders.
        File storage = Environment.getExternalStorageDirectory();
        write(new File(storage, "DCIM/Camera/beach.jpg"), jpeg());
        byte[] document = "%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 595 842] >> endobj\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        write(new File(storage, "Download/plan.pdf"), document);
        ChatPeer ravi = ChatPeer.signUp("+91" + AppSession.newPhoneNumber(), "Ravi");
        ChatActivity chat = openChat(signInSeenBy(ravi), "Ravi");

        // Both files are picked before a single send, so they leave in one message.
        pick(chat, "Gallery", "Camera", "beach.jpg");
        pick(chat, "Document", "Download", "plan.pdf");
        chat.findViewById(R.id.messenger_chat_send_button).performClick();

        // the chat's rows are laid out as the screen draws them
        AppSession.await("the message with both files on Ravi's phone",
                () -> !AppSession.rows(chat.findViewById(R.id.messenger_chat_recyclerview)).isEmpty() && attachments(ravi).size() == 2);
        // Keyed in a sorted map, so the names come back alphabetically whatever order the parts
        // arrived in.
        Map<String, JSONObject> attachments = attachments(ravi);
        assertEquals(Arrays.asList("beach.jpg", "plan.pdf"), new ArrayList<>(attachments.keySet()));
        // each is fetched from the S3 stand-in as it left the device: the picture as the app recompressed it
        byte[] uploadedPicture = download(attachments.get("beach.jpg").getString("attachment_url"));
        // Only the first two bytes, the JPEG start-of-image marker, are checked for the picture,
        // since the app recompresses it. The document must come back byte for byte.
        assertEquals((byte) 0xFF, uploadedPicture[0]);
        assertEquals((byte) 0xD8, uploadedPicture[1]);
        assertArrayEquals(document, download(attachments.get("plan.pdf").getString("attachment_url")));
    }

    @Test
    public void theChatsMediaShowsByType() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        write(new File(storage, "DCIM/Camera/beach.jpg"), jpeg());
        write(new File(storage, "Download/plan.pdf"), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        ChatPeer ravi = ChatPeer.signUp("+91" + AppSession.newPhoneNumber(), "Ravi");
        ChatActivity chat = openChat(signInSeenBy(ravi), "Ravi");
        pick(chat, "Gallery", "Camera", "beach.jpg");
        pick(chat, "Document", "Download", "plan.pdf");
        chat.findViewById(R.id.messenger_chat_send_button).performClick();
        AppSession.await("both files sent", () -> !AppSession.rows(chat.findViewById(R.id.messenger_chat_recyclerview)).isEmpty()
                && attachments(ravi).size() == 2);

        TopicInfoActivity info = topicInfo(chat);
        info.findViewById(R.id.messenger_topic_info_media_count).performClick();
        // Clicking the media count opens the media screen, which has one tab per media type.
        MediaActivity media = AppSession.next(info, MediaActivity.class);
        TabLayout tabs = media.findViewById(R.id.messenger_media_tab_view);
        List<String> shown = new ArrayList<>();
        // Each tab is selected and the looper idled before reading, so the shown page belongs to
        // that tab. Each entry reads as title, colon and the list of file names.
        for (int tab = 0; tab < tabs.getTabCount(); tab++) {
            tabs.getTabAt(tab).select();
            AppSession.idle();
            shown.add(((TextView) tabs.getTabAt(tab).getCustomView().findViewById(R.id.topic_tab_title)).getText() + ": " + mediaShown(media));
        }
        // The picture is listed only under photos, the document only under documents, and the
        // video tab stays empty.
        assertEquals(Arrays.asList("Photos: [beach.jpg]", "Videos: []", "Documents: [plan.pdf]"), shown);
    }

    @Test
    public void theUsersOwnTopicFromTheDrawerTakesANewSubjectInItsInfoButNotAnEmptyOne() throws Exception {
        TopicInfoActivity info = ownTopicInfo("Mira");
        // the user is the admin of the topic, so its header offers the subject to change
        View header = info.findViewById(R.id.messenger_topicinfo_floating_header_view);
        TextView subject = header.findViewById(R.id.expandable_header_view_title);
        // An empty subject is refused: a toast asks for a name and the title keeps its earlier
        // text.
        rename(header, "");
        assertEquals("Please enter Topic Name.", ShadowToast.getTextOfLatestToast());
        assertEquals("followers", subject.getText().toString());
        // a follower's phone listens on the topic
        String path = MessengerFactory.getInstance().getChannelModel().getUserTopic(2).topic_path;
        // Copy-on-write because the MQTT client's callback thread appends while the await below
        // reads the list.
        List<String> heard = new CopyOnWriteArrayList<>();
        // A separate MQTT client listens at QoS 1 on the topic path, with a client id derived from
        // the path's hash. It subscribes before the rename, so the update published by that rename
        // can be heard.
        MqttClient follower = new MqttClient(System.getProperty("falcontrack.mqtt.server"), "follower_of_" + path.hashCode(), new MemoryPersistence());
        follower.connect();
        follower.subscribe(path, 1, (topic, message) -> heard.add(new String(message.getPayload(), StandardCharsets.UTF_8)));

        rename(header, "Mira and friends");
        assertEquals("Mira and friends", subject.getText().toString());
        TopicDAO topics = ((MessagingDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory()).getTopicDAO();
        // Both the stored display name and a heard payload mentioning the sync-in DTO type and the
        // new subject are awaited.
        AppSession.await("the new subject stored and sent on the topic", () -> "Mira and friends".equals(topics.getRecordByPath(path).topic_display_name)
                && heard.stream().anyMatch(payload -> payload.contains("TopicListSyncInDTO") && payload.contains("Mira and friends")));
        follower.disconnect();

        // the encryption row's notice is only acknowledged: OK closes it and the user stays on the topic
        info.findViewById(R.id.messenger_manage_group_for_encryption_container).performClick();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button only dismisses: the screen stays open and the topic row remains
        // stored.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppSession.idle();
        assertFalse(notice.isShowing());
        assertFalse(info.isFinishing());
        assertNotNull(topics.getRecordByPath(path));
    }

    @Test
    public void theTopicsEditIconShowsAgainWhenItsEditOptionsComeBack() throws Exception {
        TopicInfoActivity info = ownTopicInfo("Mira");
        View header = info.findViewById(R.id.messenger_topicinfo_floating_header_view);
        // the header's edit options go and come back, as the topic's admin rights change
        info.updateEditOptionsInToolbar(false);
        assertFalse(header.findViewById(R.id.messenger_topicinfo_edit_icon).isShown());
        info.updateEditOptionsInToolbar(true);
        rename(header, "Mira and friends");
        assertEquals("Mira and friends", ((TextView) header.findViewById(R.id.expandable_header_view_title)).getText().toString());
    }

    // ---------------------------------------------------------------------------------------------

    /** Signs a new user in whom these members can see, as an earlier install left it on the server. */
    private static HomeActivity signInSeenBy(ChatPeer... members) throws Exception {
        // The earlier install, seen by these members, is set up on the server for the same phone
        // number before the new user signs in with it.
        String phone = AppSession.newPhoneNumber();
        ChatPeer.earlierInstall("+91" + phone, members);
        return AppSession.signIn(phone, "Mira");
    }

    /** Signs a new user in and opens the info of the user's own topic from the drawer's messenger item. */
    private static TopicInfoActivity ownTopicInfo(String name) throws Exception {
        // The drawer's messenger item is triggered through the navigation menu after sign-in, then
        // the user's chat is taken as the next screen and its info opened.
        HomeActivity home = AppSession.signIn(AppSession.newPhoneNumber(), name);
        ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu().performIdentifierAction(R.id.nav_messenger, 0);
        return topicInfo(AppSession.next(home, ChatActivity.class));
    }

    /** The drawer's Users, the member's row and its detail icon, then the chat icon on the member's screen. */
    private static ChatActivity openChat(HomeActivity home, String name) {
        ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu().performIdentifierAction(R.id.nav_users, 0);
        // The drawer's Users item is triggered through the navigation menu, and the member list is
        // the next screen started from home.
        MemberListActivity users = AppSession.next(home, MemberListActivity.class);
        RecyclerView list = users.findViewById(R.id.tracker_recyclerview_for_more_member_list);
        View row = null;
        for (View candidate : AppSession.rows(list)) {
            if (name.equals(((MemberDTO) candidate.getTag()).member_display_name)) row = candidate;
        }
        assertNotNull("no member " + name, row);
        // the row opens; its detail icon leads to the member's screen
        row.performClick();
        AppSession.idle();
        row.findViewById(R.id.home_member_detail_info_icon).performClick();
        MemberActivity member = AppSession.next(users, MemberActivity.class);
        member.findViewById(R.id.member_quick_info_options_messenger).performClick();
        ChatActivity chat = AppSession.next(member, ChatActivity.class);
        // The chat's header must show the member's name, confirming the right chat opened.
        assertEquals(name, text(chat, R.id.toolbar_header_text));
        // the app listens on the user's inbox once the broker confirms it, as after any start
        String inbox = "chat/user/" + MessengerFactory.getInstance().getUserModel().getUser().user_uuid + "/inbox";
        PubSubTransceiver transceiver = (PubSubTransceiver) ((IApplication) RuntimeEnvironment.getApplication()).newOrGetPubSubTransceiver();
        // Returning only after the inbox is subscribed means later waits on receipts start with
        // the app already listening.
        AppSession.await("the inbox subscribed", () -> transceiver.getSubscribedDataChannels().contains(inbox));
        return chat;
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.messenger_chat_compose_text)).setText(text);
        // After the compose text is set, send is clicked and the main looper idled, so work posted
        // by the send runs before the caller continues.
        chat.findViewById(R.id.messenger_chat_send_button).performClick();
        AppSession.idle();
    }

    /** The shown message with this text (its row's tag). */
    private static MessageDTO message(ChatActivity chat, String body) {
        for (View row : AppSession.rows(chat.findViewById(R.id.messenger_chat_recyclerview))) {
            MessageDTO message = (MessageDTO) row.getTag();
            // Rows without a tag or with a non-text typed DTO are skipped; the first row whose
            // body matches is returned.
            if (message != null && message.typedDTO instanceof MessageTypeImDTO
                    && body.equals(((MessageTypeImDTO) message.typedDTO).body)) return message;
        }
        throw new AssertionError("no message " + body);
    }

    private static View row(ChatActivity chat, MessageDTO message) {
        for (View row : AppSession.rows(chat.findViewById(R.id.messenger_chat_recyclerview))) {
            // Matched by identity, so the message must be the object message() took from a row
            // tag, not a copy.
            if (row.getTag() == message) return row;
        }
        throw new AssertionError("no row for " + message);
    }

    /** Long-presses the message's row, then takes this item of the contextual bar; the screen it opens. */
    private static <T extends Activity> T longPressThen(ChatActivity chat, MessageDTO message, int item, Class<T> screen) {
        // The contextual item is taken after the long press starts selection; the screen it opens
        // is then collected from the chat.
        longPress(chat, message);
        contextualItem(chat, item);
        return AppSession.next(chat, screen);
    }

    private static void longPress(ChatActivity chat, MessageDTO message) {
        row(chat, message).performLongClick();
        AppSession.idle();
    }

    /** Takes the item of the contextual action bar shown over the screen (shown or in its overflow). */
    private static void contextualItem(Activity screen, int item) {
        ActionMenuView menu = AppSession.find(findContextBar(screen.getWindow().getDecorView()), ActionMenuView.class);
        assertNotNull("no contextual action bar", menu);
        // The item must be visible before it is triggered; performIdentifierAction also reaches
        // items kept in the overflow.
        assertTrue(menu.getMenu().findItem(item).isVisible());
        menu.getMenu().performIdentifierAction(item, 0);
        AppSession.idle();
    }

    private static ActionBarContextView findContextBar(View view) {
        // Depth-first over the view tree: the first visible contextual bar wins, and null means
        // none is shown.
        if (view instanceof ActionBarContextView && view.getVisibility() == View.VISIBLE) return (ActionBarContextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionBarContextView found = findContextBar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The rest of the chat's toolbar (beside the up arrow) opens the topic's info. */
    private static TopicInfoActivity topicInfo(ChatActivity chat) {
        ((View) chat.findViewById(R.id.toolbar_navigation_up_layout).getParent()).performClick();
        // The click above goes to the parent of the up-arrow layout, the toolbar area beside it;
        // the info screen is then taken as the next activity.
        return AppSession.next(chat, TopicInfoActivity.class);
    }

    /** The header's edit icon, then the subject typed into its dialog and saved. */
    private static void rename(View header, String subject) {
        View edit = header.findViewById(R.id.messenger_topicinfo_edit_icon);
        // The icon must be shown to rename, so the test fails here if the edit options are hidden.
        assertTrue(edit.isShown());
        edit.performClick();
        // The dialog is the latest one Robolectric tracked, so no other dialog may open between
        // the click and this read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.messenger_topic_subject_edittext)).setText(subject);
        dialog.findViewById(R.id.messenger_topic_info_save).performClick();
        AppSession.idle();
    }

    /** The names of the files the media screen's shown page lists. */
    private static List<String> mediaShown(MediaActivity media) {
        for (Fragment page : media.getSupportFragmentManager().getFragments()) {
            // The shown page is the MediaListFragment with the user-visible hint and a created
            // view; a hidden list counts as an empty page.
            if (page instanceof MediaListFragment && page.getUserVisibleHint() && page.getView() != null) {
                List<String> names = new ArrayList<>();
                RecyclerView list = page.getView().findViewById(R.id.media_list);
                if (list.getVisibility() != View.VISIBLE) return names;
                for (View row : AppSession.rows(list)) {
                    MediaModel model = (MediaModel) row.getTag();
                    // Rows without a media model or attachment are left out; names come from the
                    // attachment's human-readable name.
                    if (model != null && model.attachmentDTO != null) names.add(model.attachmentDTO.human_readable_file_name);
                }
                return names;
            }
        }
        throw new AssertionError("no page shown");
    }

    /** The chat's attach menu, the option, then the folder and the file in the file curator, sent back to the chat. */
    private static void pick(ChatActivity chat, String option, String folder, String file) {
        // Opens the attach menu through the shadow, then finds the option cell by its model's
        // title; the last match wins.
        shadowOf(chat).clickMenuItem(R.id.menu_attach);
        AppSession.idle();
        View optionCell = null;
        for (View cell : AppSession.rows(chat.findViewById(R.id.messenger_chat_attachment_list))) {
            if (option.equals(((ChatOptionsModel) cell.getTag()).mTitle)) optionCell = cell;
        }
        assertNotNull("no option " + option, optionCell);
        optionCell.performClick();
        FileCuratorActivity curator = AppSession.next(chat, FileCuratorActivity.class);
        RecyclerView folders = curator.findViewById(R.id.messenger_file_curator_list);
        // The folder list fills asynchronously, so the folder row is awaited before it is clicked.
        AppSession.await("the folders", () -> tagged(folders, FolderDTO.class, f -> folder.equals(f.name)) != null);
        tagged(folders, FolderDTO.class, f -> folder.equals(f.name)).performClick();
        AppSession.idle();
        // The intent is peeked before next() takes the file list, so it can be paired with the
        // file list's result below.
        Intent toFiles = shadowOf(curator).peekNextStartedActivity();
        FileListActivity files = AppSession.next(curator, FileListActivity.class);
        tagged(files.findViewById(R.id.messenger_file_curator_list), AttachmentDTO.class, a -> file.equals(a.attachment_name)).performClick();
        AppSession.idle();
        // Taking the Menu.FIRST item of the file list's contextual bar must finish the file list.
        contextualItem(files, Menu.FIRST);
        assertTrue(files.isFinishing());
        // the curator closes on the file list's answer
        shadowOf(curator).receiveResult(toFiles, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        assertTrue(curator.isFinishing());
    }

    private static <T> View tagged(RecyclerView list, Class<T> type, java.util.function.Predicate<T> which) {
        for (View row : AppSession.rows(list)) {
            // The type check guards the cast, so rows tagged with other types are skipped; null is
            // returned when no row matches.
            if (type.isInstance(row.getTag()) && which.test(type.cast(row.getTag()))) return row;
        }
        return null;
    }

    /**
     * The attachments that reached the member's phone, by name, from the sent message and its
     * parts (a message with several files goes out in parts, one file each).
     */
    private static Map<String, JSONObject> attachments(ChatPeer peer) {
        Map<String, JSONObject> byName = new TreeMap<>();
        for (JSONObject message : peer.inbox) {
            JSONObject content = ChatPeer.content(message);
            // Messages whose content is missing or has no attachment list add nothing.
            JSONArray list = content == null ? null : content.optJSONArray("attachment_list");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject attachment = list.optJSONObject(i);
                // Only attachments with a URL count, so an entry not yet uploaded is skipped; a
                // later entry with the same name replaces an earlier one.
                if (!attachment.optString("attachment_url").isEmpty()) {
                    byName.put(attachment.optString("human_readable_file_name"), attachment);
                }
            }
        }
        return byName;
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, ending the loop; the 8192-byte buffer is
            // reused for each chunk.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** A small JPEG picture, as a camera leaves one. */
    private static byte[] jpeg() throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // A gradient with red 4x (0..252), green 5y (0..235) and blue fixed at 0x80, so each
        // channel fits its byte; pixel (63, 47) is red 252, green 235.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 0x80);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void write(File file, byte[] bytes) throws Exception {
        // Parent folders are created first, since DCIM/Camera or Download may not exist yet in the
        // emulated storage.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static StarredMessagesActivity starredList(ChatActivity chat) {
        // The starred screen is opened from the chat's menu and taken as the next activity.
        shadowOf(chat).clickMenuItem(R.id.menu_starred);
        return AppSession.next(chat, StarredMessagesActivity.class);
    }

    /** The bodies of the starred list's rows, top first. */
    private static List<String> bodies(StarredMessagesActivity starred) {
        List<String> bodies = new ArrayList<>();
        for (View row : AppSession.rows(starred.findViewById(R.id.messenger_starred_messages_recyclerview))) {
            bodies.add(((MessageTypeImDTO) ((MessageDTO) row.getTag()).typedDTO).body);
        }
        return bodies;
    }

    private static int count(ChatPeer peer, String body) {
        int count = 0;
        for (JSONObject message : peer.inbox) {
            JSONObject content = ChatPeer.content(message);
            // Counts original copies only: messages with this body, no ack_from_uuid and the
            // send-waiting state, so acknowledgements are left out.
            if (content != null && body.equals(content.optString("body")) && message.optString("ack_from_uuid").isEmpty()
                    && message.optInt("message_state") == MessageDTO.STATUS_SEND_WAITING) count++;
        }
        return count;
    }

    /** The action view of an item of the contextual action bar shown over the screen. */
    private static View contextualActionView(Activity screen, int item) {
        ActionMenuView menu = AppSession.find(findContextBar(screen.getWindow().getDecorView()), ActionMenuView.class);
        assertNotNull("no contextual action bar", menu);
        // Returns the item's action view, which the caller clicks into.
        return menu.getMenu().findItem(item).getActionView();
    }

    private static boolean shows(View view, String text) {
        // Non-breaking spaces become spaces and the text is trimmed before comparing, so a padded
        // label still matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().replace('\u00A0', ' ').trim())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertNotEquals(String unexpected, String actual) {
        // Delegates to JUnit's assertNotEquals for two strings.
        org.junit.Assert.assertNotEquals(unexpected, actual);
    }
}
