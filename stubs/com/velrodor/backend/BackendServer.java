package com.velrodor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's back-end server, which can't be had: the REST API under /api (state in
 * memory, see {@link BackendApi}), the terms page, the objects of the S3 stand-in under
 * /s3/&lt;bucket&gt;/&lt;key&gt;, and beside it a real MQTT broker (Moquette, in-process, anonymous, plain tcp).
 * <p>
 * A token can be revoked (as when it expires), and the builds of the app it accepts can be set; its
 * API answers then carry them.
 * <p>
 * Start: {@code main} with the ports as arguments or as the system properties backend.http.port and
 * backend.mqtt.port (8080 and 1883 by default); in-process with {@link #start(int, int)}, where 0
 * picks a free port.
 */
public class BackendServer
{
    private final HttpServer http;
    private final Object broker;
    private final int mqttPort;
    private final BackendApi api = new BackendApi();
    private final Map<String, byte[]> s3Objects = new HashMap<>();
    private final Map<String, String> s3Types = new HashMap<>();
    private volatile int minBuildId;
    private volatile int maxBuildId;

    private BackendServer(int httpPort, int mqttPort) throws IOException
    {
        this.mqttPort = mqttPort != 0 ? mqttPort : freePort();
        broker = startBroker(this.mqttPort);
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/api/", this::serveApi);
        http.createContext("/terms.html", this::serveTerms);
        http.createContext("/s3/", this::serveS3);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static BackendServer start(int httpPort, int mqttPort) throws IOException
    {
        return new BackendServer(httpPort, mqttPort);
    }

    public static void main(String[] args) throws IOException
    {
        int httpPort = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.http.port", "8080"));
        int mqttPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("backend.mqtt.port", "1883"));
        BackendServer server = start(httpPort, mqttPort);
        System.out.println("Back-end stand-in on http://localhost:" + server.getHttpPort()
                + ", MQTT broker on tcp://localhost:" + server.getMqttPort());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    public int getHttpPort()
    {
        return http.getAddress().getPort();
    }

    public int getMqttPort()
    {
        return mqttPort;
    }

    /**
     * The builds of the app the back-end accepts from now on, told on every API answer
     * (X-MIN-BUILD-ID, X-MAX-BUILD-ID); builds below the min must update.
     */
    public void setAcceptedBuilds(int minBuildId, int maxBuildId)
    {
        this.minBuildId = minBuildId;
        this.maxBuildId = maxBuildId;
    }

    /** The token is no longer valid (as when it expires): its calls get 401 until the user signs up again. */
    public void revokeToken(String token)
    {
        api.revokeToken(token);
    }

    /** The push token the user's device registered last on /gcmregistry, or null. */
    public String pushTokenOf(String userUuid)
    {
        return api.pushTokenOf(userUuid);
    }

    public void stop()
    {
        http.stop(0);
        try
        {
            broker.getClass().getMethod("stopServer").invoke(broker);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Moquette is a test-scoped dependency (kept off the app's class path), so it is reached by name. */
    private static Object startBroker(int port) throws IOException
    {
        Properties config = new Properties();
        config.setProperty("host", "0.0.0.0");
        config.setProperty("port", Integer.toString(port));
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("websocket_port", "disabled");
        // messages up to MQTT's own limit, as a hosted broker takes them (a chat message carries its thumbnails)
        config.setProperty("netty.mqtt.message_size", Integer.toString(268435455));
        try
        {
            Object server = Class.forName("io.moquette.broker.Server").getConstructor().newInstance();
            server.getClass().getMethod("startServer", Properties.class).invoke(server, config);
            return server;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IOException("MQTT broker did not start", e);
        }
    }

    private static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private void serveApi(HttpExchange exchange) throws IOException
    {
        String operation = exchange.getRequestURI().getPath().substring("/api".length());
        if (!"POST".equals(exchange.getRequestMethod()))
        {
            reply(exchange, 405, null, null);
            return;
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("AUTHORIZATION");
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()) : null;
        try
        {
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONObject response = api.serve(operation, token, request);
            if (maxBuildId > 0)
            {
                exchange.getResponseHeaders().set("X-MIN-BUILD-ID", Integer.toString(minBuildId));
                exchange.getResponseHeaders().set("X-MAX-BUILD-ID", Integer.toString(maxBuildId));
            }
            if (response == null)
                reply(exchange, 404, null, null);
            else
                reply(exchange, 200, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (BackendApi.Unauthorized e)
        {
            reply(exchange, 401, null, null);
        }
        catch (BackendApi.Failure | JSONException e)
        {
            JSONObject failure = new JSONObject();
            try
            {
                failure.put("type", 2).put("message", e.getMessage());
            }
            catch (JSONException impossible)
            {
                throw new IllegalStateException(impossible);
            }
            exchange.getResponseHeaders().set("X-STATUS", "FAILURE");
            reply(exchange, 200, "application/json", failure.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveTerms(HttpExchange exchange) throws IOException
    {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Terms of use</title></head>"
                + "<body><h1>Terms of use</h1><p>Version " + BackendApi.TERMS_VERSION + ".</p>"
                + "<p>Your phone number, profile, places, groups and check-ins are kept to share them"
                + " with the members you choose.</p></body></html>";
        reply(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** /s3/&lt;bucket&gt;/&lt;key&gt;: PUT stores the body, GET returns it (404 when absent), DELETE removes it. */
    private void serveS3(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring("/s3/".length());
        if (name.indexOf('/') <= 0 || name.endsWith("/"))
        {
            reply(exchange, 400, null, null);
            return;
        }
        byte[] content;
        String type;
        synchronized (s3Objects)
        {
            switch (exchange.getRequestMethod())
            {
                case "PUT":
                    s3Objects.put(name, readAll(exchange.getRequestBody()));
                    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                    s3Types.put(name, contentType != null ? contentType : "application/octet-stream");
                    reply(exchange, 200, null, null);
                    return;
                case "DELETE":
                    s3Objects.remove(name);
                    s3Types.remove(name);
                    reply(exchange, 204, null, null);
                    return;
                case "GET":
                    content = s3Objects.get(name);
                    type = s3Types.get(name);
                    break;
                default:
                    reply(exchange, 405, null, null);
                    return;
            }
        }
        if (content == null)
            reply(exchange, 404, null, null);
        else
            reply(exchange, 200, type, content);
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
