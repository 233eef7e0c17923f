/*
 * IOException subtype that SocketConnection.writeStream reports as error -22052.
 */
package com.selnerio.jdbc;

import java.io.IOException;

public 
class UnsupportedEncodingIOException extends IOException {

    private static final long serialVersionUID = 1L;

} /* class UnsupportedEncodingIOException */
