package com.velrodor.falcontrack.droid;

import com.tortalia.mobile.storage.KeyValueStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Test helper: calls the back-end stand-in's API as the signed-in user of the app (its stored token),
 * as another device of that user would.
 */
public final class BackendCalls {

    private BackendCalls() {}

    /** POSTs the JSON body to /api + path; the JSON answer. */
    public static JSONObject post(String path, JSONObject body) throws Exception {
        return post(KeyValueStore.getInstance().getString("flag_AUTH_TOKEN", null), path, body);
    }

    /** Signs another user up by this E.164 number, as that user's own device does: the answer (auth_token, user_info). */
    public static JSONObject signUp(String e164PhoneNumber) throws Exception {
        return post(null, "/signup", new JSONObject().put("e164PhoneNumber", e164PhoneNumber).put("countryDialCode", "+91"));
    }

    /** POSTs the JSON body to /api + path with this user's token; the JSON answer. */
    public static JSONObject post(String token, String path, JSONObject body) throws Exception {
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

    /** The geo events the server holds that this member observed from the given time on, newest first. */
    public static JSONArray geoEventsOf(String memberUuid, long from) throws Exception {
        JSONObject entity = new JSONObject().put("entity_uuid", memberUuid).put("sync_from_datetime", from);
        return post("/geoevent", new JSONObject().put("entity_list", new JSONArray().put(entity)))
                .getJSONArray("geo_event_list");
    }
}
