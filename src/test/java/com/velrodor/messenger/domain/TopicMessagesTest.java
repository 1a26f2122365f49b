/*
 * Drives incoming chat messages through the arrived-message processor as JSON-encoded MQTT
 * payloads. It then checks what the conversation list, the inbox store, notifications, published
 * acknowledgements and the message loader make of them. The arrive helper is the single way in: it
 * serializes a message built by the message helper and hands it to a new processor. That processor
 * both starts and commits its own transaction. The two chat tests sign a member in and create the
 * friend's chat topic before any message arrives, because the listener finds topics through the
 * conversation list's deep search. Two smaller tests check topic-path parsing and deep cloning of
 * a located message.
 */
package com.velrodor.messenger.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.job.AsyncToken;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.ConversationListModel;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImLocationDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = MessengerTestApp.class)
public class TopicMessagesTest {

    /**
     * The MQTT listener as Peer2PeerIO is to the processors: topics come from the first topic
     * cache model, the conversation list.
     */
    private static final class ConversationListener extends VanilaObject implements IMqttMessageIOListener {
        /**
         * Every message the processor reports through onMessageArrived, in call order and whether
         * history or not; tests compare its size with the number of arrive calls.
         */
        final List<MessageDTO> arrived = new ArrayList<>();
        @Override public boolean onMigrate(MessageDTO messageDTO) { return false; }
        /**
         * Topic lookups are answered by the conversation list singleton, so the tests create the
         * friend's chat before the first arrival.
         */
        @Override public TopicDTO getTopicByDeepSearch(String topicUuid) { return ConversationListModel.getInstance().getTopicByDeepSearch(topicUuid); }
        @Override public void onMessageArrived(MqttMessageDTO mqttMessage, MessageDTO message, boolean isHistory) { arrived.add(message); }
        @Override public void onMessageDelivered(MqttMessageDTO mqttMessage, MessageDTO message) {}
        @Override public void onMessageSent(MqttMessageDTO mqttMessage, MessageDTO message) {}
        @Override public void onUnidentifiedMessageArrived(MqttMessageDTO mqttMessage, boolean isHistory) {}
    }

    @Test
    public void aChatWithAMemberKeepsItsArrivedMessagesAndReadsThemBackNewestFirst() {
        MessengerTestApp app = (MessengerTestApp) RuntimeEnvironment.getApplication();
        MessagingDAOFactory daoFactory = MessengerTestWorld.open(app);
        MemberDTO me = member("Me");
        MemberDTO friend = member("Friend");
        MessengerTestWorld.signIn(me);
        ConversationListModel conversations = ConversationListModel.getInstance();
        // The singleton list is reset and subscribed before the chat is stored, so the assertion
        // below can see the stored chat join it.
        conversations.reset();
        conversations.subscribeToEvents();

        TopicDTO chat = new ChannelModel().getMemberChatTopic(friend);
        // The member chat's channel is an inbox path built from the friend's uuid.
        assertEquals("chat/user/" + friend.member_uuid + "/inbox", TopicModel.getInstance().getTopicChannel(chat));
        TopicDTO listed = conversations.getTopicFor(friend.member_uuid);
        assertNotNull("the stored chat joins the conversation list", listed);

        ConversationListener listener = new ConversationListener();
        // A base time one minute in the past. The three messages are stamped t0+1000, t0 and
        // t0+2000 and arrive in that order, so arrival order differs from creation order.
        long t0 = System.currentTimeMillis() - 60000;
        arrive(listener, me, message(friend, me, "second", t0 + 1000));
        arrive(listener, me, message(friend, me, "first", t0));
        arrive(listener, me, message(friend, me, "third", t0 + 2000));
        assertEquals(3, listener.arrived.size());

        // each arrival lands in the friend's chat, as its latest message, counted unread
        assertSame(listed, conversations.getTopicByDeepSearch(friend.member_uuid));
        assertEquals("third", body(listed.latestMessage));
        assertEquals(3, listed.latestMessage.topic_message_unread_count);
        assertTrue(TopicModel.getInstance().isTopicUnread(listed));
        // The inbox row is keyed by the friend's uuid and the listed chat's path, and carries the
        // same unread count of three as the in-memory topic.
        MessageDTO inbox = daoFactory.getInboxDAO().getRecord(friend.member_uuid, listed.topic_path);
        assertEquals(3, inbox.topic_message_unread_count);
        assertEquals(3, app.postedNotifications.size());

        // and each is acknowledged as received on the friend's inbox channel
        List<MqttMessageDTO> acks = MessengerTestWorld.publishedMqttMessages();
        assertEquals(3, acks.size());
        for (MqttMessageDTO ack : acks) assertEquals(listed.topic_path, ack.topic);

        // The loader returns at once with a token whose result is filled later, so the test polls
        // the world until the result is non-null before reading it.
        final AsyncToken<IGenericList<MessageDTO>> token = MessageLoader.getInstance().loadMessageListEarly(listed, null, null);
        MessengerTestWorld.await(() -> token.result != null);
        List<String> bodies = new ArrayList<>();
        for (MessageDTO message : token.result) bodies.add(body(message));
        // Loaded order follows creation time, newest first: third (t0+2000), second (t0+1000),
        // first (t0), even though first arrived second.
        assertEquals(List.of("third", "second", "first"), bodies);
    }

