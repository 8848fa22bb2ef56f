/*
 * Keeps one call-history row per phone number in the call_contact table. Each save first deletes
 * old rows. It then reads the row for the number: if one exists, it raises its count and refreshes
 * its timestamp; if not, it inserts a new row with a count of 1.
 */
package pl.vallalia.imomobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

public class ContactCreate {

    /**
     * Callers pass -1 as customer_id when no customer is linked to the number.
     */
    public static void save(Context context, int customer_id, String incomingNumber)
    {
        //save to call contact history
        SQLiteDatabase connection = Db.getInstance(context).getConnection();
        Logger.log(Level.SEVERE, "Usuwanie wpisów w histori połączeń starszych niż 14 dni");
        // Purges entries whose updated_at is 14 or more days old. The text timestamp is compared
        // with SQLite's "YYYY-MM-DD" date for today minus 14 days. It runs before the lookup, so a
        // purged entry gives way to a new one.
        connection.execSQL(
            String.format(
                    "DELETE FROM %s WHERE %s <= date('now','-14 day')",
                    "call_contact", "updated_at"
        ));

        // The limit "1" means at most one row for the number is read.
        Cursor cursor = connection.query("call_contact",
                new String[]{"id", "customer_id"},
                "phone_number = ?",
                new String[]{incomingNumber},
                null,
                null,
                null,
                "1");

        int call_contact_id = -1;
        int old_customer_id = -1;
        // If no row matches, both ids stay -1 and the insert branch is taken.
        while (cursor.moveToNext()) {

            call_contact_id = cursor.getInt(0);
            old_customer_id = cursor.getInt(1);
        }

        cursor.close();

        // This is the same text format stored in updated_at, which the purge above compares
        // against.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // A row counts as found only when its id is positive.
        if (call_contact_id>0) {
            Logger.log(Level.SEVERE, "Aktualizacja liczby połączeń dla danego numeru");
            // The customer link already on the row is kept: old 7 with new -1 stays 7, old 3 with
            // new 12 stays 3, and old -1 with new 12 becomes 12. All formatted values are ints or
            // the generated timestamp.
            connection.execSQL(
                String.format(
                        "UPDATE %s SET %s = (%s+1), %s = '%s', %s = %d WHERE %s = %d",
                        "call_contact",
                        "connection_count",
                        "connection_count",
                        "updated_at",
                        df.format(new Date()),
                        "customer_id",
                        old_customer_id>0?old_customer_id:customer_id,
                        "id",
                        call_contact_id
                )
            );
        }
        else {
            Logger.log(Level.SEVERE, "Tworzenie nowego wpisu dla historii danego połączenia");
            // A new row starts at a count of 1 with the given customer id, which may be -1.
            ContentValues values = new ContentValues();
            values.put("updated_at", df.format(new Date()));
            values.put("customer_id", customer_id);
            values.put("phone_number", incomingNumber);
            values.put("connection_count", 1);

            connection.insert("call_contact", null, values);
        }
    }
}
