/*
 * Creates a customer on the remote API and mirrors the result locally. create builds a form POST
 * from the caller's values, the current date and agent ids kept in shared preferences. The
 * response handler checks the status flag, inserts the returned customer into the local customers
 * table, saves a contact through ContactCreate and runs the finish callback. The token, context
 * and finish action must be set on the object before create is called.
 */
package pl.vallalia.imomobile.api;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.ContactCreate;
import pl.vallalia.imomobile.Db;
import pl.vallalia.imomobile.Logger;

public class ImoApiCustomer extends AbstractApi {

    public ImoApiCustomer() {
    }

    /**
     * Your responsibility is set context and token.
     *
     * @param email     e.g. john@mail.example
     * @param firstName e.g. John
     * @param lastName  e.g. Doe
     * @param company   not sent to the API
     * @param phone     e.g. +48 55 555 55 55
     * @param comment   e.g. Some cool customer comment:)
     */
    public AsyncHttpClient create(String email, String firstName, String lastName, String company, final String phone, String comment) {
        // The company argument is never added to the request params.
        AsyncHttpClient client = getClient(this.context, this.token);

        RequestParams params = new RequestParams();
        params.add("customer_firstname", firstName);
        params.add("customer_lastname", lastName);
        params.add("customer_mobile", phone);
        params.add("customer_email", email);
        params.add("customer_comment", comment);

        // One timestamp feeds all three date fields so they cannot straddle midnight; the add and
        // MLS modify dates keep only the day.
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        params.add("customer_add_date", sdfDate.format(date));
        params.add("customer_mls_modify_date", sdfDate.format(date));

        SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        params.add("customer_modify_date", sdfDateTime.format(date));

        params.add("customer_source", "1");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The entering agent and the handling agent both take the same stored agent id; a missing
        // preference sends an empty string.
        params.add("customer_agent_wprowadzil_id", sharedPreferences.getString("pref_key_agent_id", ""));
        params.add("customer_login_prowadzi_id", sharedPreferences.getString("pref_key_agent_id", ""));
        params.add("customer_agency_id", sharedPreferences.getString("pref_key_agency_id", ""));

        // The request starts here and create returns at once; the handler below runs later, when
        // the response arrives.
        client.post(String.format("%s/v1/customer", ImoApiToken.getHost()), params, new JsonHttpResponseHandler() {
            @Override
            public boolean getUseSynchronousMode() {
                // False keeps the handler asynchronous, so its callbacks are posted back to the
                // thread that made the request.
                return false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject responseObject) {
                // HTTP or transport errors only show the toast and log the body; nothing is
                // written locally and the finish action does not run.
                showErrorMessage();
                Logger.log(Level.SEVERE, String.valueOf(responseObject));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                Logger.log(Level.SEVERE, responseObject.toString());
                try {
                    // Only a body whose status equals 1 counts as success: a missing status, or
                    // for example status 0, shows the error toast and stops here.
                    if (!responseObject.has("status") || responseObject.has("status") && responseObject.getInt("status") != 1) {
                        showErrorMessage();
                        return;
                    }
                    JSONObject customerObject = responseObject.getJSONObject("data");

                    ContentValues values = new ContentValues();
                    values.put("id", customerObject.getInt("customer_id"));
                    // Rows created here get type 0, is_owner 0 and an update_time taken from the
                    // phone's clock when the response arrives.
                    values.put("type", "0");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                    SQLiteDatabase db = Db.getInstance(context).getConnection();
                    values.put("update_time", simpleDateFormat.format(new Date()));
                    values.put("phone", customerObject.getString("customer_mobile"));
                    values.put("is_owner", "0");
                    // Optional fields whose string value is the text null are left unset rather
                    // than stored as that word.
                    if (!customerObject.getString("customer_firstname").equals("null")) {
                        values.put("first_name", customerObject.getString("customer_firstname"));
                    }
                    if (!customerObject.getString("customer_lastname").equals("null")) {
                        values.put("last_name", customerObject.getString("customer_lastname"));
                    }
                    if (!customerObject.getString("customer_email").equals("null")) {
                        values.put("email", customerObject.getString("customer_email"));
                    }
                    if (!customerObject.getString("customer_comment").equals("null")) {
                        values.put("note", customerObject.getString("customer_comment"));
                    }

                    // The server's customer_id becomes the local id, so the local row and the
                    // remote record share one key.
                    db.insert("customers", null, values);

                    // The phone is the caller's argument, captured as a final parameter, not the
                    // customer_mobile echoed by the server.
                    ContactCreate.save(context, customerObject.getInt("customer_id"), phone);

                    // runFinishAction calls the callback directly, so setFinishAction must have
                    // been called before create.
                    runFinishAction();

                } catch (JSONException e) {
                    // A missing field in the response is only logged: no toast appears, the finish
                    // action is skipped, and an insert already done stays.
                    Logger.log(Level.SEVERE, e.getMessage());
                }
            }
        });

        return client;
    }
}
