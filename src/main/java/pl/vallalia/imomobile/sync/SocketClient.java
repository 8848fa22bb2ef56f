/*
 * Opens a TLS socket to the sync server, checks that its certificate matches the host name, logs
 * in with credentials from the device settings and, on success, hands the socket's reader and
 * writer to the supplied task, which runs its own exchange. start runs connect on a new thread and
 * blocks until it ends, so the session is synchronous for the caller. TLS and unreachable-host
 * errors trigger a bounded number of retries, and the socket is closed when connect returns.
 */
package pl.vallalia.imomobile.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Logger;
import pl.vallalia.imomobile.Utils;
import pl.vallalia.imomobile.model.Settings;
import pl.vallalia.imomobile.model.SettingsQuery;

public class SocketClient {
    private static final String TAG = "SocketClient";

    public static final String  SERVER         = "msync.example";
    public static final int     PORT           = 8987;

    public static final int     PORT_DEBUG     = 8987;

    /**
     * reconnect is incremented on every check, so values 0 to 4 pass: at most five retries after
     * the first attempt, six connections in all.
     */
    private static final int    MAX_RECONNECT  = 5;

    private final ITask         task;
    private BufferedReader      in             = null;
    private PrintStream         out            = null;
    private final Context       context;
    private SSLSocket           sock           = null;
    /**
     * Set once login and the task have returned without an I/O or TLS exception, even when the
     * login was refused.
     */
    private boolean             connect        = false;
    /**
     * Counts retries across the recursive connect calls of one client; nothing resets it.
     */
    private       int           reconnect      = 0;


    public SocketClient(ITask task, Context context)
    {
        this.context = context;
        this.task = task;
    }

    public void start()
    {
        // Uruchom połączenia w wątku
        Thread thread = new Thread(this::connect);
        thread.start();
        try {
            // Poczekaj aż zakończy pracę
            thread.join();
        } catch (InterruptedException e) {
            Logger.log(Level.SEVERE, TAG, e);
        }
    }

    public void connect()
    {
        connect      = false;
        SSLSocketFactory factory;

        try {
            factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
            sock    = (SSLSocket)factory.createSocket(SERVER, PORT);
            // wybór szyfrów zależnie od wersji systemu
            int sdk = Build.VERSION.SDK_INT;
            // KITKAT is API 19, M is 23 and Q is 29: API 20 to 22 gets the four CBC suites, 23 to
            // 28 the single SHA256 suite, and other levels keep the platform defaults.
            if (sdk > Build.VERSION_CODES.KITKAT && sdk < Build.VERSION_CODES.M) {
                sock.setEnabledCipherSuites(new String[]{
                        "TLS_RSA_WITH_AES_128_CBC_SHA",
                        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                        "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"
                });
            } else if (sdk >= Build.VERSION_CODES.M && sdk < Build.VERSION_CODES.Q) {
                sock.setEnabledCipherSuites(new String[]{"TLS_RSA_WITH_AES_256_CBC_SHA256"});
            }

            sock.startHandshake();
            // SSLSocket checks no host name: the certificate must name SERVER.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(SERVER, sock.getSession())) {
                throw new SSLPeerUnverifiedException(SERVER);
            }

            in      = new BufferedReader(new InputStreamReader(sock.getInputStream(), Charset.defaultCharset()));
            // Replies are decoded with the platform default charset while requests are written as
            // UTF-8; auto-flush sends each println line at once.
            out     = new PrintStream(sock.getOutputStream(), true, "utf-8");

            // The task runs only when the server accepted the login; for SearchTask, init also
            // performs the whole exchange.
            if (auth()) {
                task.init(in, out);
            }
            connect = true;
        } catch (SSLException | UnknownHostException | NoRouteToHostException e) {
            Logger.log(Level.WARNING, TAG, e);
            // The retry runs inside this catch, so a new connect nests before this attempt's
            // finally, which then closes whatever socket the field holds by that time.
            reconnect();
        } catch (IOException e) {
            Logger.log(Level.SEVERE, TAG, e);
        } finally {
            close();
        }
    }

    private void reconnect()
    {
        if (reconnect++ < MAX_RECONNECT) {
            connect();
        }
    }

    private boolean auth()
    {
        String line     = "";
        JSONObject js;
        // The three entries are read without null checks; a missing one throws, is logged by the
        // generic catch, and auth returns false.
        HashMap<String, Settings> map = SettingsQuery.create(context).getAuthDetails();

        try {
            js = new JSONObject();
            //noinspection ConstantConditions
            String login = map.get("login").getValue();
            //noinspection ConstantConditions
            String password = map.get("password").getValue();
            //noinspection ConstantConditions
            String apiKey = map.get("apiKey").getValue();

            // All three values must be non-empty; otherwise nothing is sent and auth returns
            // false.
            if (login.length() > 0 && password.length() > 0 && apiKey.length() > 0) {
                // wyślij dane do logowania, odpowiedzią jest json {server, agencyId, agency}
                js.put("login", login);
                js.put("pass", password);
                js.put("apikey", apiKey);
                js.put("ver", Utils.getVersion(context));

                out.println(js.toString());
                line = in.readLine();

                // A null line means the server closed the stream without answering, which also
                // ends in false.
                if (line != null) {
                    // {"server": "...", "agencyId": 123, "agency": "...", "agentId": 123}
                    js = new JSONObject(line);

                    // zapisuj do ustawien
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("pref_key_agent_login", login);
                    editor.putString("pref_key_server", js.getString("server"));
                    editor.putString("pref_key_agency", js.getString("agency"));
                    editor.putString("pref_key_agent_id", js.getString("agentId"));
                    editor.putString("pref_key_agency_id", js.getString("agencyId"));
                    editor.apply();
                    editor.commit();

                    Utils.update();

                    return true;
                }
            }
        } catch (JSONException e) {
            // line still holds the last reply, so a refusal sent as the plain text ERROR, which
            // fails to parse as JSON, is logged only as a warning.
            if (line.equals("ERROR")) {
                Logger.log(Level.WARNING, line, e);
            } else {
                Logger.log(Level.SEVERE, line, e);
            }
        } catch (Exception e) {
            Logger.log(Level.SEVERE, TAG, e);
        }

        return false;
    }

    public boolean isConnect() {
        return connect;
    }

    private void close()
    {
        try {
            if (sock != null) {
                sock.close();
            }
        } catch (IOException e) {
            Logger.log(Level.SEVERE, TAG, e);
        }
    }
}
