/*
 * Builds one log entry per LogRecord: a local timestamp to the second, the level name and the
 * formatted message on one line, then the full stack trace when an exception is attached.
 */
package pl.vallalia.imomobile;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Format wpisu w imo.log: data, poziom, wiadomość i stos wyjątku
 */
public class LogFormatter extends Formatter {

  @Override
  public String format(LogRecord record) {
    // The time comes from the record's own millis, so an entry shows when the event was logged
    // rather than when it was formatted.
    StringBuilder line = new StringBuilder()
        .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(record.getMillis())))
        .append(' ').append(record.getLevel().getName())
        .append(' ').append(formatMessage(record))
        .append('\n');
    // printStackTrace ends every trace line with a line separator, so the next entry still starts
    // on a fresh line.
    if (record.getThrown() != null) {
      StringWriter trace = new StringWriter();
      record.getThrown().printStackTrace(new PrintWriter(trace));
      line.append(trace);
    }
    return line.toString();
  }
}
