/*
 * Answers settings calls from the Cordova web layer: it shows and hides the shared loading dialog,
 * reports the photo storage path and opens the settings activity. execute handles the two
 * preloader actions itself; the rest are decoded through Action, run on the Cordova thread pool
 * and answered through callbackContext.
 */
package pl.vallalia.imomobile.plugin;

import android.content.Intent;

import java.security.InvalidParameterException;
import java.util.logging.Level;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Logger;
import pl.vallalia.imomobile.MainActivity;
import pl.vallalia.imomobile.SettingsActivity;
import pl.vallalia.imomobile.Utils;

public class SettingsPlugin
        extends CordovaPlugin {
    /**
     * showPreloader and hidePreloader are matched by string before this enum is used.
     */
    public enum Action {
        init, settingsActivite
    }
    static String TAG = "SettingsPlugin";

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {

        // Preloader actions answer success at once, with no payload.
        if (action.equals("showPreloader")) {
            showPreloader();
            callbackContext.success();
        } else if (action.equals("hidePreloader")) {
            hidePreloader();
            callbackContext.success();
        } else {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {

                    try {

                        JSONObject json = new JSONObject();

                        switch (Action.valueOf(action)) {
                            case init:
                                json.put("result", init());
                                break;
                            case settingsActivite:
                                settingsActivite();
                                break;
                            default:
                                // InvalidParameterException extends IllegalArgumentException, so
                                // this lands in the first catch below.
                                throw new InvalidParameterException("No action: " + action);
                        }
                        callbackContext.success(json);
                    } catch (IllegalArgumentException e) {
                        // Also an action name outside Action, from valueOf.
                        Logger.log(Level.SEVERE, TAG, e);
                        callbackContext.error(e.getMessage());
                    } catch (JSONException e) {
                        Logger.log(Level.SEVERE, TAG, e);
                        callbackContext.error(e.getMessage());
                    }
                }
            });
        }

        return true;
    }

    private void showPreloader() {
        // The static dialog is checked for null first, so the call does nothing when no dialog
        // exists.
        if (MainActivity.loadingdialog != null) {
            MainActivity.loadingdialog.show();
        }
    }

    private void hidePreloader() {
        if (MainActivity.loadingdialog != null) {
            MainActivity.loadingdialog.hide();
        }
    }

    /**
     * Ustawienia
     *
     * @return
     */
    private JSONObject init() {
        JSONObject result = new JSONObject();
        try {
            // Utils.PATH_ROOT is returned to the web layer as photoPath.
            result.put("photoPath", Utils.PATH_ROOT);
        } catch (JSONException e) {
            Logger.log(Level.SEVERE, TAG, e);
        }
        return result;
    }

    /**
     * Activite ustawień
     */
    private void settingsActivite() {
        Intent intent = new Intent(cordova.getActivity(), SettingsActivity.class);
        // Started for a result with request code 0, with this plugin receiving the result.
        this.cordova.startActivityForResult(this, intent, 0);
    }

}
