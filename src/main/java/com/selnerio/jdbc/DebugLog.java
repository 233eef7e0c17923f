/*
 * Routes the driver's diagnostic output. println always writes to standard error, while the trace
 * methods (print, printChar, printInt, endLine, traceWithStack) write to traceWriter. The static
 * initializer calls init, which picks traceWriter from a system property. When tracing is off,
 * traceWriter is null and each trace method does nothing, so callers need no checks of their own.
 */
package com.selnerio.jdbc;

import java.io.PrintWriter;
import java.net.URISyntaxException;

final class DebugLog
{
    protected static PrintWriter errorWriter = new PrintWriter(System.err);
    protected static PrintWriter traceWriter = new PrintWriter(System.out);
    /**
     * init only ever sets this to true, never back to false.
     */
    protected static boolean finalizeTrace = false;

    static
    {
        init();
    }

    private static String getProperty(String name, String defValue)
    {
        return System.getProperty(name, defValue);
    }

    static void init()
    {
        String trace = getProperty("mimertracejdbc", null);
        if (trace != null)
        {
            if (trace.startsWith("socket://"))
            {
                try
                {
                    traceWriter = new PrintWriter(new SocketWriter(trace));
                }
                catch (URISyntaxException uriEx)
                {
                    System.err.println("Malformed URI, " + trace + ": " + uriEx.getMessage());
                    // A malformed URI disables tracing instead of failing class initialisation.
                    traceWriter = null;
                }
            }
            else if (!trace.equals("true"))
            {
                traceWriter = null;
            }
        }
        else
        {
            traceWriter = null;
        }

        // The environment variable is checked first, and the property is read only when the
        // variable did not turn finalizeTrace on. Either must equal "true" exactly.
        String finalTrace = System.getenv("SELNERIO_JDBC_TRACE_FINALIZE");
        if (finalTrace != null && finalTrace.equals("true"))
        {
            finalizeTrace = true;
        }

        if (!finalizeTrace)
        {
            finalTrace = getProperty("mimerjdbctracefinalize", null);
            if (finalTrace != null && finalTrace.equals("true"))
            {
                finalizeTrace = true;
            }
        }
        if (finalizeTrace)
        {
        }
    }

    static void println(String text)
    {
        // Unlike the trace methods, this writes whatever the trace setting is and flushes at once.
        errorWriter.println(text);
        errorWriter.flush();
    }

    static void traceWithStack(String text)
    {
        print(text);
        print(" th=");
        printInt(Thread.currentThread().hashCode());
        printChar(' ');
        // The first frame is this method. Leading frames from the driver package are skipped, then
        // one step back keeps the last driver frame. Example: [traceWithStack, endPacket,
        // app.Main.run] stops at 2, steps back to 1 and prints endPacket and Main.run, back to
        // back with no separator.
        StackTraceElement[] st = new Throwable().getStackTrace();
        int i = 0;

        for (;
             i<st.length && st[i].getClassName().startsWith("com.selnerio.jdbc");
             i++)
        {
            // NOP
        }
        if (i > 0)
        {
            i--;
        }
        for ( ;  i < st.length;  i++)
        {
            print(st[i].toString());
        }
        endLine();
    }

    static void print(String text)
    {
        if (traceWriter != null)
        {
            traceWriter.print(text);
        }
    }

    static void printChar(char c)
    {
        if (traceWriter != null)
        {
            traceWriter.print(c);
        }
    }

    static void printInt(int i)
    {
        if (traceWriter != null)
        {
            traceWriter.print(i);
        }
    }

    static void endLine()
    {
        if (traceWriter != null)
        {
            traceWriter.print('\n');
            traceWriter.flush();
        }
    }
}
