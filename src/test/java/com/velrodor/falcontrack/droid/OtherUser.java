package com.velrodor.falcontrack.droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import android.os.Looper;

import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.velrodor.messenger.domain.PubSubTransceiver;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.messenger.sync.dtos.MemberAddRemoveDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImApiDTO;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Test helper: another user on their own device, signed up through the back-end stand-in's API and
 * connected to its broker with a Paho client, listening on their own api channel. What arrives is
 * kept as the JSON messages of each topic.
 */
public final class OtherUser implements AutoCloseable {

    public final String uuid;
    public final String phone;
    public final String name;
    public final String token;
    private final MqttClient mqtt;
    private final List<String[]> arrived = new ArrayList<>();

    public OtherUser(String name) throws Exception {
        this.name = name;
        phone = "+91" + AppSession.newPhoneNumber();
        JSONObject signUp = BackendCalls.signUp(phone, name);
        token = signUp.getString("auth_token");
        uuid = signUp.getJSONObject("user_info").getString("user_uuid");
        mqtt = new MqttClient(System.getProperty("falcontrack.mqtt.server"), uuid + "_device", new MemoryPersistence());
        mqtt.setCallback(new MqttCallback() {
            @Override public void connectionLost(Throwable cause) {}
            @Override public void deliveryComplete(IMqttDeliveryToken token) {}
            @Override public void messageArrived(String topic, MqttMessage message) {
                synchronized (arrived) {
                    arrived.add(new String[]{topic, new String(message.getPayload(), StandardCharsets.UTF_8)});
                }
            }
        });
        mqtt.connect();
        listen("chat/room/" + uuid + "/inbox/api");
    }

    public void listen(String topic) throws Exception {
        mqtt.subscribe(topic, 1);
    }

    /** Asks the user to let this one see their location, as the app does: on the user's api channel. */
    public void requestToSee(String userUuid) throws Exception {
        ask(userUuid, 2);
    }

    /**
     * The home screen's map loads the members after its first wait (2 s), then syncs and the app
     * connects to the broker and listens on its channels.
     */
    public static void awaitListening() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        PubSubTransceiver transceiver = (PubSubTransceiver) MobilePlatformFactoryLocator.getMobilePlatformFactory()
                .getApplication().newOrGetPubSubTransceiver();
        AppSession.await("the app listening on its channels", () -> transceiver.isConnected() && !transceiver.getSubscribedDataChannels().isEmpty());
    }

    /** The user accepts the request the home screen shows, from its actions on the user's location. */
    public static void acceptOnHome(HomeActivity home) {
        AppSession.await("the home screen shows the request", () -> home.getFragmentManager().findFragmentByTag("dialog") != null);
        Dialog dialog = ((DialogFragment) home.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        dialog.findViewById(R.id.member_info_my_location_action_layout).performClick();
        AppSession.choosePopupItem("ACCEPT");
        AppSession.idle();
    }

    /** Sends the user a member add of this type (2: this one would follow, 3: the user would), state 2 (asked). */
    private void ask(String userUuid, int domainTopicType) throws Exception {
        MemberAddRemoveDTO request = new MemberAddRemoveDTO();
        request.member = new MemberDTO();
        request.member.member_uuid = uuid;
        request.member.member_display_name = name;
        request.member.member_mobile = phone;
        request.member.CRUDOperation = "U";
        request.domain_topic_type = domainTopicType;
        request.member_state = 2;
        sendApi(userUuid, MemberAddRemoveDTO.CLASS_NAME, JSONUtils.toJson(request));
    }

    /** An api message to the user, as the app sends one: on the user's api channel. */
    private void sendApi(String userUuid, String typeClass, String typeData) throws Exception {
        MessageTypeImApiDTO api = new MessageTypeImApiDTO();
        api.typeData = typeData;
        api.typeClass = typeClass;
        MessageDTO message = new MessageDTO();
        message.message_uuid = UUID.randomUUID().toString();
        message.topic_path = "chat/room/" + userUuid + "/inbox/api";
        message.message_type = 4;
        message.message_state = 5;
        message.created_datetime = message.received_datetime = message.updated_datetime = System.currentTimeMillis();
        message.from_uuid = uuid;
        message.from_display_name = name;
        message.from_mobile = phone;
        message.content = JSONUtils.toJson(api);
        mqtt.publish(message.topic_path, JSONUtils.toJson(message).getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** The messages arrived so far on topics starting with this prefix, as JSON. */
    public List<JSONObject> messagesOn(String topicPrefix) {
        List<JSONObject> messages = new ArrayList<>();
        synchronized (arrived) {
            try {
                for (String[] message : arrived) {
                    if (message[0].startsWith(topicPrefix)) messages.add(new JSONObject(message[1]));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return messages;
    }

    /** The api messages of this type class arrived so far: their data, as JSON. */
    public List<JSONObject> apiMessages(String typeClass) {
        List<JSONObject> data = new ArrayList<>();
        try {
            for (JSONObject message : messagesOn("chat/room/" + uuid + "/inbox/api")) {
                JSONObject api = new JSONObject(message.getString("content"));
                if (typeClass.equals(api.optString("typeClass"))) data.add(new JSONObject(api.getString("typeData")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }

    @Override
    public void close() throws Exception {
        mqtt.disconnect();
        mqtt.close();
    }
}
