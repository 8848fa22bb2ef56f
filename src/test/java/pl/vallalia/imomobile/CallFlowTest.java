/*
 * Robolectric tests of the call module, from the phone-state broadcast to the saved data. setUp
 * resets singletons, starts Stubs, grants two phone permissions, routes contacts to the test
 * ContactsProvider, stores an agent account and agency ids, and inserts the first customer from
 * Stubs' data. callEnds drives a call through the receiver's telephony listener and returns the
 * screen it started. The other cases open CallActivity or CallExistingCustomerActivity directly
 * and press dialog buttons, then check the customers, call_contact and exclude_contact tables, the
 * device contacts and the customer data Stubs holds.
 */
package pl.vallalia.imomobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.andreabaccega.widget.FormEditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.vallalia.imomobile.model.CustomerQuery;
import pl.vallalia.imomobile.model.Settings;
import pl.vallalia.imomobile.model.SettingsQuery;
import stubs.ContactsProvider;
import stubs.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.vallalia.imomobile.LoginSyncTest.count;

@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        // Contact queries and inserts under ContactsContract.AUTHORITY go to the test
        // ContactsProvider, which the save test later queries for the new contact.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // The agent's stored account, as the login screen saves it, and the agency data it got.
        for (String[] pair : new String[][]{{"login", "agent"}, {"password", "tajne"}, {"apiKey", "KEY-1234"}}) {
            // Each pair fills one of the settings rows that come with the schema.
            Settings setting = SettingsQuery.create(app).findByName(pair[0]);
            setting.setValue(pair[1]);
            setting.save();
        }
        // commit writes the values synchronously, so they are stored before any call reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_agency_id", "12").putString("pref_key_agent_id", "34").commit();
        // This local row is the known caller of the later cases: customer 1, Jan Kowalski, phone
        // 500100200.
        CustomerQuery.create(app).insert(Stubs.data().getJSONArray("customers").getJSONObject(0));
    }

    /**
     * A call from this number ends: PHONE_STATE reaches the receiver, which registers its listener;
     * the phone then reports ringing and, when the call is over, idle with the call's number.
     */
    private Intent callEnds(String number) {
        // idle() runs the queued broadcast delivery; without it, getListener would find no
        // listener yet.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Nothing may start while the phone rings; a screen opens only once the call is back to
        // idle.
        shadowOf(telephony).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, number);
        assertNull(shadowOf(app).peekNextStartedActivity());
        shadowOf(telephony).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, number);
        // getNextStartedActivity also takes the intent off the queue, so each call in a test sees
        // only its own screen; null means nothing was opened.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void anEndedCallOpensTheScreenForTheCaller() {
        // With the app in front, an ended call starts its screen directly rather than posting a
        // notification, as the out-of-front case shows.
        AppState.activityResumed();
        // 600111222 matches no customer, so CallActivity receives just the number.
        Intent unknown = callEnds("600111222");
        assertEquals(CallActivity.class.getName(), unknown.getComponent().getClassName());
        assertEquals("600111222", unknown.getStringExtra("incomingNumber"));

        // 500100200 is the phone of the customer from setUp, so the known-caller screen carries
        // that customer's id and full name.
        Intent known = callEnds("500100200");
        assertEquals(CallExistingCustomerActivity.class.getName(), known.getComponent().getClassName());
        assertEquals(1, known.getIntExtra("customerId", 0));
        assertEquals("Jan Kowalski", known.getStringExtra("fullname"));
    }

    @Test
    public void blockedNumberModuleOffAndNoNetworkOpenNothing() {
        AppState.activityResumed();
        // An instance initializer sets the number and saves it at once, which blocks 600111222
        // before the call.
        new pl.vallalia.imomobile.model.ExcludeContact(app) {{ setPhoneNumber("600111222"); save(); }};
        assertNull(callEnds("600111222"));

        // With the call module switched off, a number that is not blocked opens nothing either.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_call_module", false).commit();
        assertNull(callEnds("600333444"));
        // The module is switched back on, so that only the network can explain the last null.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_call_module", true).commit();

        TestSupport.offline(app);
        // 600333444 opened nothing above only because the module was off; with no network it still
        // opens nothing.
        assertNull(callEnds("600333444"));
    }

    @Test
    public void outOfFrontEachCallerGetsAFullScreenNotificationThatItsScreenCancels() {
        // With the app paused, ended calls post notifications instead of starting screens, so each
        // callEnds returns null.
        AppState.activityPaused();
        assertNull(callEnds("600111222"));
        assertNull(callEnds("600333444"));
        // Notification ids 100 and 101 belong to the first and second caller, in call order.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 12+ refuses a PendingIntent without a mutability flag.
        assertTrue(shadowOf(shadowOf(notifications).getNotification(100).fullScreenIntent).isImmutable());

        // The first caller's notification still opens the first caller's screen.
        Intent screen = shadowOf(shadowOf(notifications).getNotification(100).fullScreenIntent).getSavedIntent();
        // The first number is still in notification 100's saved intent, so the second notification
        // did not overwrite the first one's PendingIntent.
        assertEquals("600111222", screen.getStringExtra("incomingNumber"));
        // Opening that screen cancels only its own notification: 100 goes and 101 stays.
        Robolectric.buildActivity(CallActivity.class, screen).setup();
        assertNull(shadowOf(notifications).getNotification(100));
        assertNotNull(shadowOf(notifications).getNotification(101));
    }

    private CallActivity callScreen(String number) {
        // customerId -1 marks an unknown caller, the same value call_contact takes by default for
        // customer_id.
        Intent intent = new Intent(app, CallActivity.class).putExtra("incomingNumber", number).putExtra("customerId", -1);
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    /**
     * Clicks a dialog button, then runs the queued main-thread work so that the click's effects
     * are finished before the asserts.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void savingANewCallerCreatesTheCustomerEverywhereAndTheDeviceContact() throws Exception {
        CallActivity activity = callScreen("600111222");
        // The positive button of the dialog shown on start leads to the new-customer form filled
        // in below.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ((FormEditText) activity.findViewById(R.id.email)).setText("piotr@zielinski.example");
        ((FormEditText) activity.findViewById(R.id.name)).setText("Piotr");
        ((FormEditText) activity.findViewById(R.id.surname)).setText("Zieliński");
        ((FormEditText) activity.findViewById(R.id.note)).setText("Szuka 2 pokoi");
        ((Switch) activity.findViewById(R.id.save_contact)).setChecked(true);
        // A valid form finishes the activity at once; the contact and server writes are checked
        // afterwards by polling.
        activity.findViewById(R.id.buttonSave).performClick();
        assertTrue(activity.isFinishing());

        // data3 is StructuredName.FAMILY_NAME, so the poll waits until a device contact with that
        // surname exists.
        TestSupport.await(() -> app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                "data3 = ?", new String[]{"Zieliński"}, null).getCount() == 1);
        // Index 3 is the fourth customer in Stubs' data, the one this save created.
        JSONObject created = Stubs.data().getJSONArray("customers").getJSONObject(3);
        assertEquals("600111222", created.getString("phone"));
        assertEquals("Szuka 2 pokoi", created.getString("note"));
        // The local customer row uses the id found in Stubs' data.
        assertEquals(1, count("SELECT * FROM customers WHERE id = " + created.getInt("id") + " AND last_name = 'Zieliński'"));
        // The call is recorded against that new customer id.
        assertEquals(1, count("SELECT * FROM call_contact WHERE phone_number = '600111222' AND customer_id = " + created.getInt("id")));

        // The next call from that number: the saved contact prefills the form and locks the switch.
        CallActivity next = callScreen("600111222");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Piotr", ((TextView) next.findViewById(R.id.name)).getText().toString());
        assertEquals("piotr@zielinski.example", ((TextView) next.findViewById(R.id.email)).getText().toString());
        assertFalse(next.findViewById(R.id.save_contact).isEnabled());
    }

    @Test
    public void anInvalidEmailAndNoNameAreRefused() {
        CallActivity activity = callScreen("600111222");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ((FormEditText) activity.findViewById(R.id.email)).setText("piotr@");
        // piotr@ fails the email check and the name is empty, so both fields get errors, the
        // activity stays open and no call is recorded.
        activity.findViewById(R.id.buttonSave).performClick();
        assertNotNull(((FormEditText) activity.findViewById(R.id.email)).getError());
        assertNotNull(((FormEditText) activity.findViewById(R.id.name)).getError());
        assertFalse(activity.isFinishing());
        assertEquals(0, count("SELECT * FROM call_contact"));
    }

    @Test
    public void cancelRecordsTheCallAndBlockAlsoBlocksTheNumber() {
        callScreen("600111222");
        // The negative button only records the call, with customer_id -1 for the unknown caller,
        // and blocks nothing.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, count("SELECT * FROM call_contact WHERE phone_number = '600111222' AND customer_id = -1"));
        assertEquals(0, count("SELECT * FROM exclude_contact"));

        CallActivity blocking = callScreen("600111222");
        // The neutral button blocks the number and closes the screen; the existing call_contact
        // row for the same number is counted up to 2 instead of being duplicated.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(blocking.isFinishing());
        assertEquals(1, count("SELECT * FROM call_contact WHERE phone_number = '600111222' AND connection_count = 2"));
        assertEquals(1, count("SELECT * FROM exclude_contact WHERE number = '600111222'"));
    }

    private CallExistingCustomerActivity knownCaller() {
        Intent intent = new Intent(app, CallExistingCustomerActivity.class).putExtra("incomingNumber", "500100200")
                .putExtra("customerId", 1).putExtra("fullname", "Jan Kowalski ");
        return Robolectric.buildActivity(CallExistingCustomerActivity.class, intent).setup().get();
    }

    @Test
    public void aKnownCallersNoteIsSentAndAppendedAndAnEmptyOneRefused() throws Exception {
        CallExistingCustomerActivity empty = knownCaller();
        assertEquals("Jan Kowalski", ((TextView) empty.findViewById(R.id.labelHeader)).getText().toString());
        // With an empty note, save marks an error on the note field and keeps the screen open.
        empty.findViewById(R.id.buttonSave).performClick();
        assertNotNull(((FormEditText) empty.findViewById(R.id.note)).getError());
        assertFalse(empty.isFinishing());

        // A customer without a note yet.
        Db.getInstance(app).getConnection().execSQL("UPDATE customers SET note = NULL WHERE id = 1");
        CallExistingCustomerActivity activity = knownCaller();
        ((FormEditText) activity.findViewById(R.id.note)).setText("Chce obejrzeć ofertę 101");
        // The note is stored wrapped in a note element with a createdAt attribute, both locally
        // and in Stubs' customer data.
        activity.findViewById(R.id.buttonSave).performClick();
        assertTrue(activity.isFinishing());
        // Both rows are polled because they appear only after the activity has finished.
        TestSupport.await(() -> count("SELECT * FROM customers WHERE id = 1 AND note LIKE '<note createdAt=%>Chce obejrzeć ofertę 101</note>'") == 1);
        TestSupport.await(() -> count("SELECT * FROM call_contact WHERE phone_number = '500100200' AND customer_id = 1") == 1);
        assertTrue(Stubs.data().getJSONArray("customers").getJSONObject(0).getString("note").contains("Chce obejrzeć ofertę 101"));

        // Cancel records a second call from the same number, which raises connection_count to 2.
        knownCaller().findViewById(R.id.buttonCancel).performClick();
        assertEquals(1, count("SELECT * FROM call_contact WHERE phone_number = '500100200' AND connection_count = 2"));

        // An entry older than 14 days is purged, and the call starts a new one.
        Db.getInstance(app).getConnection().execSQL("UPDATE call_contact SET updated_at = '2000-01-01 10:00:00'");
        knownCaller().findViewById(R.id.buttonCancel).performClick();
        // A count back at 1 shows that the dated row was removed and a new one started, rather
        // than the old one being counted up to 3.
        assertEquals(1, count("SELECT * FROM call_contact WHERE phone_number = '500100200' AND connection_count = 1"));
    }
}
