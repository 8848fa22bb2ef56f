/*
 * Fetches an API access token with the OAuth client-credentials grant and supplies the host that
 * every API class builds its URLs from. getToken posts the client id and secret to the token
 * endpoint on a plain client, without the authorization headers other requests carry. It hands the
 * access_token string to the callback when the response contains one.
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

public class ImoApiToken {

    final private static String HOST = "https://gateway.crm.example";
    final private static String HOST_DEV  = "https://dev-gateway.crm.example";

    public void getToken(final ImoApiTokenCallback callback) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("grant_type", "client_credentials");
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");

        client.post(String.format("%s/v1/token", ImoApiToken.getHost()), params, new JsonHttpResponseHandler() {

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // A response without access_token is dropped: the callback never fires and nothing
                // is logged.
                if (response.has("access_token")) {
                    try {
                        callback.onSuccess(response.getString("access_token"));
                    } catch (JSONException e) {
                        Logger.log(Level.SEVERE, "Brak tokenu");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Failures are only logged; the callback is not told, so a caller waiting for a
                // token gets no signal.
                Logger.log(Level.SEVERE, responseString);
            }
        });
    }

    public static String getHost() {
        // Every request URL in the API classes is built from this value.
        return ImoApiToken.HOST;
    }

}
