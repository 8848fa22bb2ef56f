/*
 * Base for sync tasks: holds the context, a database connection taken at construction, and the
 * socket streams stored by init, which the ping and pong helpers then use.
 */
package pl.vallalia.imomobile.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

import javax.net.ssl.SSLException;

import pl.vallalia.imomobile.Db;

/**
 * Klasa bazowa dla wszystkich synchro
 *
 */
public abstract class Task implements ITask
{

    protected Context context;
    protected SQLiteDatabase con;
    protected BufferedReader in;
    protected PrintStream out;
    private String ping = null;

    public Task(Context context)
    {
        this.context    = context;
        this.con        = Db.getInstance(context).getConnection();
    }

    @Override
    public void init(BufferedReader in, PrintStream out) throws SSLException
    {
        this.in     = in;
        this.out    = out;
    }

    // Zwraca ostatnio odczytaną linię, dopóki nie zostanie wysłana odpowiedź (pong)
    protected String ping() throws IOException
    {
        // init must have run first; a null from readLine at end of stream is not kept, so the next
        // call reads again.
        if (ping == null) {
            ping = in.readLine(); // PING
        }
        return ping;
    }

    protected void pong(String line)
    {
        // Clearing first makes the next ping read a fresh line after this reply is sent.
        ping = null;
        out.println(line);
    }
}
