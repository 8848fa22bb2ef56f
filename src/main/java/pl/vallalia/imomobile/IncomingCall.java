/*
 * Broadcast receiver that, on its first broadcast, registers one static PhoneStateListener; from
 * then on every call-state change goes to createForm. When a call ends with a usable number,
 * createForm may open a screen for saving a note about it. It returns early if the module setting
 * is off, the network is down, or the number is in exclude_contact. A match in customers picks
 * CallExistingCustomerActivity with the name, otherwise CallActivity. On Android O and later,
 * while no app activity is visible, a full-screen notification is posted instead of starting the
 * activity, with one notification id kept per number.
 */
package pl.vallalia.imomobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import pl.vallalia.imomobile.sync.Network;

public class IncomingCall extends BroadcastReceiver {

  /**
   * Static so the listener survives across receiver instances and is registered only once. It
   * captures the context and receiver of that first onReceive, so createForm always uses that
   * receiver's settings, notifyId and number map.
   */
  static PhoneStateListener phoneStateListener;
  SharedPreferences settings;
  /**
   * Next notification id to hand out; starts at 100 and grows by one for each new number.
   */
  private int notifyId = 100;
  /**
   * Maps a number to its notification id, so repeat calls from the same number reuse the id and
   * replace the earlier notification.
   */
  private final Map<String, Integer> incomingNumberList = new HashMap<>();

  @Override
  public void onReceive(Context context, Intent intent) {
    settings = PreferenceManager.getDefaultSharedPreferences(context);

    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    if (phoneStateListener == null) {
      phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
          super.onCallStateChanged(state, incomingNumber);
          createForm(context, state, incomingNumber);
        }
      };

      telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
  }

  private void createForm(Context context, int state, String incomingNumber) {
    // The call module counts as on when the preference has never been set.
    boolean clientsModule = this.settings.getBoolean("pref_key_call_module", true);

    Logger.log(Level.INFO, clientsModule ? "Moduł zapisywania klientów - włączony" : "Moduł zapisywania klientów - wyłączony");

    if (!clientsModule) {
      return;
    }

    if (!Network.isNetworkAvailable(context)) {
      Logger.log(Level.SEVERE, "Sieć wyłączona, nie uruchamiam modułu.");
      return;
    }

    // Only the idle state is handled, so the form appears after a call ends, not while it rings or
    // is active.
    if (state != TelephonyManager.CALL_STATE_IDLE) {
      return;
    }

    if (incomingNumber == null || incomingNumber.equals("")) {
      return;
    }

    String fullname = "";
    SQLiteDatabase db = Db.getInstance(context).getConnection();
    // A limit of 1 is enough, because only the existence of the number in exclude_contact matters.
    Cursor excludeCheck = db.query(
      "exclude_contact",
      null,
      "number = ?",
      new String[]{
        incomingNumber
      },
      null,
      null,
      null,
      "1"
    );
    if (excludeCheck.getCount() > 0) {
      excludeCheck.close();
      return;
    }
    excludeCheck.close();

    // ifnull turns missing names into empty strings, so a customer with neither name gives
    // fullname " ".
    Cursor cursor = db.query(
      "customers",
      new String[]{
        "id",
        String.format("ifnull(%s, '')", "first_name"),
        String.format("ifnull(%s, '')", "last_name")
      },
      "phone = ?",
      new String[]{
        incomingNumber
      },
      null,
      null,
      null,
      "1"
    );

    // Stays -1 when no customer matches; only an id above 0 selects the existing-customer screen.
    int customerId = -1;
    while (cursor.moveToNext()) {
      customerId = cursor.getInt(0);
      fullname = cursor.getString(1) + " " + cursor.getString(2);
    }

    cursor.close();

    Intent intent = new Intent(context.getApplicationContext(), CallActivity.class);
    if (customerId > 0) {
      intent = new Intent(context.getApplicationContext(), CallExistingCustomerActivity.class);
      intent.putExtra("fullname", fullname);
    }
    intent.putExtra("incomingNumber", incomingNumber);
    intent.putExtra("customerId", customerId);
    // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK replaces any
    // task already open for that activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppState.isActivityVisible()) {

      if (!this.incomingNumberList.containsKey(incomingNumber)) {
        this.incomingNumberList.put(incomingNumber, this.notifyId++);
      }
      Integer notificationId = this.incomingNumberList.get(incomingNumber);
      intent.putExtra("notifyId", notificationId);
      this.notifyForO(intent, context, incomingNumber, notificationId);
    } else {
      context.startActivity(intent);
    }
  }

  /**
   * Uses the notification id as the PendingIntent request code; with FLAG_UPDATE_CURRENT, a later
   * call from the same number refreshes the extras of that number's intent.
   */
  private void notifyForO(Intent intent, Context context, String incomingNumber, Integer notificationId) {
    String channel = "pl.vallalia.imomobile".concat("_notification_id");   //The id of the channel.
    String name = "pl.vallalia.imomobile".concat("_notification_name");
    // The notification's id is the request code, so each number keeps its own PendingIntent
    // and extras.
    PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
        context,
        notificationId,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    NotificationManager mNotificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel is created once at high importance and reused by every later notification.
    if (mNotificationManager.getNotificationChannel(channel) == null) {
      NotificationChannel notificationChannel = new NotificationChannel(channel, name,
          NotificationManager.IMPORTANCE_HIGH);
      mNotificationManager.createNotificationChannel(notificationChannel);
    }


    Notification notification = new NotificationCompat.Builder(context, channel)
        .setSmallIcon(R.drawable.ic_stat_notify)
        .setContentTitle("Połączenie | Zapisz notatkę w IMO")
        .setContentText(incomingNumber)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setFullScreenIntent(fullScreenPendingIntent, true)
        .build();

    mNotificationManager.notify(notificationId, notification);
  }

}
