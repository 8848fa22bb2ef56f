/*
 * Handles a call from the number passed in the intent by asking, in a dialog that can't be
 * dismissed, what to do with the caller. OK shows the form, prefilled from a matching device
 * contact if one exists. Anuluj only records the call in the history. Blokuj records it and adds
 * the number to the exclusion list so the prompt is not shown again. Saving the form validates it
 * and starts a background thread that creates the customer on the server. When that finishes, it
 * can also add the caller to the device contacts. Meanwhile the UI thread shows a toast, records
 * the call and closes the activity.
 */
package pl.vallalia.imomobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.widget.FormEditText;
import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Email;
import com.github.tamir7.contacts.Query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.vallalia.imomobile.api.FinishCallback;
import pl.vallalia.imomobile.api.ImoApiCustomer;
import pl.vallalia.imomobile.api.ImoApiToken;
import pl.vallalia.imomobile.api.ImoApiTokenCallback;
import pl.vallalia.imomobile.model.ExcludeContact;
import pl.vallalia.imomobile.sync.CustomersTask;
import pl.vallalia.imomobile.sync.SocketClient;

public class CallActivity extends Activity {

    /**
     * Looked up only inside the OK handler, so these are null until the user taps OK.
     */
    FormEditText email, name, surname, company, note;
    Switch addToContact;
    Button buttonCancel;
    Button buttonSave;
    /**
     * Taken from the "incomingNumber" extra. It is used raw for the server, the history and the
     * block list, and formatted for display and for the contact lookup.
     */
    String incomingNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before Contacts.getQuery() in the OK handler.
        Contacts.initialize(this);

        setContentView(R.layout.activity_call);
        Bundle data = getIntent().getExtras();
        // Requires intent extras; if there are none, data is null and this line throws.
        incomingNumber = data.getString("incomingNumber");
        int notifyId = data.getInt("notifyId", 0);

