/*
 * Downloads one property's full record from the server and saves it locally through Save.init. It
 * sends PROPERTY_SAVE, then on OK SAVE_PID:[pid]. The reply is saved only when it is a JSON object
 * containing an id; an ERROR reply is skipped.
 */
package pl.vallalia.imomobile.sync;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Level;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Logger;
import pl.vallalia.imomobile.property.Save;

public class PropertySaveTask extends Task
{
	private static final String TAG = "PropertySaveTask";

	private final int pid;

	public PropertySaveTask(Context context, int pid)
	{
		super(context);

		this.pid = pid;
	}

	@Override
	public void init(BufferedReader in, PrintStream out) throws SSLException
	{
		super.init(in, out);

		try
		{
			details();
		}
		catch(Exception ex)
		{
			Logger.log(Level.SEVERE, TAG, ex);
		}
	}

	private boolean details()
	{
		try
		{
			pong("PROPERTY_SAVE");

			// A null reply throws NullPointerException here, and init's catch-all logs it.
			if(ping().equals("OK"))
			{
				pong("SAVE_PID:[" + pid + "]");

				String msg = ping();
				JSONObject json;

				if(!msg.equals("ERROR"))
				{
					json = new JSONObject(msg);

					// A JSON object without an id is silently ignored.
					if(json.has("id"))
					{
						Save.init(context, json, true);
					}
				}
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

		return false;
	}
}
