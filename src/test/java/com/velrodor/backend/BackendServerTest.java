package com.velrodor.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class BackendServerTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(0, 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void signUpThenMyDataAnswersTheCallersOwnData() throws Exception {
        String login = "{\"CRUDOperation\":\"U\",\"e164PhoneNumber\":\"+919800000001\","
                + "\"countryDialCode\":\"+91\",\"countryIsoCode\":\"IN\"}";
        JSONObject signUp = new JSONObject(post("/api/signup", null, login, 200));
        String token = signUp.getString("auth_token");
        JSONObject user = signUp.getJSONObject("user_info");
        assertEquals("+919800000001", user.getString("mobile"));
        assertEquals(0, user.getJSONArray("role_list").length());
        assertNotNull(user.getJSONObject("configuration").getString("followers_topic_uuid"));

        // signing up again with the same number is the same user with the same token
        JSONObject again = new JSONObject(post("/api/signup", null, login, 200));
        assertEquals(token, again.getString("auth_token"));

        post("/api/profile/update", token, "{\"display_name\":\"Asha\",\"user_uuid\":\"forged\"}", 200);
        String syncRequest = "{\"last_synced_datetime\":0,\"CRUDOperation\":\"U\"}";
        JSONObject myData = new JSONObject(post("/api/mydata", token, syncRequest, 200));
        assertEquals(user.getString("user_uuid"), myData.getJSONObject("user_info").getString("user_uuid"));
        assertEquals("Asha", myData.getJSONObject("user_info").getString("display_name"));
        assertEquals(0, myData.getJSONArray("geo_node_list").length());
        assertTrue(myData.getLong("last_synced_datetime") > 0);

        // no token, or one the server never gave: refused as unauthorised
        post("/api/mydata", null, syncRequest, 401);
        post("/api/mydata", "not-a-token", syncRequest, 401);
    }

    @Test
    public void aMessagePublishedByOneClientReachesAnothersInbox() throws Exception {
        String broker = "tcp://localhost:" + server.getMqttPort();
        BlockingQueue<String> inbox = new ArrayBlockingQueue<>(1);
        MqttClient receiver = connect(broker, "receiver-uuid_device1");
        receiver.subscribe("chat/user/receiver-uuid/inbox", 1,
                (topic, message) -> inbox.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        MqttClient sender = connect(broker, "sender-uuid_device2");
        sender.publish("chat/user/receiver-uuid/inbox",
                "{\"message_uuid\":\"m1\",\"body\":\"hi\"}".getBytes(StandardCharsets.UTF_8), 1, false);

        assertEquals("{\"message_uuid\":\"m1\",\"body\":\"hi\"}", inbox.poll(10, TimeUnit.SECONDS));
        sender.disconnect();
        receiver.disconnect();
    }

    private static MqttClient connect(String broker, String clientId) throws Exception {
        MqttClient client = new MqttClient(broker, clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setUserName(clientId.substring(0, clientId.indexOf('_')));
        options.setPassword("token".toCharArray());
        client.connect(options);
        return client;
    }

    private static String post(String path, String token, String body, int expectedStatus) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://localhost:" + server.getHttpPort() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("CONTENT-TYPE", "application/json");
        if (token != null)
            connection.setRequestProperty("AUTHORIZATION", "Bearer " + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(expectedStatus, connection.getResponseCode());
        if (expectedStatus != 200)
            return null;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(content);
        }
        return content.toString(StandardCharsets.UTF_8);
    }
}
