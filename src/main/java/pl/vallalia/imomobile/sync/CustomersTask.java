/*
 * Synchronises the local customers table with the server through a line-by-line exchange of
 * requests and replies. init first runs start, which opens the customer sync, sends every local
 * customer id with its update_time in pages of 100, and then sends CUSTOMER:[update]. Only if that
 * final request is answered with OK does init loop: it sends CUSTOMER:[next] and applies the
 * returned insert, update or delete through CustomerQuery. Each command is read right after its
 * request, so both sides must stay in lockstep.
 */
package pl.vallalia.imomobile.sync;

import android.content.Context;
import android.database.Cursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Logger;
import pl.vallalia.imomobile.model.CustomerQuery;

public class CustomersTask extends Task
{
	private static final String TAG = "ContactsTask";

	public CustomersTask(Context context)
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
				// Group 1 is lazy and stops at the first colon, so a JSON payload with colons
				// stays whole in group 2. matches() makes the final bracket the last character of
				// the reply, so "CUSTOMER:[delete:42]" gives "delete" and "42".
				Pattern pCommand = Pattern.compile("CUSTOMER:\\[(.*?):(.*?)\\]");
				Matcher mCommand;
				String msg;

				// The loop is left by the break on a non-matching or null reply, or by an exception.
				while(true)
				{
					pong("CUSTOMER:[next]");
					msg = ping();

					// null: the server closed the connection
					if(msg != null)
					{
						mCommand = pCommand.matcher(msg);

						// A reply that is not a command is printed and ends the sync.
						if(mCommand.matches())
						{
							try
							{
								if(mCommand.group(1).equals("insert"))
								{
									insert(new JSONObject(mCommand.group(2)));
								}
								else
								{
									if(mCommand.group(1).equals("update"))
									{
										update(new JSONObject(mCommand.group(2)));
									}
									else
									{
										// An unknown verb is ignored, and the loop asks for the
										// next command.
										if(mCommand.group(1).equals("delete"))
										{
											// A non-numeric id throws NumberFormatException, which
											// is caught outside the loop and ends the whole sync.
											delete(Integer.valueOf(mCommand.group(2)));
										}
									}
								}
							}
							catch(JSONException ex)
							{
								Logger.log(Level.WARNING, TAG, ex);
								// A malformed JSON payload is reported to the server, but the loop
								// goes on.
								pong("ERROR");
							}
						}
						else
						{
							System.out.println(msg);
							break;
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
			Logger.log(Level.SEVERE, TAG, ex);
			pong("ERROR");

		}
		catch (IOException ex)
		{
			Logger.log(Level.SEVERE, TAG, ex);
			pong("ERROR");
		}
	}

	/**
	 * Returns true only when the server answers both the opening CUSTOMER request and the closing
	 * CUSTOMER:[update] with OK. Any other reply or an IOException gives false.
	 */
	private boolean start()
	{
		Cursor cur;
		int offset = 0;
		boolean next = true;
		String fieldValue;
		JSONObject records;

		try
		{
			pong("CUSTOMER");

			if("OK".equals(ping()))
			{
				while(next)
				{
					// Reads the table 100 rows at a time. For example, 250 rows give pages at
					// offsets 0, 100 and 200, and the empty page at 300 ends the loop.
					cur = con.rawQuery(String.format("SELECT %s, %s FROM %s LIMIT %d OFFSET %d", "id", "update_time", "customers", 100, offset), new String[]{});

					records = new JSONObject();

					if(cur.getCount() > 0)
					{
						while(cur.moveToNext())
						{
							try
							{
								fieldValue = cur.getString(cur.getColumnIndex("id"));
								// Each page is sent as one JSON object keyed by id, with
								// update_time as the value.
								records.put(fieldValue, cur.getString(cur.getColumnIndex("update_time")));
							}
							catch(JSONException ex)
							{
								Logger.log(Level.WARNING, TAG, ex);
							}
						}

						pong(String.format("CUSTOMER:[ids:%s]", records.toString()));
						// The reply is not inspected, but reading it keeps the exchange in step
						// before the next page.
						ping();	// wait for a response

						offset += 100;	// increase counter
					}
					else
					{
						next = false;
					}

					cur.close();
				}

				pong("CUSTOMER:[update]");
				fieldValue = ping();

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

	private void insert(JSONObject json) throws JSONException
	{
		CustomerQuery query = CustomerQuery.create(context);
		query.insert(json);
	}

	private void update(JSONObject json) throws JSONException
	{
		CustomerQuery query = CustomerQuery.create(context);
		query.update(json);
	}

	private void delete(int id)
	{
		CustomerQuery query = CustomerQuery.create(context);
		query.delete(id);
	}
}
