/*
 * Saves an offer received as JSON into the database and then brings its photos in line: a full
 * download when requested, otherwise an update against the stored photo rows. While a MainActivity
 * is the context, its loading dialog shows progress messages.
 */
package pl.vallalia.imomobile.property;

import android.content.Context;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Logger;
import pl.vallalia.imomobile.MainActivity;
import pl.vallalia.imomobile.model.Property;

/**
 * Klasa odpowiedzialna za zapis oferty do bazy i przygotowanie jej do wyświetlenia.
 *
 */
public class Save {

    public static void init(Context context, JSONObject property_data, boolean download) throws JSONException {

        if (context.getClass().getSimpleName().equals("MainActivity")) {
            MainActivity.loadingdialog.setMessage("Zapis oferty");
        }
        Property property = new Property(context);
        property.populate(property_data, download);
        property.save();

        // The property is saved first so that Photos can use its id for the directory and rows.
        // With download set, every listed photo is fetched and stored; otherwise update compares
        // photos by filename and update time.
        if (download && property_data.has("photos")) {
            if (context.getClass().getSimpleName().equals("MainActivity")) {
                MainActivity.loadingdialog.setMessage("Pobieranie zdjęć");
            }
            Photos photos = new Photos(context, property);
            photos.downloadAndCreate(property_data.getJSONArray("photos"));
        } else {
            if (property_data.has("photos")) {
                Photos photos = new Photos(context, property);
                photos.update(property_data.getJSONArray("photos"));
            }
        }
        Logger.log(Level.ALL, "Zakończenie pobierania oferty");
    }
}
