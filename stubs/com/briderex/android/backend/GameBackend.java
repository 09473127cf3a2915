// Stand-in for the fan app's game backend (a game's server): a plain HTTP/JSON server on loopback.
package com.briderex.android.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Answers every RestHelper call from the data it keeps: members (registration hands out new 4-digit
 * ids), one event with a running tournament, the places of every marker kind with their QR texts,
 * questions, the terms and privacy texts, scans, game results and the shootout's waiting player.
 */
public class GameBackend {

    /** The port of the app's setting rest_base_url. */
    public static final int PORT = 47080;

    static class Member {
        String id, fName, lName;
        int score, scans;
    }

    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, List<int[]>> results = new HashMap<>();
    private final List<String[]> questions = new ArrayList<>();
    private final Random random = new Random();
    private final String serverUrl;
    private final long eventStart = System.currentTimeMillis() / 1000;
    private HttpServer server;
    private String waitingPlayer;
    private int nextId = 1000;

    /** The version the app must have; another version is locked. */
    public String version = "1.0";
    public String globalMessage = "Welcome to the dome!";
    public int tournamentMinutes = 45;
    /** Seconds from now to the tournament's start; negative while it runs. */
    public long tournamentStartsIn = -60;

    /**
     * @param serverUrl the socket.io server's URL that the login hands out
     */
    public GameBackend(String serverUrl) {
        this.serverUrl = serverUrl;
        addMember("4711", "Lena", "Korb", 5200);
        addMember("2048", "Jonas", "Dunk", 3100);
        addMember("1893", "Mia", "Brett", 1700);
        results.put("cones", new ArrayList<>(Arrays.asList(new int[]{4711, 9}, new int[]{2048, 6}, new int[]{1893, 4})));
        results.put("goalie", new ArrayList<>(Arrays.asList(new int[]{2048, 7}, new int[]{4711, 5}, new int[]{1893, 2})));
        questions.add(new String[]{"Who founded the club?", "Wer gründete den Verein?", "1", "Students", "Studenten", "Workers", "Arbeiter", "Teachers", "Lehrer", "Bakers", "Bäcker"});
        questions.add(new String[]{"How many players are on court per team?", "Wie viele Spieler stehen pro Team auf dem Feld?", "2", "4", "4", "6", "6", "5", "5", "7", "7"});
        questions.add(new String[]{"How many points is a shot from beyond the arc?", "Wie viele Punkte zählt ein Wurf von jenseits der Linie?", "0", "3", "3", "2", "2", "4", "4", "1", "1"});
        questions.add(new String[]{"How long is a quarter in minutes?", "Wie lange dauert ein Viertel in Minuten?", "3", "12", "12", "15", "15", "8", "8", "10", "10"});
        questions.add(new String[]{"How high is the rim in metres?", "Wie hoch hängt der Korb in Metern?", "1", "2.85", "2,85", "3.05", "3,05", "3.25", "3,25", "2.95", "2,95"});
    }

    private Member addMember(String id, String fName, String lName, int score) {
        Member m = new Member();
        m.id = id;
        m.fName = fName;
        m.lName = lName;
        m.score = score;
        members.put(id, m);
        return m;
    }

