package com.velrodor.falcontrack.droid;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: another user's phone. It signs up through the back-end stand-in's API with its own
 * number (BackendCalls), and on the broker (Paho) keeps the chat messages arriving in its inbox and sends its
 * acknowledgements, as the app on that phone would.
 */
public final class ChatPeer {

    public final String phone;
    public final String uuid;
    /** The messages that arrived in this member's chat inbox, in order. */
    public final List<JSONObject> inbox = new CopyOnWriteArrayList<>();
    private MqttClient client;

    private ChatPeer(String phone, JSONObject signUp) throws Exception {
        this.phone = phone;
        this.uuid = signUp.getJSONObject("user_info").getString("user_uuid");
    }

    /** Signs a new user up with this E.164 number and profile name, and listens on its chat inbox. */
    public static ChatPeer signUp(String e164, String name) throws Exception {
        ChatPeer peer = new ChatPeer(e164, BackendCalls.signUp(e164, name));
        peer.client = new MqttClient(System.getProperty("falcontrack.mqtt.server"), peer.uuid + "_phone", new MemoryPersistence());
        peer.client.connect();
        peer.client.subscribe("chat/user/" + peer.uuid + "/inbox", 1,
                (topic, message) -> peer.inbox.add(new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8))));
        return peer;
    }

    /**
     * Signs this number up through the API and stores on the server that these members can see
     * its user (domain topic 2, state 4), as an earlier install of the app left it; the app then
     * signs in with the number and finds them among its members.
     */
    public static void earlierInstall(String e164, ChatPeer... canSeeMe) throws Exception {
        JSONObject me = BackendCalls.postAs(null, "/signup", new JSONObject().put("e164PhoneNumber", e164));
        String meUuid = me.getJSONObject("user_info").getString("user_uuid");
        JSONArray states = new JSONArray();
        for (ChatPeer peer : canSeeMe) states.put(BackendCalls.memberState(meUuid, peer.uuid, 2, 4));
        BackendCalls.postAs(me.getString("auth_token"), "/users/state/update", new JSONObject().put("member_state_list", states));
    }

    /** The first message in the inbox whose body is this text, null if none arrived. */
    public JSONObject receivedText(String body) {
        for (JSONObject message : inbox) {
            JSONObject content = content(message);
            if (content != null && body.equals(content.optString("body"))) return message;
        }
        return null;
    }

    /** The message's typed content (its content field, JSON), null when there is none. */
    public static JSONObject content(JSONObject message) {
        String content = message.optString("content", null);
        try {
            return content == null || !content.startsWith("{") ? null : new JSONObject(content);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /**
     * Acknowledges a received message to its sender as this phone's app does: the message again,
     * from this member, in state 8 (received) or 9 (read), on the sender's chat inbox.
     */
    public void acknowledge(JSONObject message, int state) throws Exception {
        JSONObject ack = new JSONObject(message.toString())
                .put("ack_from_uuid", uuid).put("ack_from_client_id", uuid + "_phone").put("message_state", state);
        ack.put(state == 9 ? "read_datetime" : "received_datetime", System.currentTimeMillis());
        MqttMessage mqttMessage = new MqttMessage(ack.toString().getBytes(StandardCharsets.UTF_8));
        mqttMessage.setQos(1);
        client.publish("chat/user/" + message.getString("from_uuid") + "/inbox", mqttMessage);
    }
}
