package com.velrodor.falcontrack.droid;

import com.velrodor.backend.BackendServer;

import java.io.IOException;

/**
 * Starts the back-end stand-in and its MQTT broker once per JVM, on free ports, and points the
 * app's server settings at them before the app reads its BuildConfig.
 */
public final class LocalBackend {

    private static BackendServer server;

    private LocalBackend() {}

    public static synchronized BackendServer start() {
        if (server == null) {
            try {
                server = BackendServer.start(0, 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("falcontrack.http.server", "http://localhost:" + server.getHttpPort());
            System.setProperty("falcontrack.mqtt.server", "tcp://localhost:" + server.getMqttPort());
        }
        return server;
    }
}
