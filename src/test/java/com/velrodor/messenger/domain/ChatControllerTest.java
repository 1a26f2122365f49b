/*
 * Drives ChatController against a proxy IChatView through one full exchange. Two texts are typed
 * and sent; their order is then checked both in the shown list (newest at index 0) and among the
 * MQTT messages captured by MessengerTestWorld's recording sync adapter. A reply is built as an
 * MQTT payload and fed straight to ArrivedMessageProcessor, and visiting its row must publish a
 * read acknowledgement. The setup order matters: the world is opened, the user is stored and the
 * user model reset, the user is signed in, and the processing models are registered before the
 * controller is created. The incoming MQTT queue is a proxy that answers null, so the reply
 * reaches the app only through the direct call.
 */
package com.velrodor.messenger.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.IMqttInQueue;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.velrodor.messenger.controllers.ChatController;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.ConversationListModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.domain.subscriptions.NewMessageProcessingModel;
import com.velrodor.messenger.domain.subscriptions.UserModel;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;
import com.velrodor.messenger.views.IChatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The chat screen's presenter on the messenger domain: what is typed goes out through the
 * OutMessagePool to the other member's inbox, and what arrives from the other member joins the
 * conversation on top and is read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessengerTestApp.class)
public class ChatControllerTest {

    /** The view's calls, by method name, with the list the messages are shown from. */
    private static final class ViewRecord {
        /**
         * Names are kept in call order, but the test only checks whether a name is present.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Holds the last list passed to setDataModel or notifyDataModelRangeInserted; index 0 is
         * the newest message.
         */
        IGenericList<MessageDTO> shownMessages;
        /**
         * Stays null until setSendButtonEnabled is called, and the asserts unbox it, so the
         * controller must have called it before each check.
         */
        Boolean sendButtonEnabled;
    }

    @Test
    public void textSentToAMemberReachesTheirInboxInOrderAndAReplyJoinsOnTopAndIsRead() {
        // The cast holds because @Config makes MessengerTestApp the Robolectric application.
        MessengerTestApp app = (MessengerTestApp) RuntimeEnvironment.getApplication();
        MessagingDAOFactory daoFactory = MessengerTestWorld.open(app);
        UserDTO user = new UserDTO();
        user.user_uuid = UUID.randomUUID().toString();
        user.display_name = "Me";
        user.mobile = "+447000100001";
        daoFactory.getLookUpDAO(UserDTO.CLASS_NAME, null).write(user, null);
        UserModel userModel = MessengerFactory.getInstance().getUserModel();
        userModel.reset();
        MemberDTO me = userModel.toMemberDTO(userModel.getUser());
        // A random uuid gives the friend an inbox topic that no other test shares.
        MemberDTO friend = member("Friend");
        MessengerTestWorld.signIn(me);
        ConversationListModel.getInstance().reset();
        // the conversation list is the processing model that finds topics, as the app sets it up
        IGenericList<NewMessageProcessingModel> models = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        models.add(ConversationListModel.getInstance());
        MessengerFactory.getInstance().withNewMessageProcessingModelList(models);
        app.newOrGetPubSubTransceiver().setMqttInQueue((IMqttInQueue) Proxy.newProxyInstance(IMqttInQueue.class.getClassLoader(),
                new Class<?>[]{IMqttInQueue.class}, (proxy, method, args) -> null));

        // the home screen puts the member's chat in the context before opening the chat screen
        TopicDTO chat = new ChannelModel().getMemberChatTopic(friend);
        // Clears any message left in the context, so the controller opens on the topic alone.
        ActiveSessionManager.getInstance().getCurrentContext().withTopic(chat).withMessage(null);
        ViewRecord record = new ViewRecord();
        IChatView view = recordingView(record);
        ChatController controller = new ChatController(view);
        controller.onCreate();
        // The controller is created, then resolved; a fresh chat has no messages, so the view is
        // expected to show its empty state.
        controller.onDependenciesResolved();
        assertTrue(record.calls.contains("setTitleWith"));
        assertTrue(record.calls.contains("showNoDataLabelAndHideList"));

        // an empty compose bar sends nothing
        controller.onComposeTextChanged("   ");
        assertFalse(record.sendButtonEnabled);
        // Whitespace-only text disables sending, and the click must still add nothing;
        // shownMessages has to be set by this point, or size() would fail.
        controller.onSendButtonClick();
        assertEquals(0, record.shownMessages.size());

        controller.onComposeTextChanged("hello");
        assertTrue(record.sendButtonEnabled);
        controller.onSendButtonClick();
        controller.onComposeTextChanged("how are you?");
        controller.onSendButtonClick();
        assertTrue(record.calls.contains("setEmptyBodyMessage"));
        // Newest first: the second text is at index 0 and the first at 1.
        assertEquals("how are you?", body(record.shownMessages.get(0)));
        assertEquals("hello", body(record.shownMessages.get(1)));
        final String firstUuid = record.shownMessages.get(1).message_uuid;
        final String secondUuid = record.shownMessages.get(0).message_uuid;

        // both are stored and published, in the order typed, on the friend's inbox
        MessengerTestWorld.await(() -> indexOfPublished(secondUuid) >= 0);
        assertTrue(indexOfPublished(firstUuid) < indexOfPublished(secondUuid));
        MqttMessageDTO published = MessengerTestWorld.publishedMqttMessages().get(indexOfPublished(firstUuid));
        // Outgoing messages go to the topic "chat/user/<member uuid>/inbox" of the receiving
        // member.
        assertEquals("chat/user/" + friend.member_uuid + "/inbox", published.topic);
        assertEquals("hello", body(toMessage(published)));
        assertNotNull(daoFactory.getMessageDAO().getRecord(firstUuid, 2));
        // the friend was told this user started and stopped typing
        assertTrue(publishedStates().contains(MessageDTO.STATUS_TYPING));
        assertTrue(publishedStates().contains(MessageDTO.STATUS_IDLE));

        // the friend's answer arrives on this user's inbox
        MessageDTO answer = new MessageDTO();
        answer.message_uuid = UUID.randomUUID().toString();
        // The reply is addressed to this user's own inbox, with the user's member uuid as its
        // topic.
        answer.topic_uuid = me.member_uuid;
        answer.topic_path = "chat/user/" + me.member_uuid + "/inbox";
        answer.from_uuid = friend.member_uuid;
        answer.from_display_name = friend.member_display_name;
        answer.from_client_id = friend.member_uuid + "_phone";
        // It goes out as waiting to be sent; the assert further down expects it to be shown as
        // received or unread.
        answer.message_state = MessageDTO.STATUS_SEND_WAITING;
        answer.created_datetime = System.currentTimeMillis();
        answer.updated_datetime = answer.created_datetime;
        MessageTypeImDTO im = new MessageTypeImDTO();
        im.body = "fine, thanks";
        answer.typedDTO = im;
        MessageTypeEnricher.depleteMessageDTO(answer);
        MqttMessageDTO mqttMessage = new MqttMessageDTO();
        mqttMessage.topic = answer.topic_path;
        // The JSON bytes are what MessageModel.toMessageDTO reads back on the receiving side.
        mqttMessage.message = JSONUtils.toJson(answer).getBytes();
        // Both transaction flags are set, so this one call both starts and commits its
        // transaction.
        new ArrivedMessageProcessor(false, System.currentTimeMillis()).processArrivedMessage(mqttMessage, null,
                MessengerFactory.getInstance().getPeer2PeerIO(), me.member_uuid, me.member_uuid + "_device",
                MessageLoader.START_TRANSACTION | MessageLoader.COMMIT_TRANSACTION);

        // Three rows are shown: the two sent texts plus the reply.
        assertEquals(3, record.shownMessages.size());
        MessageDTO shownAnswer = record.shownMessages.get(0);
        assertEquals("fine, thanks", body(shownAnswer));
        assertEquals(MessageDTO.STATUS_RECEIVED_OR_UNREAD, shownAnswer.message_state);

        // once its row is shown, it is read and the friend is told so
        controller.onMessageVisited(shownAnswer, 0);
        // Waits for an acknowledgement of the reply that carries the read state.
        MessengerTestWorld.await(() -> publishedAckState(answer.message_uuid) == MessageDTO.STATUS_READ);
        // Marking the message read puts no other object at the top of the list.
        assertSame(shownAnswer, record.shownMessages.get(0));
    }

