/*
 * Handles a call from a customer identified by the id, name and number in the intent extras. It
 * reuses the new-contact layout with only the number, a header and the note field left visible.
 * Save requires a non-empty note and then, on a background thread, gets a token and sends the note
 * through ImoApiNote.append. Appending the note to the local customers row and recording the call
 * both happen in the finish action of that request. Cancel only records the call, and both buttons
 * close the activity at once.
 */
package pl.vallalia.imomobile;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.widget.FormEditText;
import com.github.tamir7.contacts.Contacts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

import pl.vallalia.imomobile.api.FinishCallback;
import pl.vallalia.imomobile.api.ImoApiNote;
import pl.vallalia.imomobile.api.ImoApiToken;
import pl.vallalia.imomobile.api.ImoApiTokenCallback;

public class CallExistingCustomerActivity extends Activity {

    FormEditText email, name, surname, company, note;
    Switch addToContact;
    Button buttonCancel;
    Button buttonSave;
    String incomingNumber;
    String fullname;
    int customerId;
    TextView header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Contacts.initialize(this);

        setContentView(R.layout.activity_call);
        Bundle data = getIntent().getExtras();
        // Same rule as in CallActivity: only ids above 99 are cancelled.
        int notifyId = data.getInt("notifyId", 0);

        if (notifyId > 99)
        {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.cancel(notifyId);
        }

        incomingNumber = data.getString("incomingNumber");
        fullname = data.getString("fullname");
        // Bundle.getInt gives 0 when the extra is missing.
        customerId = data.getInt("customerId");

        email = findViewById(R.id.email);
        name = findViewById(R.id.name);
        surname = findViewById(R.id.surname);
        company = findViewById(R.id.company);
        note = findViewById(R.id.note);
        addToContact = findViewById(R.id.save_contact);
        header = findViewById(R.id.labelHeader);

        // Only the note field and the action buttons remain for input.
        email.setVisibility(View.GONE);
        name.setVisibility(View.GONE);
        surname.setVisibility(View.GONE);
        company.setVisibility(View.GONE);
        addToContact.setVisibility(View.GONE);

        TextView phoneNumber = findViewById(R.id.phoneNumber);
        phoneNumber.setText(PhoneNumberUtils.formatNumber(incomingNumber));

        // The "fullname" extra must be present; trim on null throws.
        header.setText(fullname.trim());

        buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveHistoryContact();

                endApp();
            }
        });

        buttonSave = findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmptyValidator validator = new EmptyValidator("Pole nie może być puste");

                // The empty check is attached when Save is tapped, and saving stops while the note
                // is empty.
                note.addValidator(validator);

                if (!note.testValidity()) {
                    return;
                }

                // The note text is read later, inside the token callback, not at tap time.
                new Thread() {
                    public void run() {

                        saveContent();
                    }
                }.start();

                Toast.makeText(CallExistingCustomerActivity.this, "Zapisano", Toast.LENGTH_SHORT).show();
                // Closes immediately while the save continues on the background thread.
                endApp();
            }
        });
    }

    private void saveContent() {

        new ImoApiToken().getToken(new ImoApiTokenCallback() {
            @Override
            public void onSuccess(String token) {

                // At this point the name note still means the form field; the local ImoApiNote
                // declared below shadows it only after this line.
                final String noteValue = Utils.sqlInjectionPrevent(note.getText().toString());

                ImoApiNote note = new ImoApiNote();

                note.setToken(token);
                note.setContext(CallExistingCustomerActivity.this);
                note.setFinishAction(new FinishCallback() {
                    @Override
                    public void onFinish() {
                        // The createdAt timestamp uses the device's local time.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                        SQLiteDatabase connection = Db.getInstance(CallExistingCustomerActivity.this).getConnection();

                        // The note is appended as a <note createdAt="..."> element after the
                        // existing text, or alone when the column is still NULL. The element is
                        // passed as a bound argument; only the integer customerId is formatted into
                        // the SQL.
                        connection.execSQL(
                                String.format("UPDATE %s SET %s = IFNULL(%s, '') || ? WHERE %s = %d",
                                        "customers", "note", "note", "id", customerId),
                                new Object[]{ String.format("<note createdAt=\"%s\">%s</note>", df.format(new Date()), noteValue) }
                        );

                        // Add to history contact
                        CallExistingCustomerActivity.this.saveHistoryContact();
                    }
                });

                // The history entry is written only in the finish action above. So when the
                // cleaned note is empty and append is skipped, this save records no call.
                if (!noteValue.equals("")) {
                    Logger.log(Level.FINE, "Notatka przyrostowa");
                    note.append(noteValue, customerId);
                }
                else {
                    Logger.log(Level.FINE, String.format("Pusta notatka pomijam '%s'.", noteValue));
                }
            }
        });
    }

    /**
     * Passes the known customer id, so a new history entry is linked to that customer.
     */
    private void saveHistoryContact(){
        //save to call contact history
        ContactCreate.save(this, this.customerId, this.incomingNumber);
    }

    /**
     * Closes through the default back handling.
     */
    private void endApp(){
        super.onBackPressed();
    }

}
