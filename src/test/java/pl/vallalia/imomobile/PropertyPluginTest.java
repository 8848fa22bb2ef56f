/*
 * Runs each PropertyPlugin action on the offers 101 to 104 synced in setUp, and runs the status
 * and note tasks through SocketClient. Online actions reach the stub server, whose data tests
 * change to simulate server-side edits. After TestSupport.offline, searches use the local filters
 * and deletes are queued instead of sent. Offer lists come back grouped under their type name, and
 * ids() turns one group into its ids in order so the order itself is checked.
 */
package pl.vallalia.imomobile;

import android.content.Intent;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import pl.vallalia.imomobile.sync.PropertyNoteTask;
import pl.vallalia.imomobile.sync.PropertyStatusTask;
import pl.vallalia.imomobile.sync.SocketClient;
import stubs.Stubs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.vallalia.imomobile.LoginSyncTest.count;
import static pl.vallalia.imomobile.TestSupport.exec;

/** Every PropertyPlugin action, on the offers synced from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PropertyPluginTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = LoginSyncTest.startSynced();
    }

    /**
     * The ids keep the group's order, so assertArrayEquals checks the sort as well as the
     * contents.
     */
    private static int[] ids(JSONArray offers) throws Exception {
        int[] ids = new int[offers.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = offers.getJSONObject(i).getInt("id");
        }
        return ids;
    }

    @Test
    public void statusesAreMirroredFromTheServer() throws Exception {
        // A stale name for status 1 and a status 9 the server lacks are inserted; getStatuses must
        // replace the table with the server's list.
        Db.getInstance(main).getConnection().execSQL("INSERT INTO propertiesStatus VALUES (1, 'Stara nazwa'), (9, 'Usunięta')");
        JSONArray statuses = exec(main, "PropertyPlugin", "getStatuses").getJSONArray("result");
        // The result is indexed by status id, so index 0 is null and a length of 4 covers ids 1 to
        // 3.
        assertEquals(4, statuses.length());
        assertTrue(statuses.isNull(0));
        assertEquals("Aktywna", statuses.getJSONObject(1).getString("name"));
        assertEquals("Sprzedana", statuses.getJSONObject(3).getString("name"));
        assertEquals(0, count("SELECT * FROM propertiesStatus WHERE id = 9 OR name = 'Stara nazwa'"));
    }

    @Test
    public void statusAndNoteTasksReportAnErrorOnlyWhenTheServerRefuses() throws Exception {
        PropertyStatusTask statuses = new PropertyStatusTask(main);
        new SocketClient(statuses, main).start();
        // hasError is read right after start returns, so these checks expect the exchange to be
        // complete by then.
        assertFalse(statuses.hasError());
        PropertyNoteTask note = new PropertyNoteTask(main, 101, new JSONObject().put("id", 101).put("text", "Klucze"));
        new SocketClient(note, main).start();
        assertFalse(note.hasError());
        PropertyNoteTask unknown = new PropertyNoteTask(main, 999, new JSONObject().put("id", 999).put("text", "Klucze"));
        new SocketClient(unknown, main).start();
        // The server refuses a note for an offer it does not have, and only that task reports an
        // error.
        assertTrue(unknown.hasError());
    }

    @Test
    public void overviewAndSearchGoToTheServerWhenOnline() throws Exception {
        // Types 2 and 3 are requested, and the false flag means the list is not limited to local
        // offers, so the server is asked.
        JSONObject overview = exec(main, "PropertyPlugin", "getAll", new JSONArray().put(2).put(3), false).getJSONObject("result");
        // Each offer goes into the group of its own type.
        JSONArray flats = overview.getJSONArray("Mieszkania sprzedaż");
        assertArrayEquals(new int[]{101, 104}, ids(flats));
        assertEquals("Mieszkania wynajem", overview.getJSONArray("Mieszkania wynajem").getJSONObject(0).getString("type_str"));
        // The photo URL is built from the server address, the agency and the offer id.
        assertEquals("http://localhost:8988/demo/uploaded_photos/o101/1.png", flats.getJSONObject(0).getString("photo"));
        assertTrue(flats.getJSONObject(0).getBoolean("local_offert"));

        // Filtering type 2 with a price from 500000 leaves one offer, on one page.
        JSONObject filter = new JSONObject().put("type", 2).put("price", new JSONObject().put("from", "500000"));
        JSONObject page = exec(main, "PropertyPlugin", "getSearch", filter, 1).getJSONObject("result");
        assertEquals(1, page.getInt("count"));
        assertEquals(1, page.getInt("pages"));
        assertEquals(101, page.getJSONObject("result").getJSONArray("Mieszkania sprzedaż").getJSONObject(0).getInt("id"));

        // The server no longer has the offer; the stored copy is found.
        Stubs.data().getJSONArray("offers").remove(0);
        // With the offer gone from the server, the search still returns 101 from the stored copy,
        // marked as not remote.
        page = exec(main, "PropertyPlugin", "getSearch", filter, 1).getJSONObject("result");
        assertEquals(101, page.getJSONObject("result").getJSONArray("Mieszkania sprzedaż").getJSONObject(0).getInt("id"));
        assertFalse(page.getJSONObject("result").getJSONArray("Mieszkania sprzedaż").getJSONObject(0).getBoolean("is_remote"));
    }

    @Test
    public void localOnlyAndOfflineListsUseTheLocalFilters() throws Exception {
        // The true flag limits the list to stored offers; the types are 2 and 0.
        JSONObject local = exec(main, "PropertyPlugin", "getAll", new JSONArray().put(2).put(0), true).getJSONObject("result");
        assertEquals(2, local.getJSONArray("Mieszkania sprzedaż").length());
        assertEquals(1, local.getJSONArray("Domy sprzedaż").length());
        // The room count comes back as a string.
        assertEquals("3", local.getJSONArray("Mieszkania sprzedaż").getJSONObject(0).getString("rooms"));

        TestSupport.offline(main);
        // The locale is sent Base64-encoded from its UTF-8 bytes. Together, statuses 1 or 3, an
        // area of 40 to 50 and the primary market leave only offer 104.
        JSONObject filter = new JSONObject().put("type", 2).put("status", new JSONArray().put(1).put(3))
                .put("locale", Base64.encodeToString("Kraków".getBytes("UTF-8"), Base64.NO_WRAP))
                .put("area", new JSONObject().put("from", "40").put("to", "50")).put("is_primary_market", "1");
        JSONObject page = exec(main, "PropertyPlugin", "getSearch", filter, 1).getJSONObject("result");
        assertEquals(1, page.getInt("count"));
        assertEquals(104, page.getJSONObject("result").getJSONArray("Mieszkania sprzedaż").getJSONObject(0).getInt("id"));
        assertFalse(page.getJSONObject("result").getJSONArray("Mieszkania sprzedaż").getJSONObject(0).getBoolean("is_remote"));
    }

    @Test
    public void aSearchWithoutATypeCoversEveryTypeOnlineAndOffline() throws Exception {
        // The online pass runs first because offline mode is not undone, and both passes must give
        // the same two offers.
        for (boolean online : new boolean[]{true, false}) {
            if (!online) {
                TestSupport.offline(main);
            }
            JSONObject filter = new JSONObject().put("status", new JSONArray().put(1).put(2))
                    .put("locale", Base64.encodeToString("Kraków".getBytes("UTF-8"), Base64.NO_WRAP));
            JSONObject page = exec(main, "PropertyPlugin", "getSearch", filter, 1).getJSONObject("result");
            assertEquals(2, page.getInt("count"));
            assertArrayEquals(new int[]{101}, ids(page.getJSONObject("result").getJSONArray("Mieszkania sprzedaż")));
            assertArrayEquals(new int[]{102}, ids(page.getJSONObject("result").getJSONArray("Mieszkania wynajem")));
        }
    }

    @Test
    public void detailsComeFromTheLocalRowOrTheServer() throws Exception {
        // Here the details come from the stored row, including the two stored photo paths, and
        // opening the offer adds one history entry of type 2.
        JSONObject local = exec(main, "PropertyPlugin", "getDetails", 101, -1, false).getJSONObject("result");
        assertEquals("650000", local.getString("price"));
        assertEquals(2, local.getJSONArray("photos").length());
        assertTrue(local.getJSONArray("photos").getString(0).startsWith(new File(Utils.PATH_PHOTOS, "101").getAbsolutePath()));
        assertFalse(local.getBoolean("in_favorites"));
        assertEquals(1, count("SELECT * FROM histories WHERE type = 2 AND record_id = 101"));

        // Remote: a rent type shows the rent; the stored copy and the linked customer are refreshed.
        Stubs.data().getJSONArray("offers").getJSONObject(1).put("locale", "Kraków, Stare Miasto").put("update_time", "2026-12-12 12:00:00");
        Stubs.data().getJSONArray("customers").getJSONObject(1).put("last_name", "Nowak-Lis");
        // Asking the server for 102 with type 3 returns the rent as the price. It also writes the
        // new locale and the linked customer's new last name into the stored rows.
        JSONObject remote = exec(main, "PropertyPlugin", "getDetails", 102, 3, true).getJSONObject("result");
        assertTrue(remote.getBoolean("is_remote"));
        assertEquals("2800", remote.getString("price"));
        assertEquals("Mieszkania wynajem", remote.getString("type_name"));
        assertEquals("http://localhost:8988/demo/uploaded_photos/o102/1.png", remote.getJSONArray("photos").getString(0));
        assertEquals(1, count("SELECT * FROM properties WHERE id = 102 AND locale = 'Kraków, Stare Miasto'"));
        assertEquals(1, count("SELECT * FROM customers WHERE id = 2 AND last_name = 'Nowak-Lis'"));

        // An id the server lacks is neither remote nor inserted.
        JSONObject unknown = exec(main, "PropertyPlugin", "getDetails", 999, -1, true).getJSONObject("result");
        assertFalse(unknown.getBoolean("is_remote"));
        assertFalse(unknown.getBoolean("is_insert"));

        // A stored rent offer without its json shows no rent.
        Db.getInstance(main).getConnection().execSQL("UPDATE properties SET json = NULL WHERE id = 102");
        // Once the stored json is cleared, the price of the rent offer comes back as an empty
        // string.
        assertEquals("", exec(main, "PropertyPlugin", "getDetails", 102, -1, false).getJSONObject("result").getString("price"));
    }

    @Test
    public void aDownloadedOfferIsStoredWithItsPhotosOnce() throws Exception {
        // The copy is made through toString, so editing it leaves offer 103 in the stub untouched;
        // only the id and the price differ.
        JSONObject offer = new JSONObject(Stubs.data().getJSONArray("offers").getJSONObject(2).toString()).put("id", 105).put("price", "990000");
        offer.getJSONArray("photos").getJSONObject(0).put("id", 1051);
        Stubs.data().getJSONArray("offers").put(offer);

        // getRemote stores the offer row and downloads its photo file.
        exec(main, "PropertyPlugin", "getRemote", 105);
        assertEquals(1, count("SELECT * FROM properties WHERE id = 105 AND price = 990000"));
        assertTrue(new File(Utils.PATH_PHOTOS, "105/1.png").isFile());
        JSONArray photos = exec(main, "PropertyPlugin", "getPhotos", 105, false).getJSONObject("result").getJSONArray("photos");
        assertEquals(new File(Utils.PATH_PHOTOS, "105/1.png").getAbsolutePath(), photos.getString(0));
        // The remote photo URL still names o103, because the photo record was copied from that
        // offer.
        assertEquals("http://localhost:8988/demo/uploaded_photos/o103/1.png",
                exec(main, "PropertyPlugin", "getPhotos", 105, true).getJSONObject("result").getJSONArray("photos").getString(0));

        // Fetching again after a server price change keeps 990000, so an offer already stored is
        // not overwritten.
        offer.put("price", "900000");
        exec(main, "PropertyPlugin", "getRemote", 105);
        assertEquals(1, count("SELECT * FROM properties WHERE id = 105 AND price = 990000"));
    }

    @Test
    public void deletingRemovesOnTheServerOrQueuesWhenOffline() throws Exception {
        // Online, the delete removes the row, the photo folder and the server's offer, leaving
        // three there.
        exec(main, "PropertyPlugin", "delete", 101);
        assertEquals(0, count("SELECT * FROM properties WHERE id = 101"));
        assertFalse(new File(Utils.PATH_PHOTOS, "101").exists());
        assertEquals(3, Stubs.data().getJSONArray("offers").length());

        TestSupport.offline(main);
        // Offline, the row goes at once and the delete is queued, while the server keeps its three
        // offers.
        exec(main, "PropertyPlugin", "delete", 102);
        assertEquals(0, count("SELECT * FROM properties WHERE id = 102"));
        assertEquals(1, count("SELECT * FROM propertiesOfflineDeletes WHERE imo_id = 102"));
        assertEquals(3, Stubs.data().getJSONArray("offers").length());

        // send returns a Reply that is filled in later, so it is awaited. The error message is a
        // JSON-quoted string, so it is parsed inside an array to unquote it.
        TestSupport.Reply unknown = TestSupport.send(main, "PropertyPlugin", "delete", 999);
        TestSupport.await(() -> unknown.result != null);
        assertEquals("Brak oferty id: 999", new JSONArray("[" + unknown.result.getMessage() + "]").getString(0));
    }

    @Test
    public void aSavedNoteIsWhatGetNoteReads() throws Exception {
        // Before any note is saved, getNote answers with "error".
        assertEquals("error", exec(main, "PropertyPlugin", "getNote", 101).getJSONObject("result").getString("message"));
        exec(main, "PropertyPlugin", "saveNote", 101, "Klucze u sąsiada");
        JSONObject note = exec(main, "PropertyPlugin", "getNote", 101).getJSONObject("result");
        assertEquals("success", note.getString("message"));
        assertEquals("Klucze u sąsiada", note.getJSONArray("note").getString(0));
    }

    @Test
    public void mapShareAndFacebookShareUseTheOpenedOffer() throws Exception {
        // Opening offer 101 sets the offer that map and share use.
        exec(main, "PropertyPlugin", "getDetails", 101, -1, false);
        shadowOf(main).clearNextStartedActivities();
        // The map label is built from the opened offer's type name and id.
        exec(main, "PropertyPlugin", "map", "50.04", "19.95");
        assertEquals("http://maps.google.com/maps?q=loc:50.04,19.95 (Oferta: Mieszkania sprzedaż nr: 101)",
                shadowOf(main).getNextStartedActivity().getDataString());

        exec(main, "PropertyPlugin", "share");
        // The share chooser starts asynchronously, so it is awaited before being read.
        TestSupport.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("Mieszkanie na sprzedaż, Kraków (nr: 101) Więcej na http://localhost:8988/demo/karta/101",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // INTERNET is granted at install on a device; the Facebook SDK checks it.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // The share is expected to open the SDK's own activity, checked by class name.
        exec(main, "PropertyPlugin", "shareFb");
        TestSupport.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("com.facebook.FacebookActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        TestSupport.Reply unknown = TestSupport.send(main, "PropertyPlugin", "noSuchAction");
        TestSupport.await(() -> unknown.result != null);
        // The unknown name fails inside Enum.valueOf, whose message begins with "No enum
        // constant".
        assertTrue(unknown.result.getMessage().contains("No enum constant"));
    }
}
