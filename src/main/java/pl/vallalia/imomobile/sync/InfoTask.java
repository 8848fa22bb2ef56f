/*
 * Fetches agent and agency details from the server and stores them in the app's default shared
 * preferences. After the server answers the INFO request with OK, it sends 1, parses the reply as
 * a JSON object and writes four string preferences in one commit.
 */
package pl.vallalia.imomobile.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Level;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Logger;

public class InfoTask extends Task
{
	private static final String TAG = "InfoTask";

	public InfoTask(Context context)
	{
		super(context);
	}

	@Override
	public void init(BufferedReader in, PrintStream out) throws SSLException
	{
		super.init(in, out);

		pong("INFO");

		try
		{
			if("OK".equals(ping()))
			{
				pong("1");

				// String.valueOf turns a null reply into the text "null". That fails JSON parsing
				// and is only logged, so the preferences stay unchanged.
				String msg = String.valueOf(ping());
				JSONObject json = new JSONObject(msg);

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("pref_key_agent_fullname", json.getString("fullname"));
				editor.putString("pref_key_agent_phone", json.getString("phone"));
				editor.putString("pref_key_agent_email", json.getString("email"));
				editor.putString("pref_key_agency_name", json.getString("agency_name"));
				// getString throws if any of the four keys is missing, before this commit runs, so
				// the values are saved all together or not at all.
				editor.commit();
			}
		}
		catch (IOException ex)
		{
			Logger.log(Level.SEVERE, TAG, ex);
		}
		catch (JSONException ex)
		{
			Logger.log(Level.SEVERE, TAG, ex);
		}
	}
}