    @Test
    public void aTypingMessageHoldsTheInboxUntilCancelledThenTheLatestStoredMessageReturns() {
        MessengerTestApp app = (MessengerTestApp) RuntimeEnvironment.getApplication();
        MessagingDAOFactory daoFactory = MessengerTestWorld.open(app);
        MemberDTO me = member("Me");
        MemberDTO friend = member("Friend");
        MessengerTestWorld.signIn(me);
        ConversationListModel.getInstance().reset();
        TopicDTO chat = new ChannelModel().getMemberChatTopic(friend);
        ConversationListener listener = new ConversationListener();

        // A plain message five seconds old arrives first, so it is the one stored message the chat
        // can fall back to.
        arrive(listener, me, message(friend, me, "hello", System.currentTimeMillis() - 5000));
        MessageDTO typing = message(friend, me, "...", System.currentTimeMillis());
        // State 1 is set after building, replacing the 5 the message helper gives every message.
        typing.message_state = 1;
        arrive(listener, me, typing);
        TopicDTO listed = ConversationListModel.getInstance().getTopicFor(friend.member_uuid);
        // The state-1 message becomes the chat's latest, yet the unread count stays at one, from
        // the earlier message alone.
        assertEquals(1, listed.latestMessage.message_state);
        assertEquals(1, listed.latestMessage.topic_message_unread_count);

        MessageDTO cancelled = message(friend, me, "...", System.currentTimeMillis());
        // Reusing the typing message's uuid makes this arrival refer to that message rather than
        // add a new one; its state 0 is what the test calls cancelling.
        cancelled.message_uuid = typing.message_uuid;
        cancelled.message_state = 0;
        arrive(listener, me, cancelled);
        // After the cancel, the latest message reverts to the earlier stored one, now carrying
        // state 8. The unread count is unchanged at one.
        assertEquals("hello", body(listed.latestMessage));
        assertEquals(8, listed.latestMessage.message_state);
        assertEquals(1, listed.latestMessage.topic_message_unread_count);
        // Here the inbox row is read with the uuid and path of the topic that getMemberChatTopic
        // returned.
        assertEquals("hello", body(daoFactory.getInboxDAO().getRecord(chat.topic_uuid, chat.topic_path)));
    }

