package pl.vallalia.imomobile;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Schemat bazy. customers(), properties() and propertyOfflineDelete() give each table as it stood
 * when the onUpgrade steps that call them were written; all() adds the columns of the later steps.
 */
public class SchemaSQL {

  private final SQLiteDatabase db;

  public SchemaSQL(SQLiteDatabase db) {
    this.db = db;
  }

  /**
   * The full current schema, with the settings rows the app reads.
   */
  public void all() {
    db.execSQL("CREATE TABLE settings (name varchar(255) not null primary key, value text DEFAULT NULL)");
    String[][] rows = {{"login", ""}, {"password", ""}, {"apiKey", null}, {"debugMode", "0"}};
    for (String[] row : rows) {
      ContentValues cv = new ContentValues();
      cv.put("name", row[0]);
      cv.put("value", row[1]);
      db.insert("settings", null, cv);
    }

    customers();
    db.execSQL("ALTER TABLE customers ADD to_synchronize INTEGER DEFAULT 0");
    db.execSQL("ALTER TABLE customers ADD note text DEFAULT NULL");

    properties();
    db.execSQL("ALTER TABLE properties ADD currency_id INTEGER DEFAULT 0");
    db.execSQL("ALTER TABLE properties ADD rooms INTEGER DEFAULT NULL");
    db.execSQL("ALTER TABLE properties ADD status INTEGER DEFAULT NULL");

    db.execSQL("CREATE TABLE propertiesPhotos (id INTEGER PRIMARY KEY, update_time datetime, filename varchar(255), property_id INTEGER)");
    db.execSQL("CREATE TABLE histories (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER not null, record_id INTEGER not null)");
    db.execSQL("CREATE TABLE propertiesStatus (id int not null primary key, name varchar(255) not null)");
    propertyOfflineDelete();
    db.execSQL("CREATE TABLE exclude_contact (id INTEGER PRIMARY KEY AUTOINCREMENT, number varchar(255) not null)");
    db.execSQL("CREATE TABLE call_contact (id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number varchar(255) not null, "
        + "updated_at datetime not null, connection_count integer default 0, customer_id integer default -1)");
  }

  /**
   * customers as of version 8: to_synchronize and note come with step 15.
   */
  public void customers() {
    db.execSQL("CREATE TABLE customers (id INTEGER PRIMARY KEY, type INTEGER, update_time datetime, "
        + "first_name varchar(255), last_name varchar(255), phone varchar(255), email varchar(255), "
        + "address text, is_owner INT NOT NULL DEFAULT '1', json text)");
  }

  /**
   * properties as of version 6: currency_id, rooms and status come with steps 9, 12 and 14.
   */
  public void properties() {
    db.execSQL("CREATE TABLE properties (id INTEGER PRIMARY KEY, type INTEGER, update_time datetime, "
        + "customer_id INTEGER, is_my INTEGER DEFAULT 0, locale text, locale_internet text, "
        + "map_x varchar(32), map_y varchar(32), price NUMERIC, area NUMERIC, json text)");
  }

  public void propertyOfflineDelete() {
    db.execSQL("CREATE TABLE propertiesOfflineDeletes (id INTEGER PRIMARY KEY AUTOINCREMENT, property_id INTEGER, imo_id INTEGER)");
  }
}