    /**
     * Waits up to a minute for the port while another process holds it.
     */
    public GameBackend start() throws IOException {
        for (long end = System.currentTimeMillis() + 60000; server == null; ) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = answer(exchange.getRequestMethod(), exchange.getRequestURI(), read(exchange.getRequestBody()));
            if (body == null) {
                status = 404;
                body = "";
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String method, URI uri, String request) throws JSONException, IOException {
        String path = uri.getPath().substring(1);
        Map<String, String> query = query(uri.getRawQuery());
        JSONObject in = request.isEmpty() ? new JSONObject() : new JSONObject(request);
        switch (method + " " + path) {
            case "POST register": {
                while (members.containsKey(String.valueOf(nextId))) nextId++;
                Member m = addMember(String.valueOf(nextId), "Fan", String.valueOf(nextId), 0);
                return new JSONObject().put("member_id", m.id).toString();
            }
            case "POST login": {
                Member m = members.get(in.optString("member_id"));
                if (m == null) return null;
                return new JSONObject().put("is_duel_manager", "false").put("server_url", serverUrl)
                        .put("global_message", globalMessage).put("pull_message", globalMessage)
                        .put("server_time", System.currentTimeMillis() / 1000).put("version", version)
                        .put("tournament_duration", tournamentMinutes).put("user", user(m)).toString();
            }
            case "GET event":
                return new JSONObject().put("id", 7).put("name", "Home game").put("description", "Bonn against Ulm")
                        .put("startTimestamp", eventStart - 3600).put("endTimestamp", eventStart + 4 * 3600)
                        .put("matchStartTimestamp", eventStart + 3600).put("lat", 50.70487).put("lon", 7.060475).put("image", "")
                        .put("tournaments", new JSONArray().put(new JSONObject().put("startDate", System.currentTimeMillis() / 1000 + tournamentStartsIn))).toString();
            case "GET places": {
                JSONArray places = new JSONArray();
                String[] kinds = {"AR Shootout", "AR Cones", "Duel", "Training", "Box", "Box", "Box"};
                for (int i = 0; i < kinds.length; i++) {
                    places.put(new JSONObject().put("id", i + 1).put("description", kinds[i] + " at gate " + (i + 1))
                            .put("activeFrom", eventStart - 3600).put("activeTo", eventStart + 4 * 3600).put("active", 1)
                            .put("image", "").put("qr", "BB-PLACE-" + (i + 1)).put("riddle", "Find the sign at gate " + (i + 1))
                            .put("name", "Gate " + (i + 1)).put("activity", new JSONObject().put("description", kinds[i])
                                    .put("id", String.valueOf(i + 1)).put("level", "1").put("title", kinds[i]).put("type", kinds[i].toLowerCase())));
                }
                return places.toString();
            }
            case "GET leaderboard": {
                List<Member> ranked = new ArrayList<>(members.values());
                Collections.sort(ranked, (a, b) -> Integer.compare(b.score, a.score));
                JSONArray scores = new JSONArray();
                for (Member m : ranked) scores.put(user(m).put("score", m.score));
                Member me = members.get(query.get("member_id"));
                return new JSONObject().put("scores", scores).put("my_position", me == null ? -1 : ranked.indexOf(me) + 1)
                        .put("timestamp", System.currentTimeMillis() / 1000).toString();
            }
            case "GET questions": {
                List<String[]> pool = new ArrayList<>(questions);
                if ("true".equals(query.get("random"))) Collections.shuffle(pool, random);
                JSONArray out = new JSONArray();
                int count = Integer.parseInt(query.getOrDefault("count", "1"));
                for (String[] q : pool.subList(0, Math.min(count, pool.size()))) {
                    JSONArray answers = new JSONArray();
                    for (int a = 3; a < q.length; a += 2) answers.put(new JSONObject().put("text", q[a]).put("text_de", q[a + 1]).put("image", ""));
                    out.put(new JSONObject().put("question", q[0]).put("question_de", q[1]).put("correctAnswer", Integer.parseInt(q[2])).put("answers", answers));
                }
                return out.toString();
            }
            case "GET results/cones":
            case "GET results/goalie": {
                List<int[]> list = new ArrayList<>(results.get(path.substring(8)));
                Collections.sort(list, (a, b) -> Integer.compare(b[1], a[1]));
                JSONArray out = new JSONArray();
                for (int[] r : list.subList(0, Math.min(3, list.size()))) out.put(user(members.get(String.valueOf(r[0]))).put("score", r[1]));
                return out.toString();
            }
            case "POST results/cones":
            case "POST results/goalie": {
                Member m = members.get(in.getString("member_id"));
                if (m == null) return null;
                results.get(path.substring(8)).add(new int[]{Integer.parseInt(m.id), in.getInt("score")});
                m.score += in.getInt("score");
                return "{}";
            }
            case "POST scan": {
                Member m = members.get(in.getString("member_id"));
                if (m == null) return null;
                m.scans++;
                return "{}";
            }
            case "POST player_ready": {
                String id = in.getString("member_id");
                JSONObject out = new JSONObject();
                if (waitingPlayer == null || waitingPlayer.equals(id)) {
                    waitingPlayer = id;
                    out.put("p1", true);
                } else {
                    out.put("p1", false).put("other_member_id", waitingPlayer);
                    waitingPlayer = null;
                }
                return out.toString();
            }
            case "GET html/get_terms":
                return "<h1>Terms of use</h1><p>Play fair: one scan per place and member.</p>";
            case "GET html/get_privacy":
                return "<h1>Privacy policy</h1><p>We keep your member id, your scans and your game results.</p>";
            default:
                return null;
        }
    }

    private static JSONObject user(Member m) throws JSONException {
        return new JSONObject().put("member_id", m.id).put("fName", m.fName).put("lName", m.lName).put("image", "")
                .put("level", 1 + m.score / 1000).put("xp", m.score);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }
}
