/*
 * Keeps one shared SQLite connection to the app database, opened through a nested SQLiteOpenHelper
 * that builds the full schema with SchemaSQL on a fresh install and migrates older databases step
 * by step in onUpgrade. The connection is created lazily by getInstance and handed out by
 * getConnection. clearDb empties the property, photo, history and optionally customer tables, then
 * removes photo folders under Utils.PATH_PHOTOS. The public API calls clearDb, and so do several
 * upgrade steps, which pass it the database being upgraded.
 */
package pl.vallalia.imomobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class Db {
  public static final String DB_NAME = "IMOMobile.db";
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
   * each raise needs a matching "oldVersion < N" block; fresh installs skip onUpgrade and get only
   * what SchemaSQL.all creates.
   */
  public static final int DB_VERSION = 15;

  /**
   * Set on the first getInstance call and kept for the life of the process; the context of later
   * calls is not used.
   */
  private static Db instance;
  private SQLiteDatabase db;
  private DbOpenHelper dbHelper;

  /**
   * Opens the database writable; if that throws SQLException it falls back to read-only, and any
   * other exception is only printed, leaving db unset.
   */
  private Db(Context context) {
    try {
      dbHelper = new DbOpenHelper(context, DB_NAME, null, DB_VERSION);
      db = dbHelper.getWritableDatabase();
    } catch (SQLException ex) {
      db = dbHelper.getReadableDatabase();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static Db getInstance(Context context) {
    // The instanceof test is false while instance is null, so only the first call constructs.
    if (!(Db.instance instanceof Db)) {
      Db.instance = new Db(context);
    }

    return Db.instance;
  }

  //instance area

  public SQLiteDatabase getConnection() {
    return this.db;
  }

  /**
   * Closing the helper also closes the database it opened; the static instance is not reset, so
   * later getInstance calls return this same object.
   */
  public void close() {
    this.dbHelper.close();
    this.dbHelper = null;
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      this.close();
    } finally {
      super.finalize();
    }
  }

  //static area

  public static void clearDb(Context context) {
    // Passes forceAll true, so customers are deleted along with everything else.
    SQLiteDatabase db = Db.getInstance(context).getConnection();
    Db.clearDb(db, true);
  }

  /**
   * Takes the database directly so onUpgrade can call it while the helper is still opening, before
   * the singleton is assigned. With forceAll false customers are kept. Only subfolders of
   * PATH_PHOTOS are removed: each plain file inside a subfolder is deleted, then the subfolder
   * itself; files lying directly in PATH_PHOTOS stay.
   */
  public static void clearDb(SQLiteDatabase db, boolean forceAll) {
    db.execSQL("DELETE FROM properties");
    db.execSQL("DELETE FROM propertiesOfflineDeletes");
    if (forceAll) {
      db.execSQL("DELETE FROM customers");
    }
    db.execSQL("DELETE FROM propertiesPhotos");
    db.execSQL("DELETE FROM histories");
    if (Utils.PATH_PHOTOS.isDirectory()) {
      for (File file : Utils.PATH_PHOTOS.listFiles()) {
        if (file.isDirectory()) {
          for (File file_photo : file.listFiles()) {
            if (file_photo.exists() && file_photo.isFile()) {
              file_photo.delete();
            }
          }
          file.delete();
        }
      }
    }
  }

  private static class DbOpenHelper extends SQLiteOpenHelper {
    private final Context context;

    public DbOpenHelper(Context context, String str, SQLiteDatabase.CursorFactory factory,
                        int version) {
      super(context, str, factory, version);
      this.context = context;
    }

    /**
     * Runs only when no database file exists yet; onUpgrade is not called afterwards for that
     * install.
     */
    public void onCreate(SQLiteDatabase db) {
      SchemaSQL schema = new SchemaSQL(db);
      schema.all();
      android.util.Log.d(Db.DB_NAME, "Database creating...");
    }

    /**
     * Blocks run in ascending order, each guarded by oldVersion < N, so every step above the
     * stored version runs once. Example: oldVersion 9 runs the 10, 11, 12, 14 and 15 blocks.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

      android.util.Log.d("ssssss", String.valueOf(oldVersion));

      if (oldVersion < 2) {
        db.execSQL("ALTER TABLE customers ADD is_owner INT NOT NULL DEFAULT '1'");
        db.execSQL("DELETE FROM customers");
        android.util.Log.d(DB_NAME, "Database update V.2");
      }

      if (oldVersion < 3) {
        ContentValues cv = new ContentValues();
        cv.put("name", "debugMode");
        cv.put("value", "0");
        db.insert("settings", null, cv);
        db.execSQL("DELETE FROM customers");
        android.util.Log.d(DB_NAME, "Database update V.3");
      }

      // The offline-delete table is created before clearDb runs, because clearDb deletes from
      // propertiesOfflineDeletes and would fail on a database that lacks it. Customers and
      // properties are then dropped and rebuilt from the current SchemaSQL definitions.
      if (oldVersion < 4) {
        android.util.Log.d(DB_NAME, "Start Database update V.4");
        SchemaSQL schema = new SchemaSQL(db);
        schema.propertyOfflineDelete();
        Db.clearDb(db, true);
        db.execSQL("DROP TABLE IF EXISTS customers");
        db.execSQL("DROP TABLE IF EXISTS properties");
        schema.customers();
        schema.properties();

        android.util.Log.d(DB_NAME, "Database update V.4");
      }

      if (oldVersion < 5) {
        db.execSQL("ALTER TABLE properties ADD locale_internet TEXT DEFAULT NULL");
        android.util.Log.d(DB_NAME, "Database update V.5");
      }

      // Recreates properties from the current SchemaSQL definition, discarding its rows and older
      // layout.
      if (oldVersion < 6) {
        SchemaSQL schema = new SchemaSQL(db);
        db.execSQL("DROP TABLE IF EXISTS properties");
        schema.properties();
        android.util.Log.d(DB_NAME, "Database update V.6");
      }

      if (oldVersion < 7) {
        db.execSQL("DELETE FROM propertiesPhotos");
        db.execSQL("DELETE FROM properties");
        android.util.Log.d(DB_NAME, "Database update V.7");
      }

      if (oldVersion < 8) {
        // Rebuilds customers by renaming the old table, creating the new one and copying only the
        // ten listed columns across; data in any other column is lost.
        db.execSQL("ALTER TABLE customers RENAME TO tmp_table_customer");
        SchemaSQL schema = new SchemaSQL(db);
        schema.customers();
        String fields = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", "id", "type", "update_time", "first_name", "last_name", "phone", "email", "address", "is_owner", "json");
        db.execSQL(String.format("INSERT INTO %s(%s) SELECT %s FROM tmp_table_customer", "customers", fields, fields));
        db.execSQL("DROP TABLE tmp_table_customer");
        android.util.Log.d(DB_NAME, "Database update V.8");
      }

      if (oldVersion < 9) {
        db.execSQL("DELETE FROM propertiesPhotos");
        db.execSQL("DELETE FROM properties");
        db.execSQL("ALTER TABLE properties ADD currency_id INTEGER DEFAULT 0");
        android.util.Log.d(DB_NAME, "Database update V.9");
      }

      if (oldVersion < 10) {
        Cursor c = db.rawQuery("PRAGMA table_info(properties)", null);
        int check = 0;
        c.moveToFirst();
        do {
          String column = c.getString(c.getColumnIndex("name"));
          if (column.equals("currency_id")) {
            check = 1;
            break;
          }
        } while (c.moveToNext());
        c.close();

        if (check == 0) {
          db.execSQL("DELETE FROM propertiesPhotos");
          db.execSQL("DELETE FROM properties");
          db.execSQL("ALTER TABLE properties ADD currency_id INTEGER DEFAULT 0");
        }
        android.util.Log.d(DB_NAME, "Database update V.10");
      }

      // Besides clearing non-customer data, this empties every subfolder of
      // files/possible/properties/photos in app storage and deletes each entry there, files and
      // folders alike.
      if (oldVersion < 11) {
        Db.clearDb(db, false);
        File f = new File(context.getFilesDir(), "possible/properties/photos");
        if (f.exists()) {
          for (File file_folder : f.listFiles()) {
            if (file_folder.isDirectory()) {
              for (File file_photo : file_folder.listFiles()) {
                file_photo.delete();
              }
            }
            file_folder.delete();
          }
        }
        android.util.Log.d(DB_NAME, "Database update V.11");
      }

      if (oldVersion < 12) {
        Db.clearDb(db, false);

        db.execSQL("ALTER TABLE properties ADD rooms INTEGER DEFAULT NULL");
        android.util.Log.d(DB_NAME, "Database update V.12");
      }

      // Adds the status column and the propertiesStatus lookup table, whose id is supplied by the
      // caller rather than generated.
      if (oldVersion < 14) {

        Db.clearDb(db, false);
        db.execSQL("ALTER TABLE properties ADD status INTEGER DEFAULT NULL");
        db.execSQL(
            String.format(
                "CREATE TABLE %s (%s int not null primary key,%s varchar(255) not null)",
                "propertiesStatus",
                "id",
                "name"
            )
        );
        android.util.Log.d(DB_NAME, "Database update V.14");
      }

      // exclude_contact holds the numbers IncomingCall skips, and call_contact stores per-number
      // call data with customer_id defaulting to -1. The customers table gains to_synchronize,
      // defaulting to 0, and note.
      if (oldVersion < 15) {
        Db.clearDb(db, false);
        db.execSQL(
            String.format(
                "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT,%s varchar(255) not null)",
                "exclude_contact",
                "id",
                "number"
            )
        );

        db.execSQL(
            String.format(
                "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT,%s varchar(255) not null,%s datetime not null,%s integer default 0,%s integer default -1)",
                "call_contact",
                "id",
                "phone_number",
                "updated_at",
                "connection_count",
                "customer_id"
            )
        );

        db.execSQL(
            String.format(
                "ALTER TABLE %s ADD %s INTEGER DEFAULT 0",
                "customers",
                "to_synchronize"
            )
        );
        db.execSQL(
            String.format(
                "ALTER TABLE %s ADD %s text DEFAULT NULL",
                "customers",
                "note"
            )
        );
        android.util.Log.d(DB_NAME, "Database update V.15");
      }

    }

  }

}
