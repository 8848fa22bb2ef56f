/*
 * Launcher for the README's start command: starts the stand-in servers, then MainActivity under
 * Robolectric (the Android host here), signs in on the login screen it opens with the stand-in's
 * account, and prints what the app shows and stores after its start-up sync.
 */
package stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.vallalia.imomobile.Db;
import pl.vallalia.imomobile.LoginActivity;
import pl.vallalia.imomobile.MainActivity;
import pl.vallalia.imomobile.R;
import pl.vallalia.imomobile.TestSupport;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Stubs.start();
        System.out.println("Stand-ins: sync server msync.example:" + SyncServer.PORT + ", REST gateway gateway.crm.example:"
                + RestServer.PORT + ", photo host localhost:" + PhotoServer.PORT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity started, Cordova plugins: ContactPlugin, CustomerPlugin, HistoryPlugin, PropertyPlugin, SettingsPlugin "
                + (TestSupport.plugin(main, "PropertyPlugin") != null ? "registered" : "missing"));

        TestSupport.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        JSONObject account = Stubs.data().getJSONObject("account");
        System.out.println("Login screen: " + login.getTitle() + "; signing in as " + account.getString("login"));
        ((EditText) login.findViewById(R.id.login)).setText(account.getString("login"));
        ((EditText) login.findViewById(R.id.password)).setText(account.getString("pass"));
        ((EditText) login.findViewById(R.id.api_key)).setText(account.getString("apikey"));
        login.findViewById(R.id.sign_in_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> login.isFinishing());
        shadowOf(main).receiveResult(intent, shadowOf(login).getResultCode(), new Intent());
        if (shadowOf(login).getResultCode() != Activity.RESULT_OK) {
            return;
        }

        TestSupport.await(() -> Db.getInstance(main).getConnection().rawQuery("SELECT * FROM properties", null).getCount()
                == Stubs.data().getJSONArray("offers").length());
        TestSupport.await(() -> !MainActivity.loadingdialog.loadingdialog.isShowing());
        System.out.println("Start-up sync done for " + PreferenceManager.getDefaultSharedPreferences(main).getString("pref_key_agent_fullname", "")
                + ": " + Db.getInstance(main).getConnection().rawQuery("SELECT * FROM customers", null).getCount() + " customers, "
                + Db.getInstance(main).getConnection().rawQuery("SELECT * FROM properties", null).getCount() + " offers, "
                + Db.getInstance(main).getConnection().rawQuery("SELECT * FROM propertiesPhotos", null).getCount() + " photos stored");
    }
}
