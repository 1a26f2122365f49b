package com.velrodor.falcontrack.droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.messenger.domain.PubSubTransceiver;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberAddRemoveDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImApiDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImLocationDTO;
import com.velrodor.messenger.sync.dtos.MessageTypedDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.TopicListSyncInDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Test helper: another member's phone. It signs up through the stand-in's HTTP API and talks to the
 * broker with a plain Paho MqttClient, sending the messages that phone's app would send (member
 * add/remove and state API messages, its followers topic, its locations, chat text) and keeping
 * what arrives on its inboxes and on the topics it subscribes to.
 */
public final class OtherDevice implements AutoCloseable {

    /** One message as it arrived: its topic and its JSON payload. */
    public static final class Received {
        public final String topic;
        public final JSONObject message;

        Received(String topic, JSONObject message) {
            this.topic = topic;
            this.message = message;
        }

        /** An API message's payload (typeData) when it is of this class, else null. */
        public JSONObject api(String typeClass) {
            try {
                JSONObject content = new JSONObject(message.optString("content", "{}"));
                return typeClass.equals(content.optString("typeClass")) ? new JSONObject(content.getString("typeData")) : null;
            } catch (Exception e) {
                return null;
            }
        }

        /** A text message's body, else null. */
        public String body() {
            try {
                return message.optInt("message_type") == 0 ? new JSONObject(message.getString("content")).optString("body", null) : null;
            } catch (Exception e) {
                return null;
            }
        }
    }

    public final String name;
    public final String mobile;
    public final String uuid;
    public final String token;
    public final String followersTopicUuid;
    private final MqttClient client;
    private final List<Received> received = new ArrayList<>();

