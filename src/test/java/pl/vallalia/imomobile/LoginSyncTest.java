/*
 * Tests the login flow and the start-up sync against the server run by Stubs, with Robolectric
 * driving the activities. logIn builds MainActivity, waits for it to start the login screen for a
 * result, fills in the three fields and clicks sign-in. Only when the welcome dialog appears does
 * it confirm it and pass RESULT_OK back into MainActivity by hand. awaitSync polls the database
 * and the loading dialog until the sync has finished, and startSynced chains a reset, logIn and
 * awaitSync so other test classes can begin from a synced app. The static loginScreen field keeps
 * the last login activity for tests that act on it after logIn returns.
 */
package pl.vallalia.imomobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;

import pl.vallalia.imomobile.model.PropertyOfflineDelete;
import pl.vallalia.imomobile.sync.CustomersTask;
import pl.vallalia.imomobile.sync.ITask;
import pl.vallalia.imomobile.sync.InfoTask;
import pl.vallalia.imomobile.sync.PropertiesTask;
import pl.vallalia.imomobile.sync.PropertyNoteTask;
import pl.vallalia.imomobile.sync.PropertyRemoveTask;
import pl.vallalia.imomobile.sync.PropertyStatusTask;
import stubs.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginSyncTest {

    @Before
    public void setUp() throws Exception {
        // Singletons are reset and the server stub is started before any activity is built, so no
        // database or server state carries over from an earlier test.
        TestSupport.resetSingletons();
        Stubs.start();
    }

    /** The login screen of the last logIn. */
    public static LoginActivity loginScreen;

    /** Starts the app, logs in on the login screen it opens and hands the result back. */
    public static MainActivity logIn(String login, String password, String apiKey) throws Exception {
        // The call module's permissions, granted when the app first asked for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
        // setup() runs the activity through create, start and resume. MainActivity starts the
        // login screen asynchronously, so the next line polls for it instead of reading it at
        // once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // peek leaves the started intent in place, so the get on the next line still finds it.
        TestSupport.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        loginScreen = loginActivity;
        ((EditText) loginActivity.findViewById(R.id.login)).setText(login);
        ((EditText) loginActivity.findViewById(R.id.password)).setText(password);
        ((EditText) loginActivity.findViewById(R.id.api_key)).setText(apiKey);
        // The dialog shown after the click decides the path. A welcome title means the login was
        // accepted, and the result is then delivered. Any other dialog means it was refused, and
        // main is returned without a result, so the caller can inspect that dialog itself.
        loginActivity.findViewById(R.id.sign_in_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (shadowOf(dialog).getTitle().toString().equals(loginActivity.getString(R.string.welcome))) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work posted by the button click, so finish and the
            // result code can be seen by the asserts below.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(loginActivity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());
            // Robolectric does not pass results between activities that were built separately, so
            // the OK result is handed to MainActivity here.
            shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent());
        }
        return main;
    }

    /**
     * Returns the number of rows any SELECT yields on the shared connection. The cursor is closed
     * every time because await conditions call this repeatedly.
     */
    public static int count(String sql) {
        android.database.Cursor cursor = Db.getInstance(null).getConnection().rawQuery(sql, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** A fresh app, logged in to the stand-in's account, with the start-up sync done. */
    static MainActivity startSynced() throws Exception {
        // Repeats setUp's two steps because classes that call this from their own setUp never run
        // this class's setUp.
        TestSupport.resetSingletons();
        Stubs.start();
        // These credentials are the ones the stub accepts. The wrong-password test changes only
        // the password.
        MainActivity main = logIn("agent", "tajne", "KEY-1234");
        awaitSync();
        return main;
    }

    /** The start-up sync is done when the stand-in's offers and their photos are stored. */
    public static void awaitSync() throws Exception {
        // The stub's data make four offers with four photo rows. If that data changes, these
        // numbers must change with it, or the condition never holds.
        TestSupport.await(() -> count("SELECT * FROM properties") == 4 && count("SELECT * FROM propertiesPhotos") == 4);
        // Rows can be written before the loading dialog closes, so the sync is only taken as done
        // once both conditions hold.
        TestSupport.await(() -> !MainActivity.loadingdialog.loadingdialog.isShowing());
    }

    @Test
    public void goodLoginStoresTheAccountAndSyncsTheAgencyData() throws Exception {
        MainActivity main = logIn("agent", "tajne", "KEY-1234");
        awaitSync();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The account details the server returns at login are saved under these preference keys,
        // and the later asserts read them back.
        assertEquals("localhost:8988", prefs.getString("pref_key_server", ""));
        assertEquals("demo", prefs.getString("pref_key_agency", ""));
        assertEquals("34", prefs.getString("pref_key_agent_id", ""));
        assertEquals("12", prefs.getString("pref_key_agency_id", ""));
        assertEquals("agent", prefs.getString("pref_key_agent_login", ""));
        assertEquals("Anna Agentka", prefs.getString("pref_key_agent_fullname", ""));

        assertEquals(3, count("SELECT * FROM customers"));
        assertEquals(4, count("SELECT * FROM properties"));
        assertEquals(1, count("SELECT * FROM properties WHERE id = 104 AND status = 3"));
        // A check on the exact byte length shows the photo file was written in full, not just
        // created.
        assertEquals(79, new File(Utils.PATH_PHOTOS, "101/2.png").length());
        assertTrue(new File(Utils.PATH_PHOTOS, "103/1.png").isFile());

        // A later sync applies the server's update and delete, and sends an offline delete.
        JSONObject offer = Stubs.data().getJSONArray("offers").getJSONObject(0);
        // Both the price and the update time of the first server offer change; the await below
        // expects the new price in row 101.
        offer.put("price", "640000").put("update_time", "2026-12-10 10:00:00");
        // Dropping the third server customer leaves two, which is the count the next sync must
        // mirror locally.
        Stubs.data().getJSONArray("customers").remove(2);
        // A delete of offer 103 is queued locally. The next sync must send it to the server, which
        // shrinks the stub's offer list from four to three.
        PropertyOfflineDelete queued = new PropertyOfflineDelete(main);
        queued.setPropertyId(103);
        queued.setImoId(103);
        queued.save();

        // A second MainActivity runs another start-up sync without a new login, because the
        // account is already stored.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // All three effects are awaited in one condition, since the test does not fix the order in
        // which the sync steps finish.
        TestSupport.await(() -> count("SELECT * FROM properties WHERE id = 103") == 0 && count("SELECT * FROM customers") == 2
                && count("SELECT * FROM properties WHERE id = 101 AND price = 640000") == 1);
        TestSupport.await(() -> !MainActivity.loadingdialog.loadingdialog.isShowing());
        assertEquals(0, count("SELECT * FROM propertiesOfflineDeletes"));
        assertFalse(new File(Utils.PATH_PHOTOS, "103").exists());
        assertEquals(3, Stubs.data().getJSONArray("offers").length());
        assertFalse(again.isFinishing());
    }

    @Test
    public void eachSyncStepEndsWhenTheServerHangsUp() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Each init runs on a separate thread with a ten-second limit, so a task that keeps
        // waiting on a closed stream fails the test with a timeout instead of hanging it.
        java.util.concurrent.ExecutorService thread = java.util.concurrent.Executors.newSingleThreadExecutor();
        // The connection closes at once, after the first OK, or after the second.
        for (String replies : new String[]{"", "OK\n", "OK\nOK\n"}) {
            for (ITask task : new ITask[]{new InfoTask(app), new CustomersTask(app), new PropertiesTask(app),
                    new PropertyStatusTask(app), new PropertyNoteTask(app, 101, new JSONObject()), new PropertyRemoveTask(app, 101)}) {
                thread.submit(() -> {
                    // The output goes to a discarded buffer; the test checks only that init
                    // returns, not what was written.
                    task.init(new BufferedReader(new StringReader(replies)), new PrintStream(new ByteArrayOutputStream()));
                    return null;
                }).get(10, java.util.concurrent.TimeUnit.SECONDS);
            }
        }
        thread.shutdown();
    }

    @Test
    public void wrongPasswordShowsTheHelpDialogAndLogsNobodyIn() throws Exception {
        // The wrong password makes logIn skip the welcome branch, so no result reaches
        // MainActivity.
        MainActivity main = logIn("agent", "zle", "KEY-1234");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Dane są niepoprawne."));
        assertFalse(new Auth(main).isLogged());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_key_server", ""));

        // Tak asks for CALL_PHONE first; once granted, the help desk is called.
        LoginActivity login = loginScreen;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(android.Manifest.permission.CALL_PHONE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(login.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        // Robolectric does not call onRequestPermissionsResult after grantPermissions, so the test
        // calls it directly. It passes request code 1 and the value 0, which is
        // PERMISSION_GRANTED.
        login.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent call = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(login.getString(R.string.help_phone), call.getDataString());
        // No customers means the sync never ran for the refused login.
        assertEquals(0, count("SELECT * FROM customers"));
    }

    @Test
    public void aSignInAfterOneWithEmptyFieldsGoesThrough() throws Exception {
        // Empty fields are stored as NULL.
        logIn("", "", "KEY-1234");
        // The second, valid login must still reach a full sync after the first one was refused.
        logIn("agent", "tajne", "KEY-1234");
        awaitSync();
    }

    @Test
    public void aChangedLoginClearsTheOldAccountsData() throws Exception {
        logIn("agent", "tajne", "KEY-1234");
        awaitSync();
        // A row, a history entry and a photo folder for id 999 do not come from the server, so
        // only clearing the old account's data can remove them.
        Db.getInstance(null).getConnection().execSQL("INSERT INTO properties (id, type) VALUES (999, 2)");
        Db.getInstance(null).getConnection().execSQL("INSERT INTO histories (type, record_id) VALUES (2, 999)");
        new File(Utils.PATH_PHOTOS, "999").mkdirs();

        // The agency renames the account: the stored login no longer passes, so the login screen opens.
        Stubs.data().getJSONObject("account").put("login", "inny");
        // The new login matches the renamed account on the server.
        logIn("inny", "tajne", "KEY-1234");
        awaitSync();
        // After the sync, all three traces of the old account are gone, together with the whole
        // history table.
        assertEquals(0, count("SELECT * FROM properties WHERE id = 999"));
        assertEquals(0, count("SELECT * FROM histories"));
        assertFalse(new File(Utils.PATH_PHOTOS, "999").exists());
    }
}
