// Stand-in for the indoor-map API server: serves the places of one venue, with translations and geometry, on loopback.
package io.pellatro.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class IndoorMapApiServer {

    /** The arena's places: id, centre latitude and longitude, then title and subtitle in German and in English. */
    private static final Object[][] PLACES = {
            {"entrance", 50.70478, 7.06040, "Haupteingang", "Einlass und Kasse", "Main entrance", "Admission and box office"},
            {"court", 50.70511, 7.06040, "Spielfeld", "Hier spielen die Baskets", "Court", "Where the Baskets play"},
            {"fanshop", 50.70511, 7.06095, "Fanshop", "Trikots, Schals und Bälle", "Fan shop", "Jerseys, scarves and balls"},
            {"food", 50.70511, 7.05985, "Imbiss", "Getränke und Snacks", "Food court", "Drinks and snacks"},
    };
    /** Half the side of each place's square, in degrees. */
    private static final double HALF_SIDE = 0.00012;

    private final String apiKey;
    private final JSONArray places = new JSONArray();
    private final HttpServer server;

    /**
     * @param host the plugin's server setting, "127.0.0.1:port"
     */
    public IndoorMapApiServer(String host, String apiKey) throws IOException, JSONException {
        this.apiKey = apiKey;
        for (Object[] place : PLACES) {
            double lat = (double) place[1], lng = (double) place[2];
            JSONArray ring = new JSONArray()
                    .put(new JSONArray().put(lng - HALF_SIDE).put(lat - HALF_SIDE))
                    .put(new JSONArray().put(lng + HALF_SIDE).put(lat - HALF_SIDE))
                    .put(new JSONArray().put(lng + HALF_SIDE).put(lat + HALF_SIDE))
                    .put(new JSONArray().put(lng - HALF_SIDE).put(lat + HALF_SIDE))
                    .put(new JSONArray().put(lng - HALF_SIDE).put(lat - HALF_SIDE));
            places.put(new JSONObject()
                    .put("id", place[0])
                    .put("translations", new JSONArray()
                            .put(new JSONObject().put("language", "de").put("title", place[3]).put("subtitle", place[4]))
                            .put(new JSONObject().put("language", "en").put("title", place[5]).put("subtitle", place[6])))
                    .put("geometry", new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(ring))));
        }
        int port = URI.create("http://" + host).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/places", this::places);
    }

    public IndoorMapApiServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void places(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String key = null;
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("api_key=")) {
                key = URLDecoder.decode(parameter.substring(8), "UTF-8");
            }
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"method not allowed\"}");
        } else if (!apiKey.equals(key)) {
            send(exchange, 401, "{\"error\":\"invalid api_key\"}");
        } else {
            send(exchange, 200, places.toString());
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
