package com.briderex.android.bonnbaskets;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import io.socket.client.IO;
import io.socket.client.Socket;

/** A second member: a socket.io client of the relay that speaks the app's events and keeps those it gets. */
class SecondMember {
    final String id;
    final Socket socket;
    private final Map<String, LinkedBlockingQueue<JSONObject>> inbox = new ConcurrentHashMap<>();

    SecondMember(String relayUrl, String id, String... events) throws Exception {
        this.id = id;
        socket = IO.socket(relayUrl);
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("bb add user", id));
        for (String event : events) {
            inbox.put(event, new LinkedBlockingQueue<>());
            socket.on(event, args -> inbox.get(event).add((JSONObject) args[0]));
        }
        socket.connect();
        Steps.waitFor(socket::connected);
    }

    void send(String event, String recipient, JSONObject info) {
        socket.emit(event, id, recipient, info.toString());
    }

    /** The next event of that name: {sender, recipient, info}. */
    JSONObject next(String event) {
        LinkedBlockingQueue<JSONObject> queue = inbox.get(event);
        Steps.waitFor(() -> !queue.isEmpty());
        return queue.poll();
    }
}
