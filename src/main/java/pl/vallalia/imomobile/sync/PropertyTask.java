/*
 * Talks to the server through the inherited pong and ping calls: PROPERTY_DETAILS, then on OK
 * DETAILS_PID:[pid], whose reply is parsed as a JSON object. Nothing is returned, so success shows
 * only as an id entry in result, together with is_remote set to true.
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
import pl.vallalia.imomobile.model.CustomerQuery;
import pl.vallalia.imomobile.property.Photos;
import pl.vallalia.imomobile.property.Save;
import pl.vallalia.imomobile.property.Type;

/**
 * Fetches one property's details and copies selected fields into the caller's result. It also
 * refreshes the linked customer and, when result says is_insert (stored locally), saves the
 * property locally.
 */
public class PropertyTask extends Task
{
	private static final String TAG = "PropertyTask";

	private final int pid;
	/**
	 * Object owned by the caller and filled in place. is_insert is read from it, so the caller
	 * must set that key before init runs.
	 */
	private final JSONObject result;

	public PropertyTask(Context context, int pid, JSONObject result)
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
			pong("PROPERTY_DETAILS");

			if(ping().equals("OK"))
			{
				pong("DETAILS_PID:[" + pid + "]");

				String msg = ping();
				JSONObject json;

				if(!msg.equals("ERROR"))
				{
					json = new JSONObject(msg);

					if(json.has("id"))
					{
						result.put("id", json.getInt("id"));
						// Missing numeric ids default to 0, while missing text fields are given
						// null. Putting null into a JSONObject removes the key, so those fields
						// are just absent.
						result.put("customer_id", json.has("customer_id") ? json.getInt("customer_id") : 0);
						result.put("area", json.has("area") ? json.getString("area") : null);
						result.put("rooms", json.has("rooms") ? json.getString("rooms") : null);
						result.put("map_x", json.has("map_x") ? json.getString("map_x") : null);
						result.put("map_y", json.has("map_y") ? json.getString("map_y") : null);
						result.put("price", json.has("price") ? json.getString("price") : null);
						result.put("json", json.has("json") ? json.getString("json") : null);
						result.put("locale", json.has("locale") ? json.getString("locale") : null);
						result.put("locale_internet", json.has("locale_internet") ? json.getString("locale_internet") : null);
						result.put("type", json.has("type") ? json.getInt("type") : null);
						result.put("currency_id", json.has("currency_id") ? json.getInt("currency_id") : 0);
						// type_name is derived from the same type field through Type.getTypeName
						// and is absent when type is missing.
						result.put("type_name", json.has("type") ? Type.getTypeName(json.getInt("type")) : null);
						result.put("is_remote", true);

						if(json.has("photos"))
						{
							JSONArray jPhotos = json.getJSONArray("photos");

							result.put("photos", Photos.remoteUrls(context, jPhotos));
						}

						// An empty customer string is skipped. Otherwise the string is parsed as a
						// JSON object and passed to CustomerQuery.replace.
						if(json.has("customer") && json.getString("customer").length() > 0)
						{
							CustomerQuery.create(context).replace(new JSONObject(json.getString("customer")));
						}

						// is_insert is set by the caller when the offer is stored locally; the
						// stored copy is then refreshed.
						if(result.optBoolean("is_insert"))
						{
							Save.init(context, json, false);
						}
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
		catch(Exception ex)
		{
			Logger.log(Level.SEVERE, TAG, ex);
		}

		return false;
	}
}
