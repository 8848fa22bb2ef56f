package pl.vallalia.imomobile;

import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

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
    }

    public static CordovaWebView webView(CordovaActivity activity) throws Exception {
        Field f = CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        return (CordovaWebView) f.get(activity);
    }

    public static CordovaPlugin plugin(CordovaActivity activity, String service) throws Exception {
        return webView(activity).getPluginManager().getPlugin(service);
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
