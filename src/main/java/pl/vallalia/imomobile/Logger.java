package pl.vallalia.imomobile;

import android.util.Log;

import io.sentry.core.Sentry;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.FileHandler;
import java.util.logging.Level;

/**
 * Klasa obsługująca wyjątki
 */
public class Logger {

  /**
   * Instancja logera
   */
  private static Logger instance;
  /**
   * Lokalizacja pliku do logów
   */
  public static File logFilename;
  /**
   * Loger java.util.logging
   */
  private static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(Logger.class.getSimpleName());
  /**
   * Handler pliku
   */
  private FileHandler fh;

  /**
   * Inicjalizacja
   */
  public static void init() {
    // Creates the file handler only once. Utils.PATH_ROOT must point to a usable folder first.
    // Before this runs, messages go only to the default handlers.
    if (!(Logger.instance instanceof Logger)) {
      Logger.logFilename = new File(Utils.PATH_ROOT, "imo.log");
      Logger.instance = new Logger();
    }
  }

  /**
   * Zwraca instancje logera
   *
   * @return Logger
   */
  public static Logger getInstance() {
    return Logger.instance;
  }

  /**
   * Zwraca Logger
   *
   * @return Logger
   */
  private static java.util.logging.Logger get() {
    return Logger.logger;
  }

  /**
   * Loguje exception
   *
   * @param level loging level
   * @param msg   wiadomość
   * @param thrown wejątek
   */
  public static void log(Level level, String msg, Throwable thrown) {
    if (msg == null) {
      msg = "";
    }

    // Only SEVERE entries that carry both a non-empty message and a throwable reach Sentry. A null
    // message counts as empty.
    if (!msg.equals("") && thrown != null && level.equals(Level.SEVERE)) {
      Sentry.captureException(new Exception(msg, thrown));
    }

    Logger.get().log(level, msg, thrown);
  }

  /**
   * Loguj
   *
   * @param level Level
   * @param msg   String
   */
  public static void log(Level level, String msg) {
    // This overload never reports to Sentry.
    Logger.get().log(level, msg);
  }

  /**
   * Konstruktor
   */
  private Logger() {
    try {
      // A log over 5 * 1024 * 1024 = 5,242,880 bytes is emptied at startup, and the handler then
      // appends. A missing file has length 0.
      if (Logger.logFilename.length() > 5 * 1024 * 1024) {
        PrintWriter writer = new PrintWriter(Logger.logFilename);
        writer.write("");
        writer.close();
      }

      fh = new FileHandler(Logger.logFilename.getAbsolutePath(), true);
      fh.setFormatter(new LogFormatter());
      Logger.logger.addHandler(fh);
      // Entries below SEVERE, such as IncomingCall's INFO messages, are dropped.
      Logger.logger.setLevel(Level.SEVERE);
    } catch (IOException ex) {
      Log.e("Logger", "", ex);
    }
  }

  /**
   * Zamknij handler
   */
  public void close() {
    fh.close();
  }

}
