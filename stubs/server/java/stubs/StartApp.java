/*
 * Launcher for the README's start command: starts the stand-in servers, then MainActivity under
 * Robolectric (the Android host here), signs in on the login screen it opens with the stand-in's
 * account, and prints what the app shows and stores after its start-up sync.
 */
package stubs;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.vallalia.imomobile.LoginSyncTest;
import pl.vallalia.imomobile.MainActivity;
import pl.vallalia.imomobile.TestSupport;

import static org.robolectric.Shadows.shadowOf;
import static pl.vallalia.imomobile.LoginSyncTest.count;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Stubs.start();
        System.out.println("Stand-ins: sync server msync.example:" + SyncServer.PORT + ", REST gateway gateway.crm.example:"
                + RestServer.PORT + ", photo host localhost:" + PhotoServer.PORT);
        JSONObject account = Stubs.data().getJSONObject("account");
        MainActivity main = LoginSyncTest.logIn(account.getString("login"), account.getString("pass"), account.getString("apikey"));
        System.out.println("MainActivity started, Cordova plugins: ContactPlugin, CustomerPlugin, HistoryPlugin, PropertyPlugin, SettingsPlugin "
                + (TestSupport.plugin(main, "PropertyPlugin") != null ? "registered" : "missing"));
        System.out.println("Login screen: " + LoginSyncTest.loginScreen.getTitle() + "; signed in as " + account.getString("login"));
        System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " - "
                + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        LoginSyncTest.awaitSync();
        System.out.println("Start-up sync done for " + PreferenceManager.getDefaultSharedPreferences(main).getString("pref_key_agent_fullname", "")
                + ": " + count("SELECT * FROM customers") + " customers, " + count("SELECT * FROM properties") + " offers, "
                + count("SELECT * FROM propertiesPhotos") + " photos stored");
    }
}
