/*
 * Stand-in for the agency's REST gateway (ImoApiToken.getHost(), HTTPS on port 443):
 * POST /v1/token issues a token for the client credentials in the data; POST /v1/customer and
 * PUT /v1/customer/{id}/note need that Bearer token and store what they get in the shared data.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class RestServer {

    public static final int PORT = 443;

    private static final Set<String> tokens = new HashSet<>();

    static void start(SSLContext context) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/v1/", exchange -> {
            int status;
            JSONObject reply;
            try {
                synchronized (Stubs.class) {
                    reply = handle(exchange, form(exchange));
                }
                status = reply.optInt("status") == 1 || reply.has("access_token") ? 200 : reply.optInt("code", 400);
            } catch (Exception e) {
                status = 500;
                reply = new JSONObject();
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static JSONObject handle(HttpExchange exchange, Map<String, String> form) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && path.equals("/v1/token")) {
            JSONObject api = Stubs.data().getJSONObject("api");
            if (!"client_credentials".equals(form.get("grant_type")) || !api.getString("client_id").equals(form.get("client_id"))
                    || !api.getString("client_secret").equals(form.get("client_secret"))) {
                return failure(401, "invalid_client");
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            // Tokens issued here never expire, though the reply's expires_in gives them 3600
            // seconds, as OAuth 2.0 defines that field.
            return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600);
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            return failure(401, "invalid token");
        }
        Matcher note = Pattern.compile("/v1/customer/(\\d+)/note").matcher(path);
        if (method.equals("POST") && path.equals("/v1/customer")) {
            if (form.getOrDefault("customer_mobile", "").isEmpty()) {
                return failure(400, "customer_mobile is required");
            }
            JSONArray customers = Stubs.data().getJSONArray("customers");
            int id = 1;
            for (int i = 0; i < customers.length(); i++) {
                id = Math.max(id, customers.getJSONObject(i).getInt("id") + 1);
            }
            customers.put(new JSONObject().put("id", id).put("type", 0).put("update_time", Stubs.now())
                    .put("first_name", form.get("customer_firstname")).put("last_name", form.get("customer_lastname"))
                    .put("phone", form.get("customer_mobile")).put("email", form.get("customer_email")).put("address", "")
                    .put("is_owner", 0).put("json", "{}").put("note", form.getOrDefault("customer_comment", "")));
            JSONObject data = new JSONObject().put("customer_id", id);
            for (String key : new String[]{"customer_firstname", "customer_lastname", "customer_email", "customer_mobile", "customer_comment"}) {
                data.put(key, form.containsKey(key) ? form.get(key) : JSONObject.NULL);
            }
            return new JSONObject().put("status", 1).put("data", data);
        }
        if (method.equals("PUT") && note.matches()) {
            JSONObject customer = Stubs.find("customers", Integer.parseInt(note.group(1)));
            if (customer == null || form.getOrDefault("note", "").isEmpty()) {
                return failure(customer == null ? 404 : 400, customer == null ? "no such customer" : "note is required");
            }
            customer.put("note", customer.optString("note") + String.format("<note createdAt=\"%s\">%s</note>", Stubs.now(), form.get("note")));
            customer.put("update_time", Stubs.now());
            return new JSONObject().put("status", 1).put("data", new JSONObject().put("customer_id", customer.getInt("id")).put("note", customer.getString("note")));
        }
        return failure(404, "not found");
    }

    private static JSONObject failure(int code, String message) throws Exception {
        return new JSONObject().put("status", 0).put("code", code).put("message", message);
    }

    private static Map<String, String> form(HttpExchange exchange) throws Exception {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.contains("=")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }
}