    /**
     * Each call's name is recorded. The shown list and the send-button state are captured, and
     * hashCode and equals work by identity so the proxy behaves in collections. Any other call
     * answers false or 0 for boolean and int returns, and null otherwise.
     */
    private static IChatView recordingView(final ViewRecord record) {
        return (IChatView) Proxy.newProxyInstance(IChatView.class.getClassLoader(), new Class<?>[]{IChatView.class},
                (proxy, method, args) -> {
                    record.calls.add(method.getName());
                    switch (method.getName()) {
                        case "setDataModel":
                        case "notifyDataModelRangeInserted":
                            record.shownMessages = (IGenericList<MessageDTO>) args[0];
                            return null;
                        case "setSendButtonEnabled":
                            record.sendButtonEnabled = (Boolean) args[0];
                            return null;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                    }
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    return null;
                });
    }

    /**
     * Matches on enclosedObjectUuid and returns -1 until the message is published, which the await
     * condition relies on.
     */
    private static int indexOfPublished(String messageUuid) {
        List<MqttMessageDTO> published = MessengerTestWorld.publishedMqttMessages();
        for (int i = 0; i < published.size(); i++) {
            if (messageUuid.equals(published.get(i).enclosedObjectUuid)) return i;
        }
        return -1;
    }

    /**
     * Decodes every captured payload; toMessage fails the test if any of them is not a message.
     */
    private static List<Integer> publishedStates() {
        List<Integer> states = new ArrayList<>();
        for (MqttMessageDTO message : MessengerTestWorld.publishedMqttMessages()) states.add(toMessage(message).message_state);
        return states;
    }

    /**
     * A message counts as an acknowledgement when ack_from_uuid is set. The last one found for the
     * uuid wins, and -1 means none was found.
     */
    private static int publishedAckState(String messageUuid) {
        int state = -1;
        for (MqttMessageDTO message : MessengerTestWorld.publishedMqttMessages()) {
            MessageDTO ack = toMessage(message);
            if (messageUuid.equals(ack.message_uuid) && ack.ack_from_uuid != null) state = ack.message_state;
        }
        return state;
    }

    private static MessageDTO toMessage(MqttMessageDTO mqttMessage) {
        MessageDTO message = MessageModel.toMessageDTO(mqttMessage);
        assertNotNull(message);
        return message;
    }

    private static MemberDTO member(String name) {
        MemberDTO member = new MemberDTO();
        member.member_uuid = UUID.randomUUID().toString();
        member.member_display_name = name;
        // Math.random() * 90000 + 10000 falls in 10000 to 99999, so a draw of 0.5 gives
        // "+447000155000".
        member.member_mobile = "+4470001" + (int) (Math.random() * 90000 + 10000);
        return member;
    }

    private static String body(MessageDTO message) {
        // The cast assumes an instant-message payload; any other typedDTO throws
        // ClassCastException.
        return ((MessageTypeImDTO) message.typedDTO).body;
    }
}
