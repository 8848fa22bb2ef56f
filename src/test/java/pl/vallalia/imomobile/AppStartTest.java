/*
 * Robolectric tests of app start. The first launches MainActivity with no stored login and checks
 * the permission request, the tables and settings rows, the registered plugins, the loading
 * dialog, the visibility flag, the log file and the login screen. The second builds databases as
 * they stood at versions 14 and 7, then opens them through Db and checks that they reach the
 * current columns without losing customers. TestSupport.resetSingletons runs before each case and
 * again before each upgraded version.
 */
package pl.vallalia.imomobile;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void startCreatesSchemaPluginsDialogAndLogAndAsksForLoginAndCallPermissions() throws Exception {
        // Granting READ_PHONE_STATE first checks that requestCallPermissions leaves granted
        // permissions out of the request; the expected list includes POST_NOTIFICATIONS, so it
        // holds only when the test runs on API 33 or later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // setup() drives create, start and resume, so onResume has already set AppState visible by
        // the time of the assertion below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The call module's permissions, those not granted yet.
        assertEquals(List.of(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS, Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Each table the fresh schema creates must be there.
        SQLiteDatabase db = Db.getInstance(activity).getConnection();

        for (String table : new String[]{"settings", "customers", "properties", "propertiesPhotos", "histories",
                "propertiesStatus", "propertiesOfflineDeletes", "exclude_contact", "call_contact"}) {
            assertTrue(table, columns(db, table).size() > 1);
        }
        // These are the four rows SchemaSQL.all inserts; apiKey holds a NULL value but still
        // counts as a row.
        assertEquals(4, Db.getInstance(activity).getConnection()
                .rawQuery("SELECT * FROM settings WHERE name IN ('login','password','apiKey','debugMode')", null).getCount());

        for (String service : new String[]{"ContactPlugin", "CustomerPlugin", "HistoryPlugin", "PropertyPlugin", "SettingsPlugin"}) {
            // Each Cordova service name must resolve to a plugin of this activity through
            // TestSupport.plugin.
            assertNotNull(service, TestSupport.plugin(activity, service));
        }
        assertNotNull(MainActivity.loadingdialog);
        assertTrue(AppState.isActivityVisible());

        Logger.log(Level.SEVERE, "start test entry");
        // Reading the file right after logging checks that the entry reaches disk; the next line
        // checks that the log sits directly under PATH_ROOT, which Utils.init sets before
        // Logger.init.
        assertTrue(new String(Files.readAllBytes(Logger.logFilename.toPath())).contains("start test entry"));
        assertEquals(new File(Utils.PATH_ROOT, "imo.log").getAbsolutePath(), Logger.logFilename.getAbsolutePath());

        // No credentials stored: the login screen is opened for a result.
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The login check runs on a background thread started in onCreate, so the started activity
        // is polled for first; getNextStartedActivityForResult then takes it off the queue.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void olderDatabasesUpgradeToTheColumnsOfAFreshOne() throws Exception {
        List<String> customers;
        List<String> properties;
        // As at start: paths first, since the upgrade steps clear the photo folder.
        Utils.init(RuntimeEnvironment.getApplication());
        // The database folder may not exist yet in Robolectric's sandbox, so it is created before
        // the file is opened directly.
        File dir = RuntimeEnvironment.getApplication().getDatabasePath(Db.DB_NAME).getParentFile();
        dir.mkdirs();
        // Version 14 already has every properties column but lacks the customers columns of step
        // 15 and the call tables; version 7 also lacks currency_id, rooms, status and
        // propertiesStatus, so more upgrade steps run.
        for (int version : new int[]{14, 7}) {
            TestSupport.resetSingletons();
            File file = new File(dir, Db.DB_NAME);
            // Deleting the file first makes openOrCreateDatabase build the old schema from nothing
            // in each round.
            file.delete();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            SchemaSQL schema = new SchemaSQL(old);
            // settings is created by hand, without the DEFAULT clause that all() uses, and with an
            // account already stored.
            old.execSQL("CREATE TABLE settings (name varchar(255) not null primary key, value text)");
            old.execSQL("INSERT INTO settings VALUES ('login', 'agent'), ('password', 'x'), ('apiKey', 'k'), ('debugMode', '0')");
            // The shared builders give the older customers and properties; histories here has no
            // NOT NULL columns, unlike all().
            schema.customers();
            schema.properties();
            schema.propertyOfflineDelete();
            old.execSQL("CREATE TABLE propertiesPhotos (id INTEGER PRIMARY KEY, update_time datetime, filename varchar(255), property_id INTEGER)");
            old.execSQL("CREATE TABLE histories (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, record_id INTEGER)");
            // This row is written through the old columns only; the upgrade must keep it, as
            // checked below.
            old.execSQL("INSERT INTO customers (id, type, last_name, phone) VALUES (7, 0, 'Nowak', '500100200')");
            if (version == 14) {
                old.execSQL("ALTER TABLE properties ADD currency_id INTEGER DEFAULT 0");
                old.execSQL("ALTER TABLE properties ADD rooms INTEGER DEFAULT NULL");
                old.execSQL("ALTER TABLE properties ADD status INTEGER DEFAULT NULL");
                old.execSQL("CREATE TABLE propertiesStatus (id int not null primary key, name varchar(255) not null)");
            }
            // setVersion writes SQLite's user_version, the number compared with Db.DB_VERSION when
            // Db opens the file.
            old.setVersion(version);
            old.close();

            // Opening through Db runs the upgrade; the version check next shows that it reached
            // DB_VERSION.
            SQLiteDatabase db = Db.getInstance(RuntimeEnvironment.getApplication()).getConnection();
            assertEquals(Db.DB_VERSION, db.getVersion());
            customers = columns(db, "customers");
            properties = columns(db, "properties");
            assertTrue(customers.contains("note") && customers.contains("to_synchronize"));
            // locale_internet comes from properties() itself, so this also checks that the base
            // table kept its own columns.
            assertTrue(properties.containsAll(List.of("currency_id", "rooms", "status", "locale_internet")));
            assertTrue(columns(db, "call_contact").contains("customer_id"));
            assertTrue(columns(db, "exclude_contact").contains("number"));
            // Customers survive the upgrade.
            assertEquals(1, db.rawQuery("SELECT * FROM customers WHERE id = 7", null).getCount());
            // Closing releases the file so that the next round can delete and rebuild it.
            Db.getInstance(null).close();
        }
    }

    static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            names.add(c.getString(1));
        }
        c.close();
        return names;
    }
}
