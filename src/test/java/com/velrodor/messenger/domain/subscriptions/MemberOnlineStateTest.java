/*
 * Exercises how member presence, member sync responses and group sync batches change local
 * storage, the event bus and outgoing MQTT traffic. The online-state test stores a signed-in user
 * and a followed member, loads the follow list, then feeds state changes to the processor. It
 * reads back the events, the stored state and the published messages. The two gateway tests answer
 * a gateway's own queued request with a hand-built JSON response whose second row has no CRUD
 * operation. They check that nothing from the batch is kept and that no transaction stays open.
 * The group test connects the pub-sub transceiver and checks which groups of one batch are stored
 * and subscribed.
 */
package com.velrodor.messenger.domain.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventBus;
import com.tortalia.core.eventbus.IEventSubscriber;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.tortalia.mobile.sync.dtos.MqttRequestDTO;
import com.tortalia.mobile.sync.dtos.MqttTopicDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.velrodor.messenger.domain.MessengerTestApp;
import com.velrodor.messenger.domain.MessengerTestWorld;
import com.velrodor.messenger.domain.PubSubTransceiver;
import com.velrodor.messenger.domain.events.FollowListChangedEvent;
import com.velrodor.messenger.domain.events.InAppNotification;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberCheckListDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.TopicListSyncInDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.sync.gateways.MemberCheckSyncGateway;
import com.velrodor.messenger.sync.gateways.MemberStateSyncGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = MessengerTestApp.class)
public class MemberOnlineStateTest {

    /**
     * Keeps every event the bus delivers, in delivery order, so a test can check the first and the
     * last one.
     */
    private static final class Recorder extends VanilaObject implements IEventSubscriber {
        final List<IEvent> events = new ArrayList<>();
        @Override public void onEvent(IEvent event) { events.add(event); }
    }

    @Test
    public void aFollowedMemberComingOnlineIsHandledShownAndAcknowledgedOnce() {
        MessengerTestApp app = (MessengerTestApp) RuntimeEnvironment.getApplication();
        MessagingDAOFactory daoFactory = MessengerTestWorld.open(app);

        UserDTO user = new UserDTO();
        user.user_uuid = UUID.randomUUID().toString();
        user.display_name = "Me";
        user.mobile = "+447000000001";
        // The user row is written to the look-up store first; the user model is reset only after
        // that write, before getUser is read on the next lines.
        daoFactory.getLookUpDAO(UserDTO.CLASS_NAME, null).write(user, null);
        MessengerFactory factory = MessengerFactory.getInstance();
        factory.getUserModel().reset();
        // The signed-in member is derived from the stored user through the model rather than built
        // by hand.
        MessengerTestWorld.signIn(factory.getUserModel().toMemberDTO(factory.getUserModel().getUser()));

        // a member the user follows: stored, and subscribed (4) on the following side (3)
        MemberDTO friend = new MemberDTO();
        friend.member_uuid = UUID.randomUUID().toString();
        friend.member_display_name = "Friend";
        friend.member_mobile = "+447000000002";
        // The friend must exist both as a member row and as a state row with the user as sender
        // and owner, before the follow list is loaded.
        daoFactory.getMemberDAO().createRecord(friend);
        MemberStateDTO following = new MemberStateDTO();
        following.member_uuid = friend.member_uuid;
        following.from_uuid = user.user_uuid;
        following.user_uuid = user.user_uuid;
        following.domain_topic_type = 3;
        following.member_state = 4;
        daoFactory.getMemberStateDAO().updateRecord(following);
        // Channels and the follow-type list are loaded after the rows are written, and the friend
        // must be found in the follow list before any state change is sent.
        factory.getChannelModel().getUserOwnedChannels();
        factory.getFollowTypeModel().loadFollowTypeList();
        MemberDTO listed = factory.getFollowTypeModel().getExistingMemberByUuid(friend.member_uuid);
        assertNotNull(listed);

        IEventBus eventBus = MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus();
        Recorder recorder = new Recorder();
        // Subscribed only now, so setup events are not recorded and index 0 is the first event the
        // state change causes.
        eventBus.subscribe(FollowListChangedEvent.CLASS_NAME, recorder);
        eventBus.subscribe(InAppNotification.CLASS_NAME, recorder);

        MemberStateDTO online = new MemberStateDTO();
        online.member_uuid = friend.member_uuid;
        // Sender and member are the same uuid: the friend reports their own state.
        online.from_uuid = friend.member_uuid;
        online.member_state = MemberStateDTO.STATE_ONLINE;
        factory.getMemberStateChangeMessageProcessor().processStateChange(online);

        // the online handler refreshed the member's row in the follow list
        FollowListChangedEvent changed = (FollowListChangedEvent) recorder.events.get(0);
        assertEquals(friend.member_uuid, changed.member.member_uuid);
        assertEquals("U", changed.memberCrudOperation);
        // the state was recorded and shown
        assertEquals(10, daoFactory.getMemberStateDAO().getRecord(friend.member_uuid, 0).member_state);
        // The notification is taken as the last recorded event, so other events between the
        // follow-list change and it do not affect the check.
        InAppNotification shown = (InAppNotification) recorder.events.get(recorder.events.size() - 1);
        assertEquals("Friend is online", shown.message);
        assertEquals(friend.member_uuid, ((MemberDTO) shown.dataObject).member_uuid);
        // No system notification is posted; the online notice reaches the recorder only as an
        // in-app event.
        assertEquals(0, app.postedNotifications.size());
        // and acknowledged on the member's api channel
        List<MqttMessageDTO> published = MessengerTestWorld.publishedMqttMessages();
        assertEquals(1, published.size());
        // The single reply goes to the room inbox api path built from the friend's uuid, not to
        // the user's own channels.
        assertEquals("chat/room/" + friend.member_uuid + "/inbox/api", published.get(0).topic);

        // an acknowledgement is not answered again
        MemberStateDTO ack = new MemberStateDTO();
        ack.member_uuid = friend.member_uuid;
        ack.from_uuid = friend.member_uuid;
        ack.member_state = MemberStateDTO.STATE_ONLINE;
        // The same online state with stateAck set; the published count staying at one shows it
        // drew no reply.
        ack.stateAck = true;
        factory.getMemberStateChangeMessageProcessor().processStateChange(ack);
        assertEquals(1, MessengerTestWorld.publishedMqttMessages().size());
        // The bus comes from the platform factory, so the recorder is removed before the test ends
        // instead of staying subscribed.
        eventBus.unsubscribeAllEventsOf(recorder);
    }

