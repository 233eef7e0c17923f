package com.selnerio.jdbc;

/**
 * A handler registered on a connection under a name. Pipelining servers return callback entries
 * with the executed rows, and each is delivered with its argument strings.
 */
public interface Callback
{
    void callback(String args[]);
}
