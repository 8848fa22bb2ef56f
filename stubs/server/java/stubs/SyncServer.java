/*
 * Stand-in for the agency's sync server (SocketClient: TLS on SERVER:PORT, one line per message).
 * It checks the login line against the account in the data, then answers each request from the
 * data and from what the client sends; it keeps no canned replies.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class SyncServer {

    public static final int PORT = 8987;

    static void start(SSLContext context) throws Exception {
        ServerSocket server = context.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> session(socket)).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private static void session(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintStream out = new PrintStream(s.getOutputStream(), true, "utf-8");
            JSONObject login = new JSONObject(in.readLine());
            JSONObject account = Stubs.data().getJSONObject("account");
            if (!account.getString("login").equals(login.optString("login")) || !account.getString("pass").equals(login.optString("pass"))
                    || !account.getString("apikey").equals(login.optString("apikey"))) {
                out.println("ERROR");
                return;
            }
            out.println(new JSONObject().put("server", "localhost:" + PhotoServer.PORT).put("agency", account.get("agency"))
                    .put("agencyId", account.get("agencyId")).put("agentId", account.get("agentId")));
            String line;
            while ((line = in.readLine()) != null) {
                synchronized (Stubs.class) {
                    request(line, in, out);
                }
            }
        } catch (Exception e) {
            // the client closed the connection
        }
    }

    private static void request(String line, BufferedReader in, PrintStream out) throws Exception {
        JSONObject data = Stubs.data();
        if (line.equals("IS_LOGGED")) {
            return;
        }
        out.println(line.matches("INFO|CUSTOMER|OFFERTS|SEARCH|PROPERTY_DETAILS|PROPERTY_SAVE|PROPERTY_PHOTOS|PROPERTY_REMOVE|NOTE_SAVE|PROPERTY_STATUS_SAVE") ? "OK" : "ERROR");
        switch (line) {
            case "INFO":
                if ("1".equals(in.readLine())) {
                    out.println(data.getJSONObject("agent"));
                }
                break;
            case "CUSTOMER":
                sync(in, out, "CUSTOMER", "customers", "END");
                break;
            case "OFFERTS":
                sync(in, out, "OFFERTS", "offers", "OK");
                break;
            case "SEARCH":
                out.println(search(new JSONObject(in.readLine().substring("SEARCH:".length()))));
                break;
            case "PROPERTY_DETAILS":
            case "PROPERTY_SAVE":
            case "PROPERTY_PHOTOS":
                Matcher pid = Pattern.compile("[A-Z_]+:\\[(\\d+)\\]").matcher(in.readLine());
                JSONObject offer = pid.matches() ? Stubs.find("offers", Integer.parseInt(pid.group(1))) : null;
                out.println(offer == null ? "ERROR" : line.equals("PROPERTY_PHOTOS") ? offer.getJSONArray("photos") : offerPayload(offer, true));
                break;
            case "PROPERTY_REMOVE":
                out.println(Stubs.remove("offers", Integer.parseInt(in.readLine().trim())) ? "OK" : "ERROR");
                break;
            case "NOTE_SAVE":
                Matcher note = Pattern.compile("PROPERTY_NOTE_SAVE_PID:\\[(\\d+)\\]\\[(.*)\\]").matcher(in.readLine());
                JSONObject noted = note.matches() ? Stubs.find("offers", Integer.parseInt(note.group(1))) : null;
                if (noted != null) {
                    noted.getJSONObject("json").put("notatnik", new JSONArray().put(new JSONObject(note.group(2)).getString("text")));
                    noted.put("update_time", Stubs.now());
                }
                out.println(noted == null ? "ERROR" : "OK");
                break;
            case "PROPERTY_STATUS_SAVE":
                if ("PROPERTY_STATUS_GET_DATA".equals(in.readLine())) {
                    out.println(data.getJSONArray("statuses"));
                }
                break;
        }
    }

    /**
     * The client sends its id/update_time pairs (and, for offers, the ids it deleted offline); on
     * "update" the commands are worked out, then each "next" gets one of them, and the end marker
     * when none are left.
     */
    private static void sync(BufferedReader in, PrintStream out, String prefix, String list, String end) throws Exception {
        JSONObject client = new JSONObject();
        Deque<String> commands = new ArrayDeque<>();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.startsWith(prefix + ":[del:")) {
                JSONArray deleted = new JSONArray(line.substring(prefix.length() + 6, line.length() - 1));
                for (int i = 0; i < deleted.length(); i++) {
                    Stubs.remove(list, deleted.getInt(i));
                }
                out.println("OK");
            } else if (line.startsWith(prefix + ":[ids:")) {
                JSONObject ids = new JSONObject(line.substring(prefix.length() + 6, line.length() - 1));
                for (Iterator<String> keys = ids.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    client.put(key, ids.get(key));
                }
                out.println("OK");
            } else if (line.equals(prefix + ":[update]")) {
                JSONArray records = Stubs.data().getJSONArray(list);
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    String id = record.getString("id");
                    String payload = list.equals("offers") ? offerPayload(record, false).toString() : record.toString();
                    if (!client.has(id)) {
                        commands.add(String.format("%s:[insert:%s]", prefix, payload));
                    } else if (!client.getString(id).equals(record.getString("update_time"))) {
                        commands.add(String.format("%s:[update:%s]", prefix, payload));
                    }
                    client.remove(id);
                }
                for (Iterator<String> gone = client.keys(); gone.hasNext(); ) {
                    commands.add(String.format("%s:[delete:%s]", prefix, gone.next()));
                }
                out.println("OK");
            } else if (line.equals(prefix + ":[next]")) {
                out.println(commands.isEmpty() ? end : commands.poll());
            }
        }
    }

    /** An offer as the app stores it: json as text, and with the linked customer when asked. */
    private static JSONObject offerPayload(JSONObject offer, boolean withCustomer) throws Exception {
        JSONObject payload = new JSONObject(offer.toString());
        payload.put("json", offer.getJSONObject("json").toString());
        JSONObject customer = Stubs.find("customers", offer.optInt("customer_id"));
        if (withCustomer && customer != null) {
            payload.put("customer", customer.toString());
        }
        return payload;
    }

    /** Filters the offers by the sent params, then pages them with "limit": [count, offset]. */
    private static JSONObject search(JSONObject params) throws Exception {
        JSONArray offers = Stubs.data().getJSONArray("offers");
        JSONArray found = new JSONArray();
        JSONArray types = params.optJSONArray("type");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            boolean match = types != null ? contains(types, offer.getInt("type")) : !params.has("type") || params.optInt("type") == offer.getInt("type");
            match &= inRange(params.optJSONObject("price"), offer.optDouble("price"))
                    && inRange(params.optJSONObject("area"), offer.optDouble("area"))
                    && inRange(params.optJSONObject("rooms"), offer.optDouble("rooms"))
                    && (!params.has("id") || params.optInt("id") == offer.getInt("id"))
                    && (params.optInt("is_my") != 1 || offer.optInt("is_my") == 1)
                    && (!params.has("status") || params.getJSONArray("status").length() == 0 || contains(params.getJSONArray("status"), offer.optInt("status")))
                    && (!params.has("locale") || offer.getString("locale").contains(
                        new String(Base64.getMimeDecoder().decode(params.getString("locale")), StandardCharsets.UTF_8)))
                    && (!params.has("is_primary_market") || offer.getJSONObject("json").optJSONArray("id_rynku").optString(0)
                        .equals(params.getString("is_primary_market").equals("0") ? "wtórny" : "pierwotny"));
            if (match) {
                JSONObject item = new JSONObject();
                for (String key : new String[]{"id", "type", "locale", "price", "area", "rooms", "currency_id"}) {
                    item.put(key, offer.get(key));
                }
                JSONArray photos = offer.getJSONArray("photos");
                if (photos.length() > 0) {
                    item.put("path", photos.getJSONObject(0).get("path")).put("filename", photos.getJSONObject(0).get("filename"));
                }
                found.put(item);
            }
        }
        JSONArray limit = params.optJSONArray("limit");
        int count = limit != null ? limit.getInt(0) : found.length();
        int offset = limit != null ? limit.getInt(1) : 0;
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(offset + count, found.length()); i++) {
            page.put(found.get(i));
        }
        return new JSONObject().put("result", page).put("count", found.length());
    }

    private static boolean contains(JSONArray values, int value) {
        for (int i = 0; i < values.length(); i++) {
            if (values.optInt(i, -1) == value) {
                return true;
            }
        }
        return false;
    }

    private static boolean inRange(JSONObject range, double value) {
        return range == null || (!range.has("from") || value >= range.optDouble("from")) && (!range.has("to") || value <= range.optDouble("to"));
    }
}
