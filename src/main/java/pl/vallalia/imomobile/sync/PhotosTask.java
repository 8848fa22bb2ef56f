/*
 * Requests the photo list for one property and stores the resulting remote URLs under "photos" in
 * the caller's JSON object. It writes to the raw streams directly: PROPERTY_PHOTOS, then on OK a
 * PHOTOS_PID request whose reply is parsed as a JSON array.
 */
package pl.vallalia.imomobile.sync;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Level;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Logger;
import pl.vallalia.imomobile.property.Photos;

public class PhotosTask extends Task
{
	private static final String TAG = "PhotosTask";

	private final int pid;
	/**
	 * Object supplied by the caller that receives the photos entry. It is changed in place, not
	 * replaced.
	 */
	private final JSONObject result;

	public PhotosTask(Context context, int pid, JSONObject result)
	{
		super(context);

		this.pid = pid;
		this.result = result;
	}

	@Override
	public void init(BufferedReader in, PrintStream out) throws SSLException
	{
		super.init(in, out);

		try
		{
			photos();
		}
		catch(Exception ex)
		{
			Logger.log(Level.SEVERE, TAG, ex);
		}
	}

	private boolean photos()
	{
		try
		{
			out.println("PROPERTY_PHOTOS");

			// If the connection is closed, readLine returns null. The resulting
			// NullPointerException escapes the catches below and is logged by init's catch-all.
			if(in.readLine().equals("OK"))
			{
				out.println("PHOTOS_PID:[" + pid + "]");

				String msg = in.readLine();

				if(!msg.equals("ERROR"))
				{
					JSONArray json = new JSONArray(msg);

					result.put("photos", Photos.remoteUrls(context, json));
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
