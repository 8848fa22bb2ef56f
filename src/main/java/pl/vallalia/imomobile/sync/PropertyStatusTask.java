/*
 * Replaces the local list of property statuses with the server's list. After PROPERTY_STATUS_SAVE
 * is accepted, it requests the data and reads the ids already in propertiesStatus. Each server
 * entry is saved as new or as an update, depending on whether its id was known, and local ids the
 * server no longer sent are then deleted. The error flag is cleared once this finishes, even for
 * an empty list.
 */
package pl.vallalia.imomobile.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Db;
import pl.vallalia.imomobile.Logger;
import pl.vallalia.imomobile.model.PropertyStatus;

public class PropertyStatusTask extends Task
{
	private static final String TAG = "PropertyStatusTask";

	/**
	 * Stays true if the request is refused or an IO or JSON error happens.
	 */
	private boolean error = true;

	public PropertyStatusTask(Context context)
	{
		super(context);
	}

	@Override
	public void init(BufferedReader in, PrintStream out) throws SSLException
	{
		super.init(in, out);

		try
		{
			pong("PROPERTY_STATUS_SAVE");

			if("OK".equals(ping()))
			{
				pong("PROPERTY_STATUS_GET_DATA");
				// A null reply becomes the text "null", which fails to parse as an array and
				// leaves error set.
				String msg = String.valueOf(ping());
				JSONArray data = new JSONArray(msg);

				// An empty array leaves the table as it is instead of deleting every status.
				if(data.length() > 0)
				{
					Cursor cur;
					SQLiteDatabase con = Db.getInstance(context).getConnection();
					String sql = String.format("SELECT * FROM %s", "propertiesStatus");

					cur = con.rawQuery(sql, null);

					int i = 0;
					ArrayList<Integer> prev = new ArrayList<>();

					while(cur.moveToNext())
					{
						// Column 0 of SELECT * is taken as the id, so id must be the table's first
						// column.
						prev.add(i, cur.getInt(0));
						i ++;
					}
					cur.close();

					JSONObject jObj;
					ArrayList<Integer> curr = new ArrayList<>();

					for(i = 0; i < data.length(); i++)
					{
						jObj = data.getJSONObject(i);

						// A missing id or name throws and stops the loop. Statuses already saved
						// stay, and no deletions run.
						int id = jObj.getInt("id");
						String name = jObj.getString("name");

						PropertyStatus status = new PropertyStatus(context);
						status.setId(id);

						// Unknown ids are inserted. Known ones are marked not new, so they are
						// updated.
						if(!prev.contains(id))
						{
							Logger.log(Level.SEVERE, "Nowy status: " + name);
						}
						else
						{
							Logger.log(Level.SEVERE, "Aktualizacja statusu: " + name);

							status.setIsNew(false);
						}

						status.setName(name);
						status.save();

						curr.add(i, id);
					}

					Logger.log(Level.SEVERE, prev.toString());
					Logger.log(Level.SEVERE, curr.toString());

					// statuses no longer sent by the server are removed locally
					prev.removeAll(curr);

					// For example, prev [1, 2, 3] and curr [2, 3, 4] leave only 1 to delete.
					for(int removedId : prev)
					{
						Logger.log(Level.SEVERE, "Usuwanie statusu: " + removedId);

						String deleteSql = String.format("DELETE FROM %s WHERE %s = %d", "propertiesStatus", "id", removedId);

						con.execSQL(deleteSql);
					}
				}

				// Cleared once the server's list is applied.
				error = false;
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

	public boolean hasError()
	{
		return error;
	}
}
