/*
 * Tests ContactPlugin, CustomerPlugin, HistoryPlugin and SettingsPlugin on an app freshly synced
 * by LoginSyncTest.startSynced before each test. Actions are called by service and action name
 * through TestSupport.exec, and each test reads the "result" field of the reply;
 * TestSupport.failure gives the error text instead. The expected values depend on the agency data
 * the stub serves, such as its customers and the offers with ids 101 to 104. Intent-starting
 * actions are checked through the shadow of MainActivity, with permission replies fed back by
 * hand.
 */
package pl.vallalia.imomobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import pl.vallalia.imomobile.model.ExcludeContact;
import pl.vallalia.imomobile.model.History;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.vallalia.imomobile.TestSupport.exec;

/** ContactPlugin, CustomerPlugin, HistoryPlugin and SettingsPlugin on the synced agency data. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * This field is rebuilt for every test, so no test sees another test's activity.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = LoginSyncTest.startSynced();
    }

    @Test
    public void blockedPhonesArePagedByNumberAndUnblockedById() throws Exception {
        // Saving 51 numbers from 600000060 down to 600000010, in descending order, proves the
        // listing sorts by number: the smallest, saved last, comes first.
        for (int i = 60; i > 9; i--) {
            ExcludeContact blocked = new ExcludeContact(main);
            blocked.setPhoneNumber("6000000" + i);
            blocked.save();
        }
        // The argument is an offset with pages of 50. Offset 0 gives 50 entries, and offset 50
        // gives only the single remaining, largest number.
        JSONArray first = exec(main, "ContactPlugin", "getBlockedPhones", 0).getJSONArray("result");
        assertEquals(50, first.length());
        assertEquals("600000010", first.getJSONObject(0).getString("number"));
        JSONArray second = exec(main, "ContactPlugin", "getBlockedPhones", 50).getJSONArray("result");
        assertEquals(1, second.length());
        assertEquals("600000060", second.getJSONObject(0).getString("number"));

        int id = second.getJSONObject(0).getInt("id");
        // The first removal finds the row and reports true. The second finds nothing and reports
        // false, and the listing is back to a full page of 50.
        assertTrue(exec(main, "ContactPlugin", "removeBlockedPhone", id).getJSONObject("result").getBoolean("status"));
        assertFalse(exec(main, "ContactPlugin", "removeBlockedPhone", id).getJSONObject("result").getBoolean("status"));
        assertEquals(50, exec(main, "ContactPlugin", "getBlockedPhones", 0).getJSONArray("result").length());
    }

    @Test
    public void callHistoryNamesKnownCallers() throws Exception {
        // Of the two saved calls, only one number belongs to a synced customer, so exactly one
        // history entry carries a name and the other an empty string.
        ContactCreate.save(main, 1, "500100200");
        ContactCreate.save(main, -1, "600111222");
        JSONArray history = exec(main, "ContactPlugin", "getHistory").getJSONArray("result");
        assertEquals(2, history.length());
        String names = history.getJSONObject(0).getString("phone_number_fullname") + "|" + history.getJSONObject(1).getString("phone_number_fullname");
        // The order of the two entries is not fixed, so either order is accepted.
        assertTrue(names, names.equals("Jan Kowalski|") || names.equals("|Jan Kowalski"));
        assertTrue(history.getJSONObject(0).has("phone_number_formatted"));
    }

    @Test
    public void aFailedActionIsAnsweredWithAnError() throws Exception {
        for (String service : new String[]{"ContactPlugin", "CustomerPlugin", "HistoryPlugin", "SettingsPlugin"}) {
            // The failure text names the service's Action type together with the unknown name, so
            // each plugin reports its own failed lookup.
            assertTrue(TestSupport.failure(main, service, "noSuchAction").contains(service + ".Action.noSuchAction"));
        }
    }

    @Test
    public void customersAreListedByLetterSearchedAndShownWithHistory() throws Exception {
        // A customer with a first name but no last name is inserted; it must be listed under the
        // "--" group.
        Db.getInstance(main).getConnection().execSQL("INSERT INTO customers (id, type, first_name, phone) VALUES (50, 0, 'Bez', '700')");
        JSONObject all = exec(main, "CustomerPlugin", "getAll", 0).getJSONObject("result");
        assertEquals("Kowalski Jan", all.getJSONArray("K").getJSONObject(0).getString("fullname"));
        assertEquals("Budex Sp. z o.o. ", all.getJSONArray("B").getJSONObject(0).getString("fullname"));
        assertEquals(50, all.getJSONArray("--").getJSONObject(0).getInt("id"));
        // Four groups in total: the letters K, B and N for the synced customers, plus "--".
        assertEquals(4, all.length());

        // names() lists the letter groups that matched. A lowercase fragment of the last name
        // still finds the K group.
        assertEquals("[\"K\"]", exec(main, "CustomerPlugin", "getSearch", new JSONObject().put("last_name", "kow"), 0).getJSONObject("result").names().toString());
        assertEquals("[\"N\"]", exec(main, "CustomerPlugin", "getSearch", new JSONObject().put("is_owner", "0"), 0).getJSONObject("result").names().toString());
        // The phone and email fragments apply together, leaving only the B group.
        assertEquals("[\"B\"]", exec(main, "CustomerPlugin", "getSearch", new JSONObject().put("phone", "126").put("email", "biuro"), 0).getJSONObject("result").names().toString());

        JSONObject details = exec(main, "CustomerPlugin", "getDetails", 2).getJSONObject("result");
        assertEquals("Nowak", details.getString("last_name"));
        assertFalse(details.getBoolean("in_favorites"));
        // Opening the details records one history entry, of type 1, for customer 2.
        assertEquals(1, LoginSyncTest.count("SELECT * FROM histories WHERE type = 1 AND record_id = 2"));

        assertTrue(TestSupport.failure(main, "CustomerPlugin", "getDetails", 999).contains("Brak klienta o id 999"));
    }

    @Test
    public void contactHandOffsStartTheRightApps() throws Exception {
        ShadowActivity activity = shadowOf(main);
        activity.clearNextStartedActivities();
        exec(main, "CustomerPlugin", "send", "ewa@nowak.example");
        Intent chooser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("ewa@nowak.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        exec(main, "CustomerPlugin", "sms", "500300400");
        assertEquals("smsto:500300400", activity.getNextStartedActivity().getDataString());
        exec(main, "CustomerPlugin", "map", "Kraków");
        // The place name is URL-encoded in the map query, so the non-ASCII letter appears as its
        // UTF-8 bytes.
        assertEquals("http://maps.google.com/maps?q=Krak%C3%B3w", activity.getNextStartedActivity().getDataString());
        exec(main, "CustomerPlugin", "addToContact", "Ewa Nowak", "500300400", "");
        Intent contact = activity.getNextStartedActivity();
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, contact.getAction());
        assertEquals("Ewa Nowak", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("500300400", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // An empty email adds no email extra at all.
        assertFalse(contact.hasExtra(ContactsContract.Intents.Insert.EMAIL));

        // call: CALL_PHONE is asked for first; a denial calls nobody, a grant places the call.
        for (boolean granted : new boolean[]{false, true}) {
            exec(main, "CustomerPlugin", "call", "500300400");
            // Under Robolectric the permission request shows up as a started activity. Its answer
            // is delivered with the same extras the platform's permission screen returns.
            Intent request = activity.getNextStartedActivity();
            assertEquals(Manifest.permission.CALL_PHONE, activity.getLastRequestedPermission().requestedPermissions[0]);
            if (granted) {
                shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
            }
            activity.receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CALL_PHONE})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                            new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
            Intent call = activity.getNextStartedActivity();
            if (granted) {
                assertEquals("tel:500300400", call.getDataString());
            } else {
                // After a denial no call intent is started.
                assertNull(call);
            }
        }
    }

    @Test
    public void recentCustomersAndOffersAreListed() throws Exception {
        // One customer and two offers are added to the history, matching the one customer and two
        // offers expected below.
        new History(main).add(History.TYPE_CUSTOMER, 1);
        new History(main).add(History.TYPE_OFFERT, 101);
        new History(main).add(History.TYPE_OFFERT, 103);
        JSONObject recent = exec(main, "HistoryPlugin", "getAll").getJSONObject("result");
        assertEquals("Kowalski Jan", recent.getJSONArray("customers").getJSONObject(0).getString("fullname"));
        assertEquals(2, recent.getJSONArray("offerts").length());
        assertEquals("Mieszkania sprzedaż", recent.getJSONArray("offerts").getJSONObject(0).getString("type"));
    }

    @Test
    public void settingsGivePhotoPathOpenTheSettingsScreenAndDriveThePreloader() throws Exception {
        // The photoPath value is the app's root path, not the photos folder.
        assertEquals(Utils.PATH_ROOT, exec(main, "SettingsPlugin", "init").getJSONObject("result").getString("photoPath"));

        exec(main, "SettingsPlugin", "settingsActivite");
        // The settings screen is opened for a result and then built by hand from that intent,
        // since Robolectric does not launch it.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // Idling lets the settings fragment attach before it is looked up under
        // android.R.id.content.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat callModule = fragment.findPreference("pref_key_call_module");
        assertTrue(callModule.isChecked());
        // The module starts switched on after login, and one click stores false under
        // pref_key_call_module.
        callModule.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("pref_key_call_module", true));

        exec(main, "SettingsPlugin", "showPreloader");
        // Showing and hiding the preloader happen asynchronously, so both are awaited rather than
        // asserted at once.
        TestSupport.await(() -> MainActivity.loadingdialog.loadingdialog.isShowing());
        exec(main, "SettingsPlugin", "hidePreloader");
        TestSupport.await(() -> !MainActivity.loadingdialog.loadingdialog.isShowing());
    }
}
