/*
 * Stand-in for the agency's back end, shared by its three stand-in servers (SyncServer,
 * RestServer, PhotoServer): the agency's data, loaded from stubs/data/agency.json on every start()
 * and changed only by what the app sends. start() is idempotent for the servers.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stubs {

    static volatile JSONObject data;
    private static boolean started = false;

    /** Loads fresh data and starts the servers once per JVM. */
    public static synchronized void start() throws Exception {
        data = new JSONObject(new String(java.nio.file.Files.readAllBytes(file("data/agency.json").toPath()), StandardCharsets.UTF_8));
        if (!started) {
            SSLContext ssl = sslContext();
            SyncServer.start(ssl);
            RestServer.start(ssl);
            PhotoServer.start();
            started = true;
        }
    }

    public static JSONObject data() {
        return data;
    }

    static File file(String name) {
        return new File(System.getProperty("stubs.dir", "stubs"), name);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Where the record with this id stands in one of the data's lists, or -1. */
    private static int indexOf(String list, int id) {
        JSONArray items = data.optJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i).optInt("id") == id) {
                return i;
            }
        }
        return -1;
    }

    /** The record with this id in one of the data's lists, or null. */
    static JSONObject find(String list, int id) {
        int index = indexOf(list, id);
        return index < 0 ? null : data.optJSONArray(list).optJSONObject(index);
    }

    static boolean remove(String list, int id) {
        int index = indexOf(list, id);
        if (index >= 0) {
            data.optJSONArray(list).remove(index);
        }
        return index >= 0;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file("server.p12"))) {
            keys.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stubpass".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
