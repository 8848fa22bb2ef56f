package pl.vallalia.imomobile;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: fresh singletons for each Robolectric test, the activity's Cordova view,
 * and waiting for work done on other threads.
 */
public class TestSupport {

    /** Robolectric gives each test a new data folder; the cached connection must follow it. */
    public static void resetSingletons() throws Exception {
        Field db = Db.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        IncomingCall.phoneStateListener = null;
        // Logger.init runs once per process: drop the file handler of an earlier test's folder.
        java.util.logging.Logger log = java.util.logging.Logger.getLogger(Logger.class.getSimpleName());
        for (java.util.logging.Handler handler : log.getHandlers()) {
            handler.close();
            log.removeHandler(handler);
        }
        Field logger = Logger.class.getDeclaredField("instance");
        logger.setAccessible(true);
        logger.set(null, null);
    }

    public static CordovaWebView webView(CordovaActivity activity) throws Exception {
        Field f = CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        return (CordovaWebView) f.get(activity);
    }

    public static CordovaPlugin plugin(CordovaActivity activity, String service) throws Exception {
        return webView(activity).getPluginManager().getPlugin(service);
    }

    /** A CallbackContext that keeps what the plugin sends back. */
    public static class Reply extends CallbackContext {
        public volatile PluginResult result;

        Reply(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    }

    /** Runs an action as cordova.exec(service, action, args) reaches the registered plugin. */
    public static Reply send(CordovaActivity activity, String service, String action, Object... args) throws Exception {
        Reply reply = new Reply(webView(activity));
        plugin(activity, service).execute(action, new JSONArray(Arrays.asList(args)).toString(), reply);
        return reply;
    }

    /** send, then waits for the reply; an error reply fails with its message. */
    public static JSONObject exec(CordovaActivity activity, String service, String action, Object... args) throws Exception {
        Reply reply = send(activity, service, action, args);
        await(() -> reply.result != null);
        if (reply.result.getStatus() != PluginResult.Status.OK.ordinal()) {
            throw new AssertionError(reply.result.getMessage());
        }
        String message = reply.result.getMessage();
        return message.startsWith("{") ? new JSONObject(message) : new JSONObject();
    }

    /** send, then waits for the reply, which must be an error; gives its message. */
    public static String failure(CordovaActivity activity, String service, String action, Object... args) throws Exception {
        Reply reply = send(activity, service, action, args);
        await(() -> reply.result != null);
        if (reply.result.getStatus() != PluginResult.Status.ERROR.ordinal()) {
            throw new AssertionError(reply.result.getMessage());
        }
        return reply.result.getMessage();
    }

    /** No Wi-Fi and no mobile data. */
    public static void offline(android.content.Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{android.net.ConnectivityManager.TYPE_MOBILE, android.net.ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
