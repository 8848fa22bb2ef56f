/*
 * Backs the customer screens of a Cordova app: paged and filtered customer lists, one customer's
 * details, and hand-offs to other apps for calling, email, SMS, maps and saving a contact. execute
 * runs each action on Cordova's thread pool and replies through callbackContext. List and detail
 * actions put their JSON under "result", while the intent-launching actions reply with an empty
 * object. Calling goes through the phone field: call stores the number, and callNow reads it
 * either at once or later from onRequestPermissionResult, so a number must be stored before either
 * runs.
 */
package pl.vallalia.imomobile.plugin;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Db;
import pl.vallalia.imomobile.Logger;
import pl.vallalia.imomobile.model.Customer;
import pl.vallalia.imomobile.model.CustomerPeer;
import pl.vallalia.imomobile.model.CustomerQuery;
import pl.vallalia.imomobile.model.History;
import pl.vallalia.imomobile.view.CustomerView;

public class CustomerPlugin extends CordovaPlugin {

    static int LIMIT = 50;
    static String TAG = "Customer plugin";
    private String phone = "";

    public enum Action {
        getAll,
        getSearch,
        getDetails,
        call,
        send,
        sms,
        map,
        addToContact
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Runs off the calling thread; success or error is sent only from inside this Runnable.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    JSONObject res = new JSONObject();
                    switch (Action.valueOf(action)) {
                        case getAll:
                            res.put("result", getAllList(args.getInt(0)));
                            break;
                        case getSearch:
                            res.put("result", getSearchList(args.getJSONObject(0), args.getInt(1)));
                            break;
                        case getDetails:
                            res.put("result", getDetails(args.getInt(0)));
                            break;
                        case addToContact:
                            addToContact(args.getString(0), args.getString(1), args.getString(2));
                            break;
                        case call:
                            call(args.getString(0));
                            break;
                        case send:
                            send(args.getString(0));
                            break;
                        case sms:
                            sms(args.getString(0));
                            break;
                        case map:
                            map(args.getString(0));
                            break;
                        default:
                            // A name outside Action already throws from valueOf. Both cases end in
                            // the log and the error reply below.
                            throw new InvalidParameterException("No action: " + action);
                    }
                    // Reached only after the action returned, so an intent that fails to start,
                    // such as with ActivityNotFoundException, ends in the catch below instead.
                    callbackContext.success(res);
                } catch (Exception e) {
                    Logger.log(Level.SEVERE, TAG, e);
                    callbackContext.error(e.getMessage());
                }
            }

        });
        return true;
    }

    private JSONObject getAllList(int offset) throws JSONException {
        // The CASE key sorts rows with a NULL last_name after all others, and within each group
        // rows sort by last_name; LIMIT rows start at offset, so offset 100 gives rows 101 to 150.
        String query = String.format(
                "SELECT * FROM %s ORDER BY CASE WHEN %s IS NULL THEN 1 ELSE 0 END, %s LIMIT %s OFFSET %s", "customers", "last_name", "last_name", String.valueOf(LIMIT), String.valueOf(offset));
        CustomerPeer peer = new CustomerPeer(cordova.getActivity().getApplicationContext(), Db.getInstance(cordova.getActivity().getApplicationContext()).getConnection().rawQuery(query, new String[0]));
        return CustomerView.populateList(peer);
    }

    private JSONObject getSearchList(JSONObject filterParams, int offset) throws JSONException {
        // WHERE 1 matches every row and lets each filter below be appended as an AND clause
        // without checking whether it is the first.
        String query = "SELECT * FROM " + "customers" + String.format(
                " WHERE 1"
        );
        // filter values are bound as query arguments
        List<String> params = new ArrayList<>();
        try {
            // Each present, non-null filter adds one placeholder and one value in the same order,
            // so params lines up with the ? marks. LIKE ? || '%' is a prefix match: a last_name
            // filter of "Ko" matches any last_name starting with "Ko".
            if (filterParams.has("last_name") && !filterParams.isNull("last_name")) {
                params.add(filterParams.getString("last_name"));
                query += " AND " + "last_name" + " LIKE ? || '%'";
            }
            if (filterParams.has("email") && !filterParams.isNull("email")) {
                params.add(filterParams.getString("email"));
                query += " AND " + "email" + " LIKE ? || '%'";
            }
            if (filterParams.has("phone") && !filterParams.isNull("phone")) {
                params.add(filterParams.getString("phone"));
                query += " AND " + "phone" + " LIKE ? || '%'";
            }
            // is_owner is compared for equality, not by prefix.
            if (filterParams.has("is_owner") && !filterParams.isNull("is_owner")) {
                params.add(filterParams.getString("is_owner"));
                query += " AND " + "is_owner" + " = ?";
            }
            query += String.format(
                    " ORDER BY %s COLLATE NOCASE ASC LIMIT %s OFFSET %s", "last_name", String.valueOf(LIMIT), String.valueOf(offset));
        } catch (JSONException e) {
            Logger.log(Level.SEVERE, TAG, e);
        }
        CustomerPeer peer = new CustomerPeer(cordova.getActivity().getApplicationContext(), Db.getInstance(cordova.getActivity().getApplicationContext()).getConnection().rawQuery(query, params.toArray(new String[0])));

        return CustomerView.populateList(peer);
    }

    /**
     * Besides returning the details, records a TYPE_CUSTOMER entry in History with the customer's
     * id, which HistoryPlugin.getAllList later reads back. An IllegalArgumentException is rethrown
     * unchanged, so execute logs it and sends its message as the error.
     */
    private JSONObject getDetails(int id) throws Exception {
        try {
            CustomerQuery query = CustomerQuery.create(cordova.getActivity().getApplicationContext());
            Customer customer = query.findOneById(id);
            JSONObject customerDetails = CustomerView.populateDetails(cordova.getActivity().getApplicationContext(), customer);
            new History(cordova.getActivity().getApplicationContext()).add(History.TYPE_CUSTOMER, customer.getId());
            return customerDetails;
        } catch (IllegalArgumentException ie) {
            throw ie;
        }
    }

    private void addToContact(String name, String phone, String email) {
        // SHOW_OR_CREATE_CONTACT opens the contacts app for this number; the extras prefill the
        // name and ask it to create a contact and finish once saved.
        Intent contactIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel: " + phone));
        contactIntent.putExtra("finishActivityOnSaveCompleted", true);
        contactIntent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
        contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);

        // Empty email or phone strings are left out rather than passed as blank fields.
        if (!email.equals("")) {
            contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        }

        if (!phone.equals("")) {
            contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        }

        cordova.getActivity().startActivity(contactIntent);
    }

    /**
     * Without CALL_PHONE, this asks for it with request code 1 and returns; the call is placed
     * later by onRequestPermissionResult through the stored phone.
     */
    private void call(String phone) throws ActivityNotFoundException {
        this.phone = phone;
        if (ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            cordova.requestPermissions(this, 1, new String[]{Manifest.permission.CALL_PHONE});
        } else {
            callNow();
        }
    }

    private void callNow() throws ActivityNotFoundException {
        // Checks the permission again because this is also reached after the permission dialog; if
        // it was denied, nothing happens and no error is reported.
        if (ActivityCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + this.phone));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getActivity().startActivity(callIntent);
        }
    }

    /**
     * Cordova callback for permissions
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Ignores the request code and the results; callNow decides from the current permission
        // state.
        callNow();
    }

    private void send(String email) throws ActivityNotFoundException {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The message/rfc822 type targets apps that handle email, with the address prefilled as
        // recipient, and the chooser lets the user pick one.
        cordova.getActivity().startActivity(Intent.createChooser(emailIntent, "Wyslij"));
    }

    private void sms(String phone) {
        // smsto: opens a messaging app with this number as recipient.
        Uri uri = Uri.parse("smsto:" + phone);
        Intent sendSMS = new Intent(Intent.ACTION_SENDTO, uri);
        cordova.getActivity().startActivity(sendSMS);
    }

    private void map(String address) {
        // The address is encoded into the query string.
        Uri uri = Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(address));
        Intent map = new Intent(Intent.ACTION_VIEW, uri);
        cordova.getActivity().startActivity(map);
    }
}
