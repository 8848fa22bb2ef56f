package pl.vallalia.imomobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;

/**
 * Klasa do pobierania plików
 * */
public class Download implements Runnable {

    /** Nazwa TAG był wyświetlany w logach */
    private static final String TAG = "Download";

    /** Ścieżka URL do pobrania */
    private final String url;

    /** Ścieżka pliku pod którym ma się znaleźć pobrany plik */
    private final String to_filename;

    /**
     * Konstruktor
     * @param to_filename String Ścieżka pliku
     * @param url String Ścieżka URL
     */
    public Download(String to_filename, String url) {
        this.to_filename = to_filename;
        this.url = url;
    }

    @Override
    public void run() {
        FileOutputStream output_stream = null;
        try {
            File file = new File(to_filename);
            URL conn_url = new URL(url);
            URLConnection connection = conn_url.openConnection();
            ((HttpURLConnection)connection).setRequestMethod("GET");
            connection.connect();

            InputStream inputStream = connection.getInputStream();
            output_stream = new FileOutputStream(file);

            byte[] data = new byte[1024];
            int count;
            // read returns -1 at end of stream. Each chunk is at most 1024 bytes.
            while ((count = inputStream.read(data)) > 0) {
                output_stream.write(data, 0, count);
            }
        } catch (IOException ex) {
            Logger.log(Level.SEVERE, TAG, ex);
        } finally {
            if (output_stream != null) {
                try {
                    output_stream.close();
                } catch (IOException ex) {
                    Logger.log(Level.SEVERE, TAG, ex);
                }
            }
        }
    }


}
