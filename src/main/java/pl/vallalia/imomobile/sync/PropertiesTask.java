/*
 * Synchronises the local properties table with the server and counts the commands it applies.
 * start first sends the ids of offers deleted while offline and clears that list. It then sends
 * every local id with its update_time in pages of 100 and ends with OFFERTS:[update]. Only if that
 * gets OK does init loop, requesting each command with OFFERTS:[next] and applying insert, update
 * or delete. A plain OK reply ends the loop and clears the offline-delete list again.
 */
package pl.vallalia.imomobile.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Logger;
import pl.vallalia.imomobile.model.PropertyOfflineDeleteQuery;
import pl.vallalia.imomobile.property.Photos;
import pl.vallalia.imomobile.property.Save;

public class PropertiesTask extends Task
{
	private static final String TAG = "PropertiesTask";

	/**
	 * A count goes up once its handler returns. The handlers log their own failures, so a counted
	 * command may not have been saved.
	 */
	private final int[] stats = new int[]{0, 0, 0};	// insert, update, delete

	public PropertiesTask(Context context)
	{
		super(context);
	}

	@Override
	public void init(BufferedReader in, PrintStream out) throws SSLException
	{
		super.init(in, out);

		try
		{
			if(start())
			{
				// Same lazy grouping as the customer sync: group 1 ends at the first colon, and
				// group 2 keeps the rest up to the final bracket.
				Pattern pCommand = Pattern.compile("OFFERTS:\\[(.*?):(.*?)\\]");
				Matcher mCommand;
				String msg;

				while(true)
				{
					pong("OFFERTS:[next]");

					msg = ping();

					// null: the server closed the connection
					if(msg != null)
					{
						mCommand = pCommand.matcher(msg);

						if(mCommand.matches())
						{
							try
							{
								if(mCommand.group(1).equals("insert"))
								{
									insert(new JSONObject(mCommand.group(2)));
									stats[0] ++;
								}
								else
								{
									if(mCommand.group(1).equals("update"))
									{
										update(new JSONObject(mCommand.group(2)));
										stats[1] ++;
									}
									else
									{
										if(mCommand.group(1).equals("delete"))
										{
											delete(Integer.valueOf(mCommand.group(2)), con);
											stats[2] ++;
										}
									}
								}
							}
							catch(JSONException ex)
							{
								Logger.log(Level.WARNING, TAG, ex);
							}
						}
						else
						{
							// Any other reply that is not a command is ignored and the next
							// command is requested. The loop therefore ends only on OK or a closed
							// connection.
							if(msg.equals("OK"))
							{
								PropertyOfflineDeleteQuery query = PropertyOfflineDeleteQuery.create(context);
								query.deleteAll();
								break;
							}
						}
					}
					else
					{
						break;
					}
				}
			}
		}
		catch (NumberFormatException ex)
		{
			// A non-numeric delete id stops all the remaining commands.
			Logger.log(Level.SEVERE, TAG, ex);
		}
		catch (IOException ex)
		{
			Logger.log(Level.SEVERE, TAG, ex);
		}
	}

	/**
	 * Returns true only when the server answers both the opening OFFERTS and the closing
	 * OFFERTS:[update] with OK.
	 */
	private boolean start()
	{
		Cursor cur;
		int offset = 0;
		boolean hasNext = true;
		String fieldValue;
		JSONObject records;
		PropertyOfflineDeleteQuery query;

		try
		{
			out.println("OFFERTS");

			if("OK".equals(in.readLine()))
			{
				query = PropertyOfflineDeleteQuery.create(context);
				// Offline deletions are sent as a JSON array before the listing, for example
				// OFFERTS:[del:[3,8]]. The list is cleared after any reply, whatever its content.
				List<Integer> imoDeleteIds = query.getImoIdAll();

				if(!imoDeleteIds.isEmpty())
				{
					out.println(String.format("OFFERTS:[del:%s]", new JSONArray(imoDeleteIds)));
					in.readLine();

					query = PropertyOfflineDeleteQuery.create(context);
					query.deleteAll();
				}

				while(hasNext)
				{
					// Pages hold 100 rows. With exactly 100 rows, offset 0 sends one page and the
					// empty page at offset 100 ends the loop.
					cur = con.rawQuery(String.format("SELECT %s, %s FROM %s LIMIT %d OFFSET %d", "id", "update_time", "properties", 100, offset), new String[]{});

					records = new JSONObject();

					if(cur.getCount() > 0)
					{
						while(cur.moveToNext())
						{
							try
							{
								fieldValue = cur.getString(cur.getColumnIndex("id"));
								records.put(fieldValue, cur.getString(cur.getColumnIndex("update_time")));
							}
							catch(JSONException ex)
							{
								Logger.log(Level.WARNING, TAG, ex);
							}
						}

						out.println(String.format("OFFERTS:[ids:%s]", records.toString()));
						in.readLine();	// wait for response

						offset += 100;	// increase counter
					}
					else
					{
						hasNext = false;
					}

					cur.close();
				}

				out.println("OFFERTS:[update]");
				fieldValue = in.readLine();

				if(fieldValue != null && fieldValue.equals("OK"))
				{
					return true;
				}
			}
		}
		catch (IOException ex)
		{
			Logger.log(Level.SEVERE, TAG, ex);
		}

		return false;
	}

	/**
	 * Inserts and updates differ only in the flag passed to Save.init. JSON errors are logged
	 * here, so the command loop goes on.
	 */
	private void insert(JSONObject json)
	{
		try
		{
			Save.init(context, json, true);
		}
		catch (JSONException ex)
		{
			Logger.log(Level.SEVERE, TAG, ex);
		}
	}

	private void update(JSONObject json) throws JSONException
	{
		try
		{
			Save.init(context, json, false);
		}
		catch (JSONException ex)
		{
			Logger.log(Level.SEVERE, TAG, ex);
		}
	}

	/**
	 * Photos are removed before the row. Any failure is logged and not rethrown, so the delete
	 * still counts in stats.
	 */
	private void delete(int id, SQLiteDatabase con)
	{
		try
		{
			Photos photos = new Photos(context, id);
			photos.deleteAll();

			con.delete("properties", "id=?", new String[]{String.valueOf(id)});
		}
		catch(Exception ex)
		{
			Logger.log(Level.SEVERE, TAG, ex);
		}
	}

	/**
	 * Returns a copy, so callers cannot change the counters.
	 */
	public int[] getStats()
	{
		return stats.clone();
	}
}
