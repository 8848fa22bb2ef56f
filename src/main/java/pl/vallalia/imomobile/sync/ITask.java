/*
 * Defines the single entry point through which each sync step gets the connection's reader and
 * writer.
 */
package pl.vallalia.imomobile.sync;

import java.io.BufferedReader;
import java.io.PrintStream;

import javax.net.ssl.SSLException;

public interface ITask
{
	void init(BufferedReader in, PrintStream out) throws SSLException;
}
