/*
 * Sends IS_LOGGED and then sets a flag, read through isLogged. No reply is read.
 */
package pl.vallalia.imomobile.sync;

import android.content.Context;

import java.io.BufferedReader;
import java.io.PrintStream;

import javax.net.ssl.SSLException;

public class IsLoggedTask extends Task
{
	private static final String TAG = "IsLoggedTask";

	private boolean isLogged = false;

	public IsLoggedTask(Context context)
	{
		super(context);
	}

	@Override
	public void init(BufferedReader in, PrintStream out) throws SSLException
	{
		super.init(in, out);

		pong("IS_LOGGED");

		isLogged = true;
	}

	public boolean isLogged()
	{
		return isLogged;
	}
}
