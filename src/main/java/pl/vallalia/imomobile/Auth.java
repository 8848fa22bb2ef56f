/*
 * Checks whether stored credentials are complete and the remote session is logged in, and caches
 * the outcome. The constructor runs checkRemoteAuth once, and each later call runs it again. The
 * flags are reset first, then set from the settings and network results. isLogged, isConnect and
 * getLogin only return what the most recent check stored.
 */
package pl.vallalia.imomobile;

import android.content.Context;

import java.util.logging.Level;

import pl.vallalia.imomobile.model.Settings;
import pl.vallalia.imomobile.model.SettingsQuery;
import pl.vallalia.imomobile.sync.IsLoggedTask;
import pl.vallalia.imomobile.sync.Network;
import pl.vallalia.imomobile.sync.SocketClient;

public class Auth
{
    /**
     * Cleared together with isConnected at the start of each check, so a result from an earlier
     * check doesn't carry over into a check that stops early.
     */
    private boolean isLogged = false;
    private boolean isConnected = false;
    private final Context context;
    /**
     * Not reset by checkRemoteAuth, so it keeps the last "login" value found, even if a later
     * check finds no such setting.
     */
    private String login = "";

    public Auth( Context context ) {
        this.context = context;
        checkRemoteAuth();
    }


    /**
     * Synchronized so that two concurrent checks can't interleave their resets and writes to the
     * shared flags.
     */
    public final synchronized boolean checkRemoteAuth()
    {
        this.isLogged = false;
        this.isConnected = false;

        boolean isValid = true;

        // Stops at the first setting whose value is null or empty. A "login" entry is copied
        // before its own value is tested, so an empty login still overwrites the field.
        for( Settings settings: SettingsQuery.create( this.context ).getAuthDetails().values() ) {

            if( settings.getName().equals( "login" ) ) {
                this.login = settings.getValue();
            }

            if( settings.getValue() == null || settings.getValue().equals( "" ) ) {
                Logger.log(Level.WARNING, "Brak wartości " + settings.getValue());
                isValid = false;
                break;
            }
        }

        // With no network or an incomplete credential set, the remote check is skipped and
        // isConnected stays false from the reset.
        if( ! Network.isNetworkAvailable( this.context ) || ! isValid ) {
            this.isLogged = false;
        }
        else {

            try {
                IsLoggedTask logged = new IsLoggedTask( this.context );

                SocketClient client = new SocketClient( logged, this.context );
                client.start();

                // Both results are read right after start(). What they hold depends on how
                // IsLoggedTask and SocketClient fill them.
                this.isLogged = logged.isLogged();
                this.isConnected = client.isConnect();

            } catch( Exception ignore ) {
                // Any exception in the remote check gives false, and the flags keep whatever the
                // reset or the try block had set.
                return false;
            }
        }

        return this.isLogged;
    }

    public boolean isLogged() {
        return this.isLogged;
    }

    public boolean isConnect() {
        return this.isConnected;
    }

    public String getLogin() {
        return this.login;
    }
}
