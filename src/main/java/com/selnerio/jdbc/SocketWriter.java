package com.selnerio.jdbc;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

class SocketWriter extends Writer
{
    private Socket socket        = null;
    private String host;
    private int    port;
    private OutputStream output;
    private PrintWriter writer;
    int retryCount = 0;

    SocketWriter(String trace)
        throws URISyntaxException
    {
        URI uri = new URI(trace);
        host = uri.getHost();
        port = uri.getPort();
        connect();
    }

    private void connect()
    {
        try
        {
            socket = new Socket(host, port);
            output = socket.getOutputStream();
            writer = new PrintWriter(output);
            // A successful connect restarts the retry count.
            retryCount = 0;
        }
        catch (Exception e)
        {
            // A null writer switches write, flush and close to the retry path.
            writer = null;
            System.err.println("Socket connect error: " + e.getMessage());
        }
    }

    public synchronized void close()
    {
        if (writer != null)
        {
            writer.close();
        }
        else if ((retryCount++ & 0xff) == 0)
        {
            connect();
        }
    }

    public synchronized void flush()
    {
        if (writer != null)
        {
            writer.flush();
        }
        else if ((retryCount++ & 0xff) == 0)
        {
            connect();
        }
    }

    public synchronized void write(char[] buf, int  o, int l)
    {
        if (writer != null)
        {
            writer.write(buf, o, l);
        }
        else if ((retryCount++ & 0xff) == 0)
        {
            connect();
        }
    }
}
