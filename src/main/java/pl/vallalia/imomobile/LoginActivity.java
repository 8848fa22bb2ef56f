/*
 * Login screen that fills three fields from the stored login, password and API key settings and
 * saves the edited values back when the user signs in. With network available it checks the saved
 * values remotely through Auth and shows a welcome or error dialog; offline it warns that the
 * values were saved unverified. A changed login wipes the local database, customers included,
 * before the new value is saved. The caller gets RESULT_OK only while isLogged is true, and both
 * the back button and the welcome dialog's OK return through returnResult.
 */
package pl.vallalia.imomobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

import pl.vallalia.imomobile.model.Settings;
import pl.vallalia.imomobile.model.SettingsQuery;
import pl.vallalia.imomobile.sync.Network;

public class LoginActivity extends Activity {

    private EditText etLogin, etPass, etApiKey;
    private HashMap<String, Settings> settingsMap;
    /**
     * Index 0 holds the login, 1 the password and 2 the API key; a setting absent from the map
     * leaves its slot null.
     */
    private String[] auth;
    /**
     * Starts true, so pressing back before any failed check returns RESULT_OK.
     */
    private boolean isLogged = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        setTitle(getTitle() + " - " + getString(R.string.login_title));

        // bindowanie
        etLogin = findViewById(R.id.login);
        etPass = findViewById(R.id.password);
        etApiKey = findViewById(R.id.api_key);
        this.settingsMap = SettingsQuery.create(getApplicationContext()).getAuthDetails();

        this.auth = new String[3];

        for (Settings settings : this.settingsMap.values()) {
            // Stored null values are shown as empty fields.
            String value = "";
            if (settings.getValue() != null) {
                value = settings.getValue();
            }

            if (settings.getName().equals("login")) {
                this.auth[0] = value;
            }

            if (settings.getName().equals("password")) {
                this.auth[1] = value;
            }

            if (settings.getName().equals("apiKey")) {
                this.auth[2] = value;
            }
        }

        bindDefault(auth);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login setting is always overwritten from its field; password and API key are
                // replaced only when they differ. save() runs for every setting in the map,
                // changed or not.
                for (Settings settings : LoginActivity.this.settingsMap.values()) {

                    if (settings.getName().equals("login")) {
                        // A null or different stored login means another account: Db.clearDb
                        // removes all local data, customers included, before the new login is
                        // stored.
                        if (settings.getValue() == null || !settings.getValue().equals(etLogin.getText().toString())) {
                            Db.clearDb(LoginActivity.this.getApplicationContext());
                        }
                        settings.setValue(etLogin.getText().toString());
                        auth[0] = settings.getValue();

                    } else if (settings.getName().equals("password") && (settings.getValue() == null || !settings.getValue().equals(etPass.getText().toString()))) {
                        settings.setValue(etPass.getText().toString());
                    } else if (settings.getName().equals("apiKey") && (settings.getValue() == null || !settings.getValue().equals(etApiKey.getText().toString()))) {
                        settings.setValue(etApiKey.getText().toString());
                    }
                    settings.save();
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                if (Network.isNetworkAvailable(getApplicationContext())) {
                    Auth authInstance = new Auth(getApplicationContext());
                    // The result picks the dialog: false gives the error dialog with the
                    // support-call offer, true gives the welcome dialog.
                    boolean check_auth = authInstance.checkRemoteAuth();
                    if (!check_auth) {
                        // Set right away, so leaving with back after a failed check returns
                        // RESULT_CANCELED.
                        isLogged = false;
                        alert.setTitle("UWAGA");
                        alert.setMessage("Dane są niepoprawne.\n\nCzy połączyć Cię z pomocą techniczną aby rozwiązać ten problem?");
                        alert.setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        alert.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Without the CALL_PHONE grant the call waits for
                                // onRequestPermissionsResult, which places it once request code 1
                                // is granted.
                                if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                                } else {
                                    callHD();
                                }
                            }
                        });

                    } else {
                        alert.setTitle(R.string.welcome);
                        // Not cancelable, so the dialog closes only through OK, which sets
                        // isLogged and finishes with RESULT_OK.
                        alert.setCancelable(false);
                        alert.setMessage("Zalogowano Cię poprawnie.");
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isLogged = true;
                                returnResult();
                            }
                        });
                    }

                } else {
                    alert.setTitle("Ostrzeżenie");
                    alert.setMessage("Aplikacja pracuje w trybie offline, dane zostaną zapisane ale nie zweryfikowane.");
                    alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The values stay saved but unverified, so the caller gets
                            // RESULT_CANCELED on the next back press.
                            isLogged = false;
                        }
                    });

                }

                AlertDialog dialog = alert.create();
                dialog.show();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callHD();
        }
    }

    /**
     * ACTION_CALL dials the support number from R.string.help_phone directly, which needs the
     * CALL_PHONE permission checked by the callers.
     */
    private void callHD() {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse(getString(R.string.help_phone)));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }

    @Override
    public void onBackPressed() {
        // Does not call super; returnResult sets the result and finishes, so back always reports
        // the current isLogged value.
        returnResult();
    }

    private void returnResult() {
        Intent intent = new Intent();
        if (isLogged == true) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    private void bindDefault(String[] auth) {
        etLogin.setText(auth[0]);
        etPass.setText(auth[1]);
        etApiKey.setText(auth[2]);
    }

}
