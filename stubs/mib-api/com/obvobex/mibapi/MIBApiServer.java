/*
 * Stand-in for the MIB API server, which can't be had here: an HTTP server on a free loopback port
 * that holds JSON documents by path, seeded from a JSON object that maps paths to documents.
 * GET gives the document; POST adds the body, with a new "id", to the list at the path; PATCH merges
 * the body's fields into the document. No document answers 404, a body that isn't JSON 400.
 */
package com.obvobex.mibapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIBApiServer {

    private final Map<String, Object> documents = new HashMap<>();
    private final HttpServer server;

    public MIBApiServer(String seed) throws IOException, JSONException {
        JSONObject paths = new JSONObject(seed);
        for (Iterator<String> path = paths.keys(); path.hasNext(); ) {
            String name = path.next();
            documents.put(name, paths.get(name));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object answer = documents.get(path);
        int status = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestMethod().equals("POST")) {
                JSONObject item = new JSONObject(body);
                JSONArray list = answer instanceof JSONArray ? (JSONArray) answer : new JSONArray();
                documents.put(path, list.put(item.put("id", String.valueOf(list.length() + 1))));
                answer = item;
            } else if (exchange.getRequestMethod().equals("PATCH") && answer instanceof JSONObject) {
                JSONObject fields = new JSONObject(body);
                for (Iterator<String> field = fields.keys(); field.hasNext(); ) {
                    String name = field.next();
                    ((JSONObject) answer).put(name, fields.get(name));
                }
            }
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("error", "No document at " + path);
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"error\":" + JSONObject.quote("Body is not JSON: " + e.getMessage()) + "}";
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
