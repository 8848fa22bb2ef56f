/*
 * Saves a note for one property on the server and reports the outcome through hasError. After
 * NOTE_SAVE is answered with OK, it sends the property id and the parameters' JSON text in
 * brackets. The error flag is cleared only when the reply is OK.
 */
package pl.vallalia.imomobile.sync;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Level;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import pl.vallalia.imomobile.Logger;

public class PropertyNoteTask extends Task
{
	private static final String TAG = "PropertyNoteTask";

	private final int pid;

	private final JSONObject parameters;
	/**
	 * Starts as true, so a rejected request, an other reply or an IOException all leave the task
	 * reported as failed.
	 */
	private boolean error = true;

	public PropertyNoteTask(Context context, int pid, JSONObject parameters)
	{
		super(context);

		this.pid = pid;
		this.parameters = parameters;
	}

	@Override
	public void init(BufferedReader in, PrintStream out) throws SSLException
	{
		super.init(in, out);

		try
		{
			pong("NOTE_SAVE");

			if("OK".equals(ping()))
			{
				pong("PROPERTY_NOTE_SAVE_PID:[" + pid + "][" + parameters + "]");

				// String.valueOf turns a closed connection into the text "null", which goes down
				// the failure branch.
				String msg = String.valueOf(ping());

				if(msg.equals("OK"))
				{
					Logger.log(Level.SEVERE, "Notatka zapisana");
					error = false;
				}
				else
				{
					Logger.log(Level.SEVERE, "Błąd podczas zapisu notatki: " + msg);
				}
			}
		}
		catch (IOException ex)
		{
			Logger.log(Level.SEVERE, TAG, ex);
		}
	}

	public boolean hasError()
	{
		return error;
	}
}
