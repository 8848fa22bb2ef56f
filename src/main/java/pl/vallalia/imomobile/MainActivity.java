package pl.vallalia.imomobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.FacebookSdk;

import org.apache.cordova.CordovaActivity;

import java.util.ArrayList;

import pl.vallalia.imomobile.property.Photos;
import pl.vallalia.imomobile.sync.CustomersTask;
import pl.vallalia.imomobile.sync.InfoTask;
import pl.vallalia.imomobile.sync.Network;
import pl.vallalia.imomobile.sync.PropertiesTask;
import pl.vallalia.imomobile.sync.SocketClient;

/**
 * Aktywność startowa: widok Cordovy z wtyczkami, logowanie i synchronizacja przy starcie
 */
public class MainActivity extends CordovaActivity {

  static final int REQUEST_LOGIN = 100;
  static final int REQUEST_PERMISSIONS = 101;

  public static Dialog loadingdialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Paths first: the log file lives under PATH_ROOT.
    Utils.init(this);
    Logger.init();
    Db.getInstance(getApplicationContext());
    loadingdialog = new Dialog(this);
    // The share dialog of PropertyPlugin.shareFacebook needs the SDK set up.
    FacebookSdk.sdkInitialize(getApplicationContext());

    loadUrl(launchUrl);
    requestCallPermissions();

    loadingdialog.show();
    new Thread(() -> {
      if (new Auth(this).isLogged()) {
        sync();
      } else {
        loadingdialog.hide();
        runOnUiThread(() -> startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN));
      }
    }).start();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
      loadingdialog.show();
      new Thread(this::sync).start();
    }
  }

  /**
   * The call module (IncomingCall, the call screens, their notifications) needs these at run
   * time; only the ones not granted yet are asked for.
   */
  private void requestCallPermissions() {
    ArrayList<String> missing = new ArrayList<>();
    ArrayList<String> needed = new ArrayList<>();
    needed.add(Manifest.permission.READ_PHONE_STATE);
    needed.add(Manifest.permission.READ_CALL_LOG);
    needed.add(Manifest.permission.READ_CONTACTS);
    needed.add(Manifest.permission.WRITE_CONTACTS);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      needed.add(Manifest.permission.POST_NOTIFICATIONS);
    }
    for (String permission : needed) {
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        missing.add(permission);
      }
    }
    if (!missing.isEmpty()) {
      ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }
  }

  /**
   * Start-up sync: agent profile, customers, offers, then photo folders of removed offers. Runs
   * off the UI thread; the loading dialog is hidden at the end.
   */
  private void sync() {
    if (Network.isNetworkAvailable(this)) {
      new SocketClient(new InfoTask(this), this).start();
      new SocketClient(new CustomersTask(this), this).start();
      new SocketClient(new PropertiesTask(this), this).start();
      Photos.deleteOldPhotos(this);
    }
    loadingdialog.hide();
  }

  @Override
  protected void onResume() {
    super.onResume();
    AppState.activityResumed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    AppState.activityPaused();
  }
}
