// Stand-in for the game server's socket.io side: a plain socket.io v2 relay between members on loopback.
package com.briderex.android.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Learns each member's socket from "bb add user" (username = member id) and hands every peer
 * event, sent as (sender, recipient, info), to the recipient's socket alone as one object
 * {sender, recipient, info}. Board messages go to every socket as "bb_new_message" {message}.
 */
public class SocketRelay {

    static final String[] PEER_EVENTS = {"bb_who_you_are", "bb_i_am", "bb_accept_challenge", "bb_go_quiz",
            "bb_new_question", "bb_new_answer", "shootout_started", "score_player_1", "score_player_2"};

    private final SocketIOServer server;
    private final int port;
    private final Map<String, UUID> members = new ConcurrentHashMap<>();

    /** Port 0 takes a free one. */
    public SocketRelay(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
        }
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addEventListener("bb add user", String.class,
                (client, username, ack) -> members.put(username, client.getSessionId()));
        server.addDisconnectListener(client -> members.values().remove(client.getSessionId()));
        for (String event : PEER_EVENTS) {
            server.addMultiTypeEventListener(event, (client, args, ack) -> {
                String recipient = args.get(1);
                UUID id = recipient == null ? null : members.get(recipient);
                if (id == null || server.getClient(id) == null) return;
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("sender", args.get(0));
                data.put("recipient", recipient);
                data.put("info", args.get(2));
                server.getClient(id).sendEvent(event, data);
            }, String.class, String.class, String.class);
        }
    }

    public SocketRelay start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    /** The address a login hands out as its server_url. */
    public String getUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void postBoardMessage(String message) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("message", message);
        server.getBroadcastOperations().sendEvent("bb_new_message", data);
    }
}