        // Only ids above 99 are cancelled; 0, the default when the extra is missing, is left
        // alone.
        if (notifyId > 99)
        {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.cancel(notifyId);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        String question = String.format("Czy chcesz zapisać kontakt o numerze '%s' w aplikacji IMO Mobile?" +
                "\n\nJeżeli chcesz aby to okienko nie pokazało się następnym razem dla tego numeru, wybierz przycisk 'Blokuj'.", incomingNumber);


        // The layout set above stays behind the dialog, and its views are wired only after OK is
        // pressed.
        alertDialogBuilder.setMessage(question)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    email = findViewById(R.id.email);
                    name = findViewById(R.id.name);
                    surname = findViewById(R.id.surname);
                    company = findViewById(R.id.company);
                    note = findViewById(R.id.note);
                    addToContact = findViewById(R.id.save_contact);
                    TextView phoneNumber = findViewById(R.id.phoneNumber);
                    phoneNumber.setText(PhoneNumberUtils.formatNumber(incomingNumber));

                    Query q = Contacts.getQuery();
                    // The device contacts are searched with the same formatted number that is
                    // shown on screen. Only the first match prefills the form.
                    q.whereEqualTo(Contact.Field.PhoneNumber, PhoneNumberUtils.formatNumber(incomingNumber));

                    Iterator<Contact> contacts=q.find().iterator();

                    if (contacts.hasNext()){
                        Contact contact = contacts.next();

                        name.setText(contact.getGivenName());
                        surname.setText(contact.getFamilyName());
                        company.setText(contact.getCompanyName());

                        List<Email> emails = contact.getEmails();
                        if (!emails.isEmpty()){
                            email.setText(emails.get(0).getAddress());
                        }
                        // Disabled because the number already matches a device contact. Disabling
                        // doesn't change the checked state, which saveContact still reads.
                        addToContact.setEnabled(false);
                    }

                    buttonCancel = findViewById(R.id.buttonCancel);
                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel in the form closes without recording the call in the history.
                            endApp();
                        }
                    });

                    buttonSave = findViewById(R.id.buttonSave);
                    buttonSave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            email.setError(null);
                            name.setError(null);
                            surname.setError(null);

                            // Email is always tested. The name is added to the list only in the
                            // case below.
                            FormEditText[] allFields    = {email};

                            // A name is required only when both name and surname are empty. For
                            // example, a surname alone passes without a given name.
                            if (name.getText().toString().equals("") && surname.getText().toString().equals(""))
                            {
                                EmptyValidator validator = new EmptyValidator("Pole nie może być puste");

                                name.addValidator(validator);
                                allFields = new FormEditText[]{email, name};
                            }


                            boolean allValid = true;
                            for (FormEditText field: allFields) {
                                // testValidity is called before the && so that every field shows
                                // its error, not only the first one that fails.
                                allValid = field.testValidity() && allValid;
                            }

                            if (!allValid) {
                                return;
                            }

                            // Network work runs off the UI thread. The toast, the history save and
                            // the close below run right away and do not wait for it.
                            new Thread() {
                                public void run() {

                                    saveContact(email, name, surname, company, note, addToContact);
                                }
                            }.start();

                            Toast.makeText(CallActivity.this, "Zapisano", Toast.LENGTH_SHORT).show();

                            // Recorded with customer id -1, because the new customer's id isn't
                            // known here.
                            saveHistoryContact();

                            endApp();
                        }
                    });
                }
            })
            .setNegativeButton("Anuluj",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {

                    // Records the call without creating a customer.
                    saveHistoryContact();

                    endApp();
                }
            })
                .setCancelable(false)
                .setNeutralButton("Blokuj",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                        saveHistoryContact();

                        // Stores the raw, unformatted number in the exclusion list through
                        // ExcludeContact.save.
                        ExcludeContact block = new ExcludeContact(CallActivity.this);
                        block.setPhoneNumber(incomingNumber);
                        block.save();

                        endApp();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Uses ContactCreate.save with customer id -1. For a number whose history entry is already
     * linked to customer 7, the entry keeps 7; a new entry stores -1.
     */
    private void saveHistoryContact(){
        //save to call contact history
        ContactCreate.save(this, -1, this.incomingNumber);
    }

    /**
     * Runs on the background thread started by Save. It starts the CustomersTask socket sync, then
     * requests a token and creates the customer with it. The contact is added to the device only
     * from the API's finish callback, and only if the switch was checked.
     */
    private void saveContact(FormEditText email, FormEditText name, FormEditText surname, FormEditText company, FormEditText note, Switch addToContactSwitch)
    {

        // Read once here, so the value that counts is the switch state at the moment this thread
        // reads it.
        Boolean isAddToContact = addToContactSwitch.isChecked();

        final String emailValue = Utils.sqlInjectionPrevent( email.getText().toString() );
        final String firstNameValue = Utils.sqlInjectionPrevent( name.getText().toString() );
        final String lastNameValue = Utils.sqlInjectionPrevent( surname.getText().toString() );
        final String companyValue = Utils.sqlInjectionPrevent( company.getText().toString() );
        final String noteValue = Utils.sqlInjectionPrevent( note.getText().toString() );

        // Started before the token request and independently of it; nothing here waits for it.
        SocketClient client = new SocketClient( new CustomersTask(this), this );
        client.start();

        new ImoApiToken().getToken(new ImoApiTokenCallback() {
            @Override
            public void onSuccess(String token) {

                ImoApiCustomer customer = new ImoApiCustomer();

                customer.setToken(token);
                customer.setContext(CallActivity.this);
                customer.setFinishAction(new FinishCallback() {
                    @Override
                    public void onFinish() {

                        if (isAddToContact) {
                            addContact(firstNameValue, lastNameValue, CallActivity.this.incomingNumber, emailValue, companyValue);
                        }
                    }
                });
                // Sends the raw incoming number, unlike the formatted number stored in the device
                // contact.
                customer.create(emailValue, firstNameValue, lastNameValue, companyValue, CallActivity.this.incomingNumber, noteValue);
            }
        });
    }

    /**
     * Builds four inserts applied as one batch, so the data rows can refer back to the raw contact
     * created by the first. With a null account type and name, that raw contact is not tied to any
     * sync account. Empty form fields are still inserted as empty values.
     */
    private void addContact(String firstName, String lastName, String phoneNumber, String mail, String companyName){

        // Creates a new array of ContentProviderOperation objects.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        // Create a new insert-operation to add new data
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                // Specify which RawContact does the data belong to by using a back reference
                // The back reference has index 0, which tells the system to use
                // the result of the 0th operation to get the _ID of the newly created RawContact.
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        // Specify the mime types you will be inserting data
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                        .build()
        );

        // Create a new insert-operation to add new data
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                // Specify which RawContact does the data belong to by using a back reference
                // The back reference has index 0, which tells the system to use
                // the result of the 0th operation to get the _ID of the newly created RawContact.
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        // Specify the mime types you will be inserting data
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, PhoneNumberUtils.formatNumber(phoneNumber))
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                        .build()
        );

        // Create a new insert-operation to add new data
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                // Specify which RawContact does the data belong to by using a back reference
                // The back reference has index 0, which tells the system to use
                // the result of the 0th operation to get the _ID of the newly created RawContact.
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        // Specify the mime types you will be inserting data
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, mail)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                        .build()
        );

        // Create a new insert-operation to add new data
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                // Specify which RawContact does the data belong to by using a back reference
                // The back reference has index 0, which tells the system to use
                // the result of the 0th operation to get the _ID of the newly created RawContact.
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        // Specify the mime types you will be inserting data
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Organization.DATA, companyName)
                        .build()
        );

        try{

            // A failure of the batch is only printed. The customer already created on the server
            // stays, and the user isn't told.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes through the default back handling, the same way as pressing back.
     */
    private void endApp(){
        super.onBackPressed();
    }

}
