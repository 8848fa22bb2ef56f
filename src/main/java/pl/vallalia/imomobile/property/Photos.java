package pl.vallalia.imomobile.property;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Db;
import pl.vallalia.imomobile.Download;
import pl.vallalia.imomobile.Logger;
import pl.vallalia.imomobile.MainActivity;
import pl.vallalia.imomobile.Utils;
import pl.vallalia.imomobile.model.Property;
import pl.vallalia.imomobile.model.PropertyPhoto;
import pl.vallalia.imomobile.model.PropertyPhotoQuery;
import pl.vallalia.imomobile.model.PropertyQuery;

/**
 * Klasa zajmuje się zarządzaniem grafikami w obiekcie Property
 * oraz przechowywaniem i zarządzaniem ich obiektami PropertyPhoto w bazie danych.
 *
 */
public class Photos {

	private final Context context;
	private final Property property;

	private File path;
	private final ArrayList<String> pictures = new ArrayList<String>();
	
	static String IMO_URL_FORMAT = "http://%s/%s/uploaded_photos/%s/%s";
	static String TAG = "Photoss";

	public Photos(Context context, int property_id) {
		this.context = context;
        this.property = PropertyQuery.create(context).findOneById(property_id);
        this.init();
	}
	
	public Photos(Context context, Property property) {
		this.context = context;
		this.property = property;
        this.init();
	}
	
	private void init() {
        File pathPhotos = Utils.PATH_PHOTOS;
        if (!pathPhotos.exists()) {
    		if (!pathPhotos.mkdirs()) {
					String message = "Create photo path ERROR: can`t create photo path";
					Logger.log(Level.SEVERE, message);
    		}
        }
    	// The Android media scanner skips directories that contain a .nomedia file, so property
    	// photos stay out of the device gallery.
    	File dotNoMedia = new File(pathPhotos, ".nomedia");
    	if (!dotNoMedia.exists()) {
			try {
				dotNoMedia.createNewFile();
			} catch (IOException e) {
				String message = "Can`t create .nomedia: " + e.getMessage();
				Logger.log(Level.SEVERE, message);
			}
		}
        // Each property's photos live in a subdirectory named after its id. The pictures list is
        // filled only here, so files added or removed later by download or update are not
        // reflected in getFirst or localUrls.
        this.path = new File (pathPhotos, Integer.toString(property.getId()));
        if (this.path.exists()) {
        	// The file order from listFiles is not specified, so the "first" picture is whichever
        	// file the system lists first.
        	for (File pic : this.path.listFiles()) {
        		pictures.add(pic.getAbsolutePath());
        	}
        }
	}

	/**
	 * Sprawdza czy istnieje ścieżka. Jeśli nie, tworzy ją.
	 * @return True jeżeli ścieżka istnieje lub została poprawnie utworzona.
	 */
	private boolean createPath() {
		if (this.path.exists()) {
			return true;
		} else {
			return this.path.mkdirs();
		}
	}
	
	
	/**
	 * Zapisuje grafike.
	 * @param url ścieżka zdalna grafiki
	 * @param filename nazwa pliku, pod którą ma zostać zapisana grafika
	 * @throws IOException
	 */
	private void download(String url, String filename) throws IOException {
		if (!createPath()) throw new IOException("Can`t create photos property dir");
        // The file name comes from server data. A name that resolves outside the property
        // directory, for example through "..", is rejected before any URL is built or file is
        // written.
        if (!isInsidePath(new File(this.getPath(), filename))) {
            throw new IOException("Invalid photo filename: " + filename);
        }
        String complete_url = remoteUrl(context, url, filename);
        String path = this.getPath() + File.separator + filename;
        Download d = new Download(path, complete_url);
        d.run();
	}
	

	/**
	 * Sprawdza czy plik znajduje się w katalogu grafik nieruchomości.
	 * @param file plik do sprawdzenia
	 * @return True jeżeli plik leży wewnątrz katalogu grafik nieruchomości.
	 */
	private boolean isInsidePath(File file) {
		try {
			// The trailing separator keeps sibling directories from matching by prefix. For
			// example, with base ".../12/", the path ".../123/a.jpg" is rejected.
			String base = this.path.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside the directory.
			return false;
		}
	}

