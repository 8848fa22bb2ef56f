package pl.vallalia.imomobile.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;

/**
 * Base for API calls. Callers must set the token and context before any request, and the finish
 * action before a successful response arrives.
 */
public abstract class AbstractApi {

    protected String token;

    private FinishCallback callback;

    protected Context context;

    /**
     * Every request carries the bearer token plus agency and server headers from default shared
     * preferences; an unset preference is sent as an empty value.
     */
    AsyncHttpClient getClient(Context context, String token) {
        AsyncHttpClient client = new AsyncHttpClient();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        client.addHeader("Authorization", String.format("Bearer %s", token));
        client.addHeader("X-IMO-AGENCY", preferences.getString("pref_key_agency", ""));
        client.addHeader("X-IMO-SERVER", preferences.getString("pref_key_server", ""));

        return client;
    }

    void showErrorMessage() {
        showErrorMessage("Wystąpił błąd podczas spróby zapisu, spróbuj ponownie za kilka sekund.");
    }

    private void showErrorMessage(String message) {
        Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Set ImoAPI token.
     * @param token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Set application context. Requires to show popup messages and so on.
     * @param context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Define action to run after a successful request.
     * @param callback that you specific action.
     */
    public void setFinishAction(final FinishCallback callback) {
        this.callback = callback;
    }

    /**
     * Throws NullPointerException if no finish action was set.
     */
    void runFinishAction() {
        this.callback.onFinish();
    }
}