    private OtherDevice(String name) throws Exception {
        this.name = name;
        mobile = "+91" + AppSession.newPhoneNumber();
        JSONObject signUp = BackendCalls.signUp(mobile, name);
        token = signUp.getString("auth_token");
        JSONObject user = signUp.getJSONObject("user_info");
        uuid = user.getString("user_uuid");
        followersTopicUuid = user.getJSONObject("configuration").getString("followers_topic_uuid");

        client = new MqttClient(System.getProperty("falcontrack.mqtt.server"), uuid + "_phone", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setUserName(uuid);
        options.setPassword(token.toCharArray());
        client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
            @Override public void connectionLost(Throwable cause) {}
            @Override public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {}
            @Override public void messageArrived(String topic, MqttMessage message) throws Exception {
                synchronized (received) {
                    received.add(new Received(topic, new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8))));
                }
            }
        });
        client.connect(options);
        client.subscribe(new String[]{"chat/room/" + uuid + "/inbox/api", "chat/user/" + uuid + "/inbox"}, new int[]{1, 1});
    }

    /** Signs a user up on the stand-in under a new number and connects that phone to the broker. */
    public static OtherDevice signUp(String name) throws Exception {
        return new OtherDevice(name);
    }

    /** This member as others' phones know it. */
    public MemberDTO asMember() {
        MemberDTO member = new MemberDTO();
        member.member_uuid = uuid;
        member.member_display_name = name;
        member.member_mobile = mobile;
        member.CRUDOperation = "U";
        return member;
    }

    /** The followers topic on which this phone publishes its locations. */
    public TopicDTO followersTopic() {
        TopicDTO topic = new TopicDTO();
        topic.CRUDOperation = "U";
        topic.topic_uuid = followersTopicUuid;
        topic.topic_path = "chat/room/" + uuid + "/inbox/followers/" + followersTopicUuid;
        topic.topic_display_name = "followers";
        topic.topic_type = 3;
        topic.domain_topic_type = 2;
        topic.topic_owner_uuid = uuid;
        topic.topic_owner_display_name = name;
        topic.created_datetime = System.currentTimeMillis();
        topic.updated_datetime = topic.created_datetime;
        return topic;
    }

    public void subscribe(String topic) throws Exception {
        client.subscribe(topic, 1);
    }

    /** Sends member add/remove to the member's API inbox, as this phone's MemberModel does. */
    public void sendMemberAddRemove(String toUuid, int domainTopicType, int memberState) throws Exception {
        MemberAddRemoveDTO addRemove = new MemberAddRemoveDTO();
        addRemove.member = asMember();
        addRemove.domain_topic_type = domainTopicType;
        addRemove.member_state = memberState;
        sendApi(toUuid, MemberAddRemoveDTO.CLASS_NAME, JSONUtils.toJson(addRemove));
    }

    /** Sends this phone's state towards the member (as Peer2PeerIO's domain states). */
    public void sendMemberState(String toUuid, int domainTopicType, int memberState, int... receiverDomainTypes) throws Exception {
        MemberStateDTO state = new MemberStateDTO();
        state.member_uuid = uuid;
        state.from_uuid = uuid;
        state.user_uuid = uuid;
        state.domain_topic_type = domainTopicType;
        state.member_state = memberState;
        state.state_datetime = System.currentTimeMillis();
        state.CRUDOperation = "U";
        IGenericList<Integer> types = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        for (int type : receiverDomainTypes) types.add(type);
        state.receiver_domain_types_at_sender = types;
        state.receiver_domain_states_at_sender = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        sendApi(toUuid, MemberStateDTO.CLASS_NAME, JSONUtils.toJson(state));
    }

    /** Sends this phone's followers topic to the member (the private topic change). */
    public void sendFollowersTopic(String toUuid) throws Exception {
        TopicListSyncInDTO topics = new TopicListSyncInDTO();
        topics.topic_list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        TopicDTO topic = followersTopic();
        topic.subscribed_member_uuid_list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        topic.subscribed_member_uuid_list.add(toUuid);
        topic.unsubscribed_member_uuid_list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        topic.admin_uuid_list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        topic.admin_uuid_list.add(uuid);
        topic.member_short_info_list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        topics.topic_list.add(topic);
        topics.last_synced_datetime = System.currentTimeMillis();
        sendApi(toUuid, TopicListSyncInDTO.CLASS_NAME, JSONUtils.toJson(topics));
    }

    private void sendApi(String toUuid, String typeClass, String typeData) throws Exception {
        MessageTypeImApiDTO api = new MessageTypeImApiDTO();
        api.typeData = typeData;
        api.typeClass = typeClass;
        publish("chat/room/" + toUuid + "/inbox/api", null, 4, api);
    }

    /** Publishes a location fix on this phone's followers topic. */
    public void publishLocation(double latitude, double longitude) throws Exception {
        LocationDTO location = new LocationDTO();
        location.latitude = latitude;
        location.longitude = longitude;
        location.accuracy = 10;
        location.locationTime = System.currentTimeMillis();
        location.systemTime = location.locationTime;
        location.provider = "gps";
        location.location_uuid = UUID.randomUUID().toString();
        location.entity_uuid = uuid;
        MessageTypeImLocationDTO typed = new MessageTypeImLocationDTO();
        typed.location_list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        typed.location_list.add(location);
        TopicDTO topic = followersTopic();
        publish(topic.topic_path, topic.topic_uuid, 101, typed);
    }

    /** Sends a text to the member's chat inbox. */
    public void sendText(String toUuid, String text) throws Exception {
        MessageTypeImDTO im = new MessageTypeImDTO();
        im.body = text;
        publish("chat/user/" + toUuid + "/inbox", toUuid, 0, im);
    }

    private void publish(String topic, String topicUuid, int type, MessageTypedDTO typed) throws Exception {
        MessageDTO message = new MessageDTO();
        message.message_uuid = UUID.randomUUID().toString();
        message.topic_uuid = topicUuid;
        message.topic_path = topic;
        message.message_type = type;
        message.message_state = MessageDTO.STATUS_SEND_WAITING;
        message.created_datetime = System.currentTimeMillis();
        message.updated_datetime = message.created_datetime;
        message.received_datetime = message.created_datetime;
        message.from_uuid = uuid;
        message.from_display_name = name;
        message.from_mobile = mobile;
        message.from_client_id = uuid + "_phone";
        message.typedDTO = typed;
        MessageTypeEnricher.depleteMessageDTO(message);
        client.publish(topic, JSONUtils.toJson(message).getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** What has arrived so far, in order. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Runs the app's main looper until a message of this kind arrives; its payload. */
    public JSONObject awaitApi(String what, String typeClass, Predicate<JSONObject> matches) {
        JSONObject[] found = new JSONObject[1];
        AppSession.awaitInRealTime(what, () -> {
            for (Received message : received()) {
                JSONObject data = message.api(typeClass);
                if (data != null && matches.test(data)) {
                    found[0] = data;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the app's main looper until such a message arrives. */
    public Received awaitReceived(String what, Predicate<Received> matches) {
        Received[] found = new Received[1];
        AppSession.awaitInRealTime(what, () -> {
            for (Received message : received()) {
                if (matches.test(message)) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * The home screen's map loads the members after its first wait (2 s), then syncs and the app
     * connects to the broker and listens on its channels.
     */
    public static void awaitAppListening() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        PubSubTransceiver transceiver = (PubSubTransceiver) MobilePlatformFactoryLocator.getMobilePlatformFactory()
                .getApplication().newOrGetPubSubTransceiver();
        AppSession.await("the app listening on its channels", () -> transceiver.isConnected() && !transceiver.getSubscribedDataChannels().isEmpty());
    }

    /**
     * A new member's phone whose request to see the user's location the user accepts, from the home screen's
     * actions on it, once the phone is told of the acceptance.
     */
    public static OtherDevice acceptedFollower(HomeActivity home, String me, String name) throws Exception {
        OtherDevice follower = signUp(name);
        follower.sendMemberAddRemove(me, 2, 2);
        AppSession.await("the home screen shows the request", () -> home.getFragmentManager().findFragmentByTag("dialog") != null);
        Dialog dialog = ((DialogFragment) home.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        dialog.findViewById(R.id.member_info_my_location_action_layout).performClick();
        AppSession.choosePopupItem("ACCEPT");
        AppSession.idle();
        follower.awaitApi(name + " told of the acceptance", MemberAddRemoveDTO.CLASS_NAME, data -> true);
        return follower;
    }

    @Override
    public void close() throws Exception {
        if (client.isConnected()) client.disconnect();
        client.close();
    }
}
