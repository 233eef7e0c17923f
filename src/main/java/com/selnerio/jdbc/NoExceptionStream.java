package com.selnerio.jdbc;

/**
 * A stream fed packet by packet from the server. Its availability is known without an
 * IOException, it can fetch the next packet or read the rest of the current one ahead, and it
 * tells whether it reads through a given connection.
 */
interface NoExceptionStream {
    int availableNoException();

    void getAnotherPacket(int length) throws java.sql.SQLException;

    boolean usesSameConnection(Connection connection);

    void saveToBuffer() throws java.sql.SQLException;
}