    @Test
    public void aTopicUuidIsReadFromInboxAndFollowerPaths() {
        MessengerTestWorld.open((MessengerTestApp) RuntimeEnvironment.getApplication());
        TopicModel topics = TopicModel.getInstance();
        // For the two inbox forms the uuid is the segment after user or room; for a followers path
        // it is the final segment, after followers.
        assertEquals("u1", topics.getTopicUuidFromTopicPath("chat/user/u1/inbox"));
        assertEquals("r1", topics.getTopicUuidFromTopicPath("chat/room/r1/inbox"));
        assertEquals("f1", topics.getTopicUuidFromTopicPath("chat/room/owner/inbox/followers/f1"));
    }

    @Test
    public void aCopiedLocationMessageKeepsItsText() {
        MessengerTestWorld.open((MessengerTestApp) RuntimeEnvironment.getApplication());
        MessageDTO message = message(member("Friend"), member("Me"), "here", System.currentTimeMillis());
        MessageTypeImLocationDTO located = new MessageTypeImLocationDTO();
        located.body = "on my way";
        located.location_list = new GenericList<>();
        located.location_list.add(new LocationDTO());
        message.typedDTO = located;

        // The clone must keep the located subtype: both equality of typedDTO and the body read
        // through the im cast are checked.
        MessageDTO copy = message.deepClone();
        assertEquals("on my way", body(copy));
        assertEquals(located, copy.typedDTO);
    }

    private static void arrive(ConversationListener listener, MemberDTO me, MessageDTO message) {
        // The enricher runs before serializing, so the JSON carries the message in the form
        // depleteMessageDTO leaves it.
        MessageTypeEnricher.depleteMessageDTO(message);
        MqttMessageDTO mqttMessage = new MqttMessageDTO();
        mqttMessage.topic = message.topic_path;
        // The MQTT payload is the message's JSON as bytes, on the message's own topic path.
        mqttMessage.message = JSONUtils.toJson(message).getBytes();
        // A new processor is made for each arrival. The client id passed is the user's uuid with a
        // device suffix, which differs from the sender's phone-suffixed client id. Passing both
        // transaction flags makes each call start and commit a transaction of its own.
        new ArrivedMessageProcessor(false, System.currentTimeMillis()).processArrivedMessage(mqttMessage, null, listener,
                me.member_uuid, me.member_uuid + "_device", MessageLoader.START_TRANSACTION | MessageLoader.COMMIT_TRANSACTION);
    }

    /**
     * A message the friend sent to the user's own inbox, in state 5 (sent).
     */
    private static MessageDTO message(MemberDTO from, MemberDTO to, String text, long createdAt) {
        MessageDTO message = new MessageDTO();
        // A random uuid per message, so each call makes a distinct message unless the caller
        // overwrites it, as the cancel step does.
        message.message_uuid = UUID.randomUUID().toString();
        message.topic_uuid = to.member_uuid;
        message.topic_path = "chat/user/" + to.member_uuid + "/inbox";
        message.from_uuid = from.member_uuid;
        message.from_display_name = from.member_display_name;
        message.from_client_id = from.member_uuid + "_phone";
        message.message_type = 0;
        message.message_state = 5;
        message.created_datetime = createdAt;
        message.updated_datetime = createdAt;
        // The text lives in an im typed DTO, which the body helper casts back to read it.
        MessageTypeImDTO im = new MessageTypeImDTO();
        im.body = text;
        message.typedDTO = im;
        return message;
    }

    private static MemberDTO member(String name) {
        MemberDTO member = new MemberDTO();
        member.member_uuid = UUID.randomUUID().toString();
        member.member_display_name = name;
        // Random five-digit suffix: Math.random() in [0,1) times 90000 plus 10000 truncates to
        // 10000..99999, so the number always has the same length.
        member.member_mobile = "+4470000" + (int) (Math.random() * 90000 + 10000);
        return member;
    }

    private static String body(MessageDTO message) {
        // Throws ClassCastException for any message whose typed DTO is not an im DTO or a subtype
        // of it.
        return ((MessageTypeImDTO) message.typedDTO).body;
    }
}
