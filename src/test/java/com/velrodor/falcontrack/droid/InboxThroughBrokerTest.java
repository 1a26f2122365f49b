package com.velrodor.falcontrack.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.tortalia.mobile.json.JSONUtils;
import com.velrodor.messenger.domain.PubSubTransceiver;
import com.velrodor.messenger.domain.subscriptions.ConversationListModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Devices talk through the broker: a signed-in app's MQTT connection (MqttSyncConnection, through
 * Paho's service) receives what another device publishes on the user's inbox, and answers on the
 * sender's inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxThroughBrokerTest {

    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    @Test
    public void aMessageAnotherDevicePublishesReachesTheUsersInboxAndItsReceiptComesBack() throws Exception {
        // with the location permission the home screen shows its map; a few seconds on, the app refreshes and connects
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppSession.signIn(AppSession.newPhoneNumber());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        PubSubTransceiver transceiver = (PubSubTransceiver) ((FalconTrackApplication) RuntimeEnvironment.getApplication()).newOrGetPubSubTransceiver();
        AppSession.await("the app's MQTT connection", transceiver::isConnected);

        // the friend's device: connected to the broker, listening on its own inbox
        String friend = UUID.randomUUID().toString();
        MemberDTO friendMember = new MemberDTO();
        friendMember.member_uuid = friend;
        friendMember.member_display_name = "Friend";
        friendMember.member_mobile = "+447000100002";
        // the user's chat with the friend, as the home screen makes it before opening the chat
        new ChannelModel().getMemberChatTopic(friendMember);
        BlockingQueue<JSONObject> friendsInbox = new LinkedBlockingQueue<>();
        MqttClient device = new MqttClient(System.getProperty("falcontrack.mqtt.server"), friend + "_phone", new MemoryPersistence());
        device.connect();
        device.subscribe("chat/user/" + friend + "/inbox", 1,
                (topic, message) -> friendsInbox.add(new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8))));

        MessageDTO hello = new MessageDTO();
        hello.message_uuid = UUID.randomUUID().toString();
        hello.topic_uuid = me;
        hello.topic_path = "chat/user/" + me + "/inbox";
        hello.from_uuid = friend;
        hello.from_display_name = "Friend";
        hello.from_client_id = friend + "_phone";
        hello.message_state = MessageDTO.STATUS_SEND_WAITING;
        hello.created_datetime = System.currentTimeMillis();
        hello.updated_datetime = hello.created_datetime;
        MessageTypeImDTO im = new MessageTypeImDTO();
        im.body = "hello from the other phone";
        hello.typedDTO = im;
        MessageTypeEnricher.depleteMessageDTO(hello);
        byte[] payload = JSONUtils.toJson(hello).getBytes(StandardCharsets.UTF_8);

        // sent as a device sends it, again each second until its receipt comes back (the app's inbox subscription
        // follows its connection)
        JSONObject receipt = null;
        long until = System.currentTimeMillis() + 30000;
        while (receipt == null && System.currentTimeMillis() < until) {
            device.publish(hello.topic_path, payload, 1, false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            receipt = friendsInbox.poll(1, TimeUnit.SECONDS);
        }
        assertNotNull("no receipt on the friend's inbox", receipt);
        assertEquals(hello.message_uuid, receipt.getString("message_uuid"));
        assertEquals(me, receipt.getString("ack_from_uuid"));
        assertEquals(MessageDTO.STATUS_RECEIVED_OR_UNREAD, receipt.getInt("message_state"));

        TopicDTO chat = ConversationListModel.getInstance().getTopicFor(friend);
        assertEquals("hello from the other phone", ((MessageTypeImDTO) chat.latestMessage.typedDTO).body);
        device.disconnect();
    }
}
