package com.velrodor.falcontrack.droid;

import com.tortalia.mobile.storage.KeyValueStore;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: calls the back-end stand-in's API as the signed-in user of the app (its stored token),
 * as another device of that user would, or as another user's phone (its own token from /signup), and
 * listens on the broker as that other phone does.
 */
public final class BackendCalls {

    private BackendCalls() {}

    /** POSTs the JSON body to /api + path; the JSON answer. */
    public static JSONObject post(String path, JSONObject body) throws Exception {
        return postAs(KeyValueStore.getInstance().getString("flag_AUTH_TOKEN", null), path, body);
    }

    /** POSTs the JSON body to /api + path with the given token; the JSON answer. */
    public static JSONObject postAs(String token, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("falcontrack.http.server") + "/api" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (token != null) connection.setRequestProperty("AUTHORIZATION", "Bearer " + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner answer = new Scanner(in, "UTF-8")) {
            return new JSONObject(answer.useDelimiter("\\A").next());
        }
    }

    /** Signs another user's phone up with this E.164 number and profile name; its auth_token and user_info. */
    public static JSONObject signUp(String e164, String name) throws Exception {
        JSONObject answer = postAs(null, "/signup", new JSONObject().put("e164PhoneNumber", e164));
        postAs(answer.getString("auth_token"), "/profile/update", new JSONObject().put("display_name", name));
        return answer;
    }

    /** A member state the caller keeps about another member (domain topic type 2 "can see me", 3 "I can see"). */
    public static JSONObject memberState(String caller, String member, int domainTopicType, int state) throws Exception {
        return new JSONObject().put("user_uuid", caller).put("from_uuid", caller).put("member_uuid", member)
                .put("domain_topic_type", domainTopicType).put("member_state", state)
                .put("state_datetime", System.currentTimeMillis()).put("CRUDOperation", "U");
    }

    /**
     * Listens on the member's API inbox on the broker, as that member's phone does; each message
     * arriving there is kept as its API payload: typeClass, and typeData parsed as JSON.
     */
    public static List<JSONObject> listenAsMember(String memberUuid) throws Exception {
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        for (int attempt = 1; ; attempt++) {
            MqttClient client = new MqttClient(System.getProperty("falcontrack.mqtt.server"), memberUuid + "_test" + attempt, new MemoryPersistence());
            try {
                client.connect();
                client.subscribe("chat/room/" + memberUuid + "/inbox/api", 1, (topic, message) -> {
                    JSONObject api = new JSONObject(new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8)).getString("content"));
                    received.add(new JSONObject().put("typeClass", api.getString("typeClass")).put("typeData", new JSONObject(api.getString("typeData"))));
                });
                return received;
            } catch (MqttException e) {
                // the broker, started a moment ago, may drop the first connection
                if (attempt == 3) throw e;
                Thread.sleep(500);
            }
        }
    }

    /**
     * Publishes an API message (typeClass, typeData) from another member's phone on the recipient's
     * API inbox, as the app's Peer2PeerIO does.
     */
    public static void publishAsMember(String fromUuid, String fromName, String toUuid, String typeClass, JSONObject typeData) throws Exception {
        long now = System.currentTimeMillis();
        String topic = "chat/room/" + toUuid + "/inbox/api";
        JSONObject api = new JSONObject().put("typeData", typeData.toString()).put("typeClass", typeClass)
                .put("overwriteEarlierIdenticalMessage", false);
        JSONObject message = new JSONObject().put("CRUDOperation", "U").put("message_uuid", UUID.randomUUID().toString())
                .put("topic_path", topic).put("message_type", 4).put("message_state", 5)
                .put("created_datetime", now).put("updated_datetime", now).put("received_datetime", now)
                .put("from_uuid", fromUuid).put("from_display_name", fromName).put("content", api.toString());
        MqttClient client = new MqttClient(System.getProperty("falcontrack.mqtt.server"), fromUuid + "_sender", new MemoryPersistence());
        client.connect();
        client.publish(topic, message.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        client.disconnect();
        client.close();
    }

    /** The geo events the server holds that this member observed from the given time on, newest first. */
    public static JSONArray geoEventsOf(String memberUuid, long from) throws Exception {
        JSONObject entity = new JSONObject().put("entity_uuid", memberUuid).put("sync_from_datetime", from);
        return post("/geoevent", new JSONObject().put("entity_list", new JSONArray().put(entity)))
                .getJSONArray("geo_event_list");
    }
}