    @Test
    public void aStateListRowWithoutAnOperationRollsBackTheListAndLeavesNoTransactionOpen() {
        MessagingDAOFactory daoFactory = MessengerTestWorld.open((MessengerTestApp) RuntimeEnvironment.getApplication());
        List<NetRequestDTO> queued = new ArrayList<>();
        // The gateway's queue is the recording proxy, so the request is only kept and the test
        // itself plays the server.
        MemberStateSyncGateway gateway = new MemberStateSyncGateway(queueInto(queued), null);
        // Firing the read leaves its request at index 0 of the list; it is set below as the
        // response's request.
        gateway.fireReadMemberListRequest(new SyncEntitiesDTO());

        // the server's list: a subscribed member, then a row that carries no operation
        String friendUuid = UUID.randomUUID().toString();
        NetResponseDTO response = new NetResponseDTO();
        response.NetRequest = queued.get(0);
        // Two rows: the first would create a subscribed following state for the friend; the second
        // has an empty CRUDOperation and only a uuid.
        response.Response = ("{\"member_state_list\":[{\"CRUDOperation\":\"C\",\"member_uuid\":\"" + friendUuid
                + "\",\"domain_topic_type\":3,\"member_state\":4},{\"CRUDOperation\":\"\",\"member_uuid\":\""
                + UUID.randomUUID() + "\"}]}").getBytes();
        gateway.onSuccess(response);

        // After onSuccess returns, the state DAO's database must not be inside a transaction.
        assertFalse(daoFactory.getMemberStateDAO().getSQLiteDatabase().inTransaction());
        // The valid first row was not kept either: the friend's state under type 3 is absent, so
        // the whole list was undone, not just the bad row.
        assertNull(daoFactory.getMemberStateDAO().getRecord(friendUuid, 3));
    }

    @Test
    public void aLookedUpMemberRowWithoutAnOperationRollsBackTheListAndLeavesNoTransactionOpen() {
        MessagingDAOFactory daoFactory = MessengerTestWorld.open((MessengerTestApp) RuntimeEnvironment.getApplication());
        List<NetRequestDTO> queued = new ArrayList<>();
        MemberCheckSyncGateway gateway = new MemberCheckSyncGateway(queueInto(queued), null);
        gateway.fireReadMemberListRequest(new MemberCheckListDTO());

        // the server's lookup: a member to create, then a row that carries no operation
        String friendUuid = UUID.randomUUID().toString();
        NetResponseDTO response = new NetResponseDTO();
        response.NetRequest = queued.get(0);
        // Same shape as the state test: a create row for the friend with a display name, then a
        // row with an empty CRUDOperation.
        response.Response = ("{\"member_list\":[{\"CRUDOperation\":\"C\",\"member_uuid\":\"" + friendUuid
                + "\",\"member_display_name\":\"Friend\"},{\"CRUDOperation\":\"\",\"member_uuid\":\""
                + UUID.randomUUID() + "\"}]}").getBytes();
        gateway.onSuccess(response);

        assertFalse(daoFactory.getMemberDAO().getSQLiteDatabase().inTransaction());
        // The friend's member row is absent, so the create row was undone together with the rest.
        assertNull(daoFactory.getMemberDAO().getRecord(friendUuid));
    }