	/**
	 * Pobiera grafiki w formie JSONArray,
	 * pobiera, zapisuje i dodaje do tablic z odwołaniami.
	 *
	 * @param pics JSONArray z listą zdjęć
	 */
	public void downloadAndCreate(JSONArray pics) {
		for (int i=0; i<pics.length(); i++) {
			try {
                // The dialog is updated only when the context's class is named exactly
                // MainActivity, so subclasses do not match.
                if (context.getClass().getSimpleName().equals("MainActivity")) {
                    MainActivity.loadingdialog.setMessage(
                            String.format("Pobieranie zdjęcia %d/%d", i+1, pics.length()));
                }
				JSONObject photo = pics.getJSONObject(i);
                PropertyPhoto model = new PropertyPhoto(context);
                // The property id is injected before populate so each photo row is tied to this
                // property.
                photo.put("property_id", property.getId());
                model.populate(photo, true);
				// The row is saved only after the download returns. A failed download throws, so
				// no row is stored for a missing file, and the loop continues with the next
				// element.
				this.download(photo.getString("path"), model.getFilename());
                model.save();
			} catch (JSONException e) {
				Logger.log(Level.SEVERE, TAG, e);
			} catch (IOException e) {
                Logger.log(Level.SEVERE, TAG, e);
			}
		}
	}

	/**
	 * Metoda aktualizuje zdjęcia w.g. kolejności na liście <b>photos</b> z backend'u
	 * i uaktualnia je lokalnie.
	 * @param pics Tablica ze zdjęciami do uaktualnienia
	 */
	public void update(JSONArray pics) {
		boolean success = true;

        ArrayList<String> newPictures = new ArrayList<String>();
        HashMap<String, PropertyPhoto> currentPictures = new HashMap<String, PropertyPhoto>();
        // Existing rows are keyed by file name. Incoming photos are matched against them by name
        // only.
        String query = String.format("SELECT * FROM propertiesPhotos WHERE property_id = %s",
                String.valueOf(property.getId()));
        Cursor cur = Db.getInstance(context).getConnection().rawQuery(query, new String[] {});
        while (cur.moveToNext()) {
            PropertyPhoto photo = new PropertyPhoto(context);
            photo.populate(cur);
            currentPictures.put(photo.getFilename(), photo);
        }
        cur.close();

		for (int i=0; i<pics.length(); i++) {
			try {
                JSONObject photo = pics.getJSONObject(i);
                PropertyPhoto model = new PropertyPhoto(context);
                photo.put("property_id", property.getId());
                model.populate(photo, true);
                newPictures.add(model.getFilename());
                if (currentPictures.containsKey(model.getFilename())) {
                    PropertyPhoto currentModel = currentPictures.get(model.getFilename());
                    // The file is downloaded again only when the update time differs. It is
                    // rewritten under the existing file name.
                    if (!currentModel.getUpdateTime().equals(model.getUpdateTime())) {
                        this.download(photo.getString("path"), currentModel.getFilename());
                        currentModel.setUpdateTime(model.getUpdateTime());
                        currentModel.save();
                    }
                } else {
                    this.download(photo.getString("path"), model.getFilename());
                    model.save();
                }
			} catch (JSONException e) {
                success = false;
				Logger.log(Level.SEVERE, TAG, e);
			} catch (IOException e) {
                success = false;
                Logger.log(Level.SEVERE, TAG, e);
			}
		}

        // Stale photos are removed only when every element was processed without error, so a
        // partial failure never deletes anything. An empty pics array with no errors removes every
        // existing photo of the property.
        if (success) {
            // Check if any photo was deleted
            for (PropertyPhoto photo: currentPictures.values()) {
                if (!newPictures.contains(photo.getFilename())) {
                    String where = "property_id=? AND filename=?";
                    String[] where_args = new String[] {String.valueOf(property.getId()), photo.getFilename()};
                    // The database row is deleted even when the file lies outside the property
                    // directory and is therefore left on disk.
                    Db.getInstance(context).getConnection().delete("propertiesPhotos", where, where_args);
                    File f = new File(this.getPath(), photo.getFilename());
                    if (isInsidePath(f)) {
                        f.delete();
                    }
                }
            }
        }
	}


