/*
 * Appends a note to a remote customer record. append sends a PUT with a single note field to the
 * customer's note URL; the handler shows a toast on error or on a status other than 1, and runs
 * the finish action otherwise. Token, context and finish action must be set first.
 */
package pl.vallalia.imomobile.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Logger;

public class ImoApiNote extends AbstractApi {

    public ImoApiNote() {
    }

    public AsyncHttpClient append(String note, int customerId) {
        AsyncHttpClient client = getClient(this.context, this.token);

        RequestParams params = new RequestParams();
        params.add("note", note);

        // For customerId 42 the URL is the host followed by /v1/customer/42/note.
        client.put(String.format("%s/v1/customer/%d/note", ImoApiToken.getHost(), customerId), params, new JsonHttpResponseHandler() {
            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject responseObject) {
                showErrorMessage();
                Logger.log(Level.SEVERE, String.valueOf(responseObject));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                Logger.log(Level.SEVERE, responseObject.toString());

                try {
                    // Same success rule as customer creation: status must be present and equal 1.
                    if (!responseObject.has("status") || responseObject.has("status") && responseObject.getInt("status") != 1) {
                        showErrorMessage();
                        return;
                    }

                    runFinishAction();
                } catch (JSONException e) {
                    // A malformed response is only logged; the finish action does not run.
                    Logger.log(Level.SEVERE, e.getMessage());
                }


            }
        });

        return client;
    }
}
