/*
 * Asks the server to remove one property: PROPERTY_REMOVE, then on OK the bare id. hasError shows
 * whether the exchange finished.
 */
package pl.vallalia.imomobile.sync;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Level;

import javax.net.ssl.SSLException;

import pl.vallalia.imomobile.Logger;

public class PropertyRemoveTask extends Task
{
	private static final String TAG = "PropertyRemoveTask";

	private boolean error = true;
	private final int pid;

	public PropertyRemoveTask(Context context, int pid)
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
			pong("PROPERTY_REMOVE");

			if("OK".equals(ping()))
			{
				pong(String.valueOf(pid));

				// The reply's content is not checked, so the error flag is cleared whenever this
				// exchange finishes without an IOException.
				ping();

				error = false;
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