    /**
     * Usuwa wszystkie zdjęcia nieruchomości oraz definicje zdjęć z bazy.
     */
    public void deleteAll() {
        try {
            // Rows go first. File.delete removes a directory only when it is empty, so the files
            // are deleted before the directory.
            PropertyPhotoQuery.create(context).deleteByPropertyId(property.getId());
            File propertyDir = new File(this.getPath());
            if (propertyDir.isDirectory()) {
                for (String filename : propertyDir.list()) {
                    new File(this.getPath(), filename).delete();
                }
                propertyDir.delete();
            }
        } catch (IllegalArgumentException e) {
            Logger.log(Level.SEVERE, TAG, e);
        }
    }

	/**
	 * @return Lokalna ścieżka do grafik nieruchomości.
	 */
	public String getPath() {
		return this.path.getAbsolutePath();
	}
	
	public String getFirst() {
		// Returns an empty string, not null, when there are no pictures.
		return (this.pictures.size() > 0) ? this.pictures.get(0) : "";
	}
	
	/**
	 * Lista ze ścieżkami plików z grafikami.
	 */
	public JSONArray localUrls() {
		JSONArray urls = new JSONArray();
		for (String path : this.pictures) urls.put(path);
		return urls;
	}

	/**
	 * Składa adres URL.
	 * @param context Kontekst, z którego wywołany został aby móc się dostać do SharedPreferences przechowyających konfigurację aplikacji.
	 * @return Pełny adres URL do grafiki.
	 */
	public static String remoteUrl(Context context, String path, String name_file) {
	    // A missing preference yields an empty segment in the URL.
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return String.format(IMO_URL_FORMAT,
				prefs.getString("pref_key_server", ""),
				prefs.getString("pref_key_agency", ""),
				path, name_file);
	}


	/**
	 * Zwraca obiekt JSONArray zdalnych adresów URL o takim samym rozmiarze jak tablica <code>photos</code>.
	 * @param context Kontekst, z którego wywołany został aby móc się dostać do SharedPreferences przechowyających konfigurację aplikacji.
	 * @param photos Tablica ścieżek (path) i nazw plików grafik nieruchomości.
	 * @return Tablica zawierajaca adresy URL zdalnych grafik oferty.
	 */
	public static JSONArray remoteUrls(Context context, JSONArray photos) throws JSONException {
		JSONArray urls = new JSONArray();
		for (int i=0; i<photos.length(); i++) {
            // Output index i corresponds to input index i. A missing path or filename key aborts
            // the whole call with JSONException.
            urls.put(i, remoteUrl(context,
                    photos.getJSONObject(i).getString("path"),
                    photos.getJSONObject(i).getString("filename")
            ));
		}
		return urls;
	}

    /**
     * Removes photo directories whose name is not an id in the properties table.
     */
    public static void deleteOldPhotos(Context context) {
        ArrayList<Integer> propertiesIds = new ArrayList<Integer>();
        String query = String.format("SELECT id FROM %s", "properties");
        Cursor cur = Db.getInstance(context).getConnection().rawQuery(query, new String[] {});
        while (cur.moveToNext()) {
            propertiesIds.add(cur.getInt(0));
        }
        cur.close();
        File photosFullPathDir = Utils.PATH_PHOTOS;
        if (photosFullPathDir.exists() && photosFullPathDir.length() > 0) {
            for (File propertyDir : photosFullPathDir.listFiles()) {
                // isDirectory is checked first, so the .nomedia file is never parsed as an id. A
                // directory with a non-numeric name makes Integer.valueOf throw
                // NumberFormatException.
                if (propertyDir.isDirectory() && !propertiesIds.contains(Integer.valueOf(propertyDir.getName()))) {
                    for (File file : propertyDir.listFiles()) {
                        file.delete();
                    }
                    propertyDir.delete();
                }
            }
        }
    }
}