    @Test
    public void aNewGroupIsJoinedOnlyWhenItListsTheUser() {
        MessengerTestApp app = (MessengerTestApp) RuntimeEnvironment.getApplication();
        MessagingDAOFactory daoFactory = MessengerTestWorld.open(app);
        UserDTO user = new UserDTO();
        user.user_uuid = UUID.randomUUID().toString();
        user.display_name = "Me";
        daoFactory.getLookUpDAO(UserDTO.CLASS_NAME, null).write(user, null);
        MessengerFactory factory = MessengerFactory.getInstance();
        factory.getUserModel().reset();
        MessengerTestWorld.signIn(factory.getUserModel().toMemberDTO(factory.getUserModel().getUser()));
        // onConnected is called directly with null right after connect, so the test does not wait
        // for a broker's reply.
        PubSubTransceiver transceiver = (PubSubTransceiver) app.newOrGetPubSubTransceiver();
        transceiver.connect();
        transceiver.onConnected(null);
        // Cleared after connecting, so only requests fired by the batch below are inspected.
        MessengerTestWorld.firedRequests.clear();

        // one sync batch brings a group the user is in and a group of others only
        TopicListSyncInDTO batch = new TopicListSyncInDTO();
        batch.topic_list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        // Both groups are create rows with one subscribed member each; only the first lists the
        // user.
        TopicDTO mine = group(user.user_uuid);
        batch.topic_list.add(mine);
        TopicDTO others = group(UUID.randomUUID().toString());
        batch.topic_list.add(others);
        batch.last_synced_datetime = System.currentTimeMillis();
        new GroupTopicMessageProcessor().process(batch);

        assertNotNull(daoFactory.getTopicDAO().getRecord(mine.topic_uuid));
        // A group that does not list the user is not stored at all.
        assertNull(daoFactory.getTopicDAO().getRecord(others.topic_uuid));
        List<String> subscribed = new ArrayList<>();
        for (NetRequestDTO request : MessengerTestWorld.firedRequests) {
            // Only MQTT requests of the subscribe type count; every topic of each such request is
            // collected, in order.
            if (!(request.EnclosedDto instanceof MqttRequestDTO)) continue;
            MqttRequestDTO mqtt = (MqttRequestDTO) request.EnclosedDto;
            if (mqtt.mqtt_message_type != MqttMessageDTO.MESSAGE_TYPE_SUBSCRIBE) continue;
            for (MqttTopicDTO topic : mqtt.mqtt_topic_list) subscribed.add(topic.topic);
        }
        // Exactly one subscription, to the stored group's path, and none for the other group.
        assertEquals(List.of(mine.topic_path), subscribed);
    }

    /** A request queue that only keeps what a gateway adds to it, so the test answers it itself. */
    private static INetRequestQueue queueInto(List<NetRequestDTO> queued) {
        // A dynamic proxy implements every method of the queue interface with one handler.
        // addNetRequest appends its first argument, and every call, that one included, returns
        // null.
        return (INetRequestQueue) Proxy.newProxyInstance(INetRequestQueue.class.getClassLoader(),
                new Class<?>[]{INetRequestQueue.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addNetRequest")) queued.add((NetRequestDTO) args[0]);
                    return null;
                });
    }

    /** A new group (created on another phone) whose one subscribed member is this one. */
    private static TopicDTO group(String memberUuid) {
        TopicDTO topic = new TopicDTO();
        // C marks the topic as a row to create, as in the gateway tests' JSON.
        topic.CRUDOperation = "C";
        topic.topic_uuid = UUID.randomUUID().toString();
        // The path is built from the fresh uuid, so two groups never share a path.
        topic.topic_path = "chat/room/" + topic.topic_uuid + "/inbox";
        topic.topic_display_name = "Trip";
        topic.topic_type = TopicDTO.TOPIC_TYPE_SIMPLE;
        topic.subscribed_member_uuid_list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        topic.subscribed_member_uuid_list.add(memberUuid);
        return topic;
    }
}
