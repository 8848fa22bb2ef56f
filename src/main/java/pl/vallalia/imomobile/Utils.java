package pl.vallalia.imomobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ścieżki aplikacji oraz metody pomocnicze
 */
public class Utils {

  static String IMO_CARD_URL_FORMAT = "http://%s/%s/karta/%d";

  /** Katalog główny plików aplikacji (log, zdjęcia) */
  public static String PATH_ROOT;
  /** Katalog zdjęć ofert */
  public static File PATH_PHOTOS;

  private static Context context;
  private static String server = "";
  private static String agency = "";

  /**
   * Sets the paths from the context. Photos go to the app's external files folder when there is
   * one, else to the internal one.
   */
  public static void init(Context context) {
    Utils.context = context.getApplicationContext();
    File root = context.getExternalFilesDir(null);
    PATH_ROOT = (root != null ? root : context.getFilesDir()).getAbsolutePath();
    PATH_PHOTOS = new File(PATH_ROOT, "photos");
    update();
  }

  /**
   * Re-reads the server and agency that SocketClient stores after a login. Before init, when a
   * call screen starts the process, there is nothing to update yet.
   */
  public static void update() {
    if (context == null) {
      return;
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    server = prefs.getString("pref_key_server", "");
    agency = prefs.getString("pref_key_agency", "");
  }

  /**
   * Adres karty oferty na serwerze agencji
   */
  public static String imoCardUrl(int id) {
    return String.format(IMO_CARD_URL_FORMAT, server, agency, id);
  }

  public static String getVersion(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return BuildConfig.VERSION_NAME;
    }
  }

  /**
   * Drops quotes, semicolons and backslashes and trims the text.
   */
  public static String sqlInjectionPrevent(String value) {
    return value.replaceAll("['\";\\\\]", "").trim();
  }

  /**
   * Every row becomes an object keyed by column name. The cursor is closed.
   */
  public static JSONArray cursorToJson(Cursor cursor) {
    JSONArray result = new JSONArray();
    while (cursor.moveToNext()) {
      JSONObject row = new JSONObject();
      for (int i = 0; i < cursor.getColumnCount(); i++) {
        try {
          switch (cursor.getType(i)) {
            case Cursor.FIELD_TYPE_INTEGER:
              row.put(cursor.getColumnName(i), cursor.getLong(i));
              break;
            case Cursor.FIELD_TYPE_FLOAT:
              row.put(cursor.getColumnName(i), cursor.getDouble(i));
              break;
            case Cursor.FIELD_TYPE_NULL:
              row.put(cursor.getColumnName(i), JSONObject.NULL);
              break;
            default:
              row.put(cursor.getColumnName(i), cursor.getString(i));
          }
        } catch (JSONException e) {
          Logger.log(Level.WARNING, "Utils", e);
        }
      }
      result.put(row);
    }
    cursor.close();
    return result;
  }
}
