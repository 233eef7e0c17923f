/*
 * Base for handles tied to a statement. It records the connection's txCounter and the statement's
 * comp number at creation. checkVersion then throws -22087, naming the function, once txCounter
 * has grown or, unless sentAutoCommit is 88, once the comp number has grown.
 */
package com.selnerio.jdbc;

abstract
class VersionedHandle {
    protected Session statement;
    protected Connection connection;
    private long startVersion;
    private long compNumber;

    VersionedHandle(Connection connection, Session statement) {
        this.connection = connection;
        this.statement = statement;
        this.compNumber = statement.getCompNumber();
        this.startVersion = connection.txCounter;
    }

    protected void checkVersion(String function)
        throws java.sql.SQLException
    {
        if (startVersion < connection.txCounter
            || (connection.sentAutoCommit != 88
                && compNumber < statement.getCompNumber())) {
            throw ErrorFactory.createException(-22087, function);
        }
    }

} /* class VersionedHandle */
