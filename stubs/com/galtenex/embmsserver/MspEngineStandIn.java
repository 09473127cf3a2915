// Stand-in for the MSP engine (an eMBMS middleware server on the device): a plain JSON-RPC 2.0 server on http://127.0.0.1:<port>/ewmsp.
package com.galtenex.embmsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the registered applications and the open streaming services. Methods:
 * register(registration) gives true when the registration names a package;
 * openStreamingService(id, serviceClass, tmgi) and closeStreamingService(id) need a registered
 * application and give true when the state changed, false when it already was so.
 * Errors follow JSON-RPC over HTTP: 500 (or 404 for an unknown method) with an error object.
 */
public class MspEngineStandIn implements HttpHandler {
    public static final int NOT_REGISTERED = -32001;

    private final Set<String> registeredPackages = new HashSet<>();
    private final Map<String, Long> openServices = new HashMap<>();
    private HttpServer server;

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ewmsp", this);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized Map<String, Long> getOpenServices() {
        return new HashMap<>(openServices);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Object id = JSONObject.NULL;
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            reply.put("jsonrpc", "2.0");
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new RpcError(405, -32600, "Invalid Request");
            }
            JSONObject request;
            try {
                request = new JSONObject(read(exchange.getRequestBody()));
            } catch (JSONException e) {
                throw new RpcError(500, -32700, "Parse error");
            }
            id = request.opt("id");
            if (!"2.0".equals(request.optString("jsonrpc")) || !(request.opt("params") instanceof JSONArray)) {
                throw new RpcError(400, -32600, "Invalid Request");
            }
            Object result;
            try {
                result = call(request.getString("method"), request.getJSONArray("params"));
            } catch (JSONException e) {
                throw new RpcError(500, -32602, "Invalid params");
            }
            if (id == null) {
                status = 204;
            } else {
                reply.put("result", result == null ? JSONObject.NULL : result);
            }
        } catch (RpcError e) {
            status = e.status;
            try {
                reply.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
            } catch (JSONException ignored) {
            }
        } catch (JSONException e) {
            status = 500;
        }
        try {
            reply.put("id", id == null ? JSONObject.NULL : id);
        } catch (JSONException ignored) {
        }
        byte[] body = status == 204 ? new byte[0] : reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json-rpc");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized Object call(String method, JSONArray params) throws RpcError, JSONException {
        switch (method) {
            case "register": {
                JSONObject registration = params.optJSONObject(0);
                String packageName = registration == null ? "" : registration.optString("package_name");
                if (packageName.isEmpty()) {
                    return false;
                }
                registeredPackages.add(packageName);
                return true;
            }
            case "openStreamingService":
                checkRegistered();
                if (openServices.containsKey(params.getString(0))) {
                    return false;
                }
                openServices.put(params.getString(0), params.getLong(2));
                return true;
            case "closeStreamingService":
                checkRegistered();
                return openServices.remove(params.getString(0)) != null;
            default:
                throw new RpcError(404, -32601, "Method not found: " + method);
        }
    }

    private void checkRegistered() throws RpcError {
        if (registeredPackages.isEmpty()) {
            throw new RpcError(500, NOT_REGISTERED, "No application registered");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static class RpcError extends Exception {
        final int status;
        final int code;

        RpcError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
