/*
 * Maps driver error codes to a short state code and a five-character state string. The table comes
 * from the resource ErrorMappings.dat, found next to the Connection class. The synchronized load
 * fills three parallel arrays once, and each lookup calls it first and then scans linearly.
 */
package com.selnerio.jdbc;

import java.io.DataInputStream;
import java.io.InputStream;

class ErrorMappings
{
    private static short[] errorCodes = null;
    private static short[] sqlStates  = null;
    private static byte[]  stateBytes = null;
    static Class           connectionClass;

    protected static synchronized void load()
    {
        if (errorCodes == null)
        {
            try
            {
                if (connectionClass == null)
                {
                    connectionClass = classForName("com.selnerio.jdbc.Connection");
                }
                InputStream in =
                    connectionClass.getResourceAsStream("ErrorMappings.dat");
                // Layout: a short count, then for each entry a short error code, a short state
                // code and 5 state bytes. Any exception, a missing resource included, leaves all
                // three arrays null so the next call tries again.
                DataInputStream din = new DataInputStream(in);
                int length = din.readShort();
                errorCodes = new short[length];
                sqlStates = new short[length];
                stateBytes = new byte[5*length];

                for (int i=0;  i<length;  i++)
                {
                    errorCodes[i] = din.readShort();
                    sqlStates[i] = din.readShort();
                    din.read(stateBytes, 5*i, 5);
                }
                din.close();
            }
            catch (Exception ex)
            {
                errorCodes = null;
                sqlStates = null;
                stateBytes = null;
            }
        }
    }

    static int getStateCode(int errorCode)
    {
        load();
        int i = 0;
        // The code must be in the table. An unknown code runs the scan off the end into
        // ArrayIndexOutOfBoundsException, and after a failed load the scan hits a
        // NullPointerException.
        while (errorCodes[i] != errorCode)
        {
            i++;
        }
        return sqlStates[i];
    }

    static String getSqlState(int errorCode)
    {
        load();
        int i = 0;
        while (errorCodes[i] != errorCode)
        {
            i++;
        }
        return new String(stateBytes, 5*i, 5);
    }

    static short[] getErrorCodes()
    {
        load();
        // Returns the shared array itself.
        return errorCodes;
    }

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfEx)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfEx);
        }
    }
}
