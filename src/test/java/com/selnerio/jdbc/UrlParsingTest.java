package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * URL parsing, read back through the driver's getPropertyInfo as a tool would.
 */
class UrlParsingTest {

    /** protocol, serverName, portNumber, databaseName, user, password as getPropertyInfo reports them. */
    static String[] parse(String url, Properties info) throws Exception {
        Class.forName("com.selnerio.jdbc.Driver");
        DriverPropertyInfo[] props = DriverManager.getDriver(url).getPropertyInfo(url, info);
        String[] values = new String[props.length];
        for (int i = 0; i < props.length; i++)
            values[i] = props[i].value;
        return values;
    }

    static void check(String url, String... expected) throws Exception {
        assertArrayEquals(expected, parse(url, new Properties()), url);
    }

    @Test
    void everyUrlForm() throws Exception {
        check("jdbc:selnerio:DB", "", "localhost", "1360", "DB", "", "");
        check("JDBC:SELNERIO://db.example:1361/DB", "", "db.example", "1361", "DB", "", "");
        check("jdbc:selnerio://alice:secret@db.example/DB", "", "db.example", "1360", "DB", "alice", "secret");
        check("jdbc:selnerio://[::1]:1361/DB", "", "::1", "1361", "DB", "", "");
        check("jdbc:selnerio://alice:secret@[::1]:1361/DB", "", "::1", "1361", "DB", "alice", "secret");
        check("jdbc:selnerio:tcp://db.example:1361/DB", "tcp", "db.example", "1361", "DB", "", "");
        check("jdbc:selnerio:nativetcp:DB", "nativetcp", "", "", "DB", "", "");
        check("jdbc:selnerio://:1361/DB", "", "", "1361", "DB", "", "");
        check("jdbc:selnerio://db.example/DB?user=bob&password=pw&user=eve", "", "db.example", "1360", "DB", "bob", "pw");
    }

    @Test
    void emptyDatabaseNameAndInfoProperties() throws Exception {
        check("jdbc:selnerio://db.example:1361/", "", "db.example", "1361", "", "", "");
        Properties info = new Properties();
        info.put("user", "carol");
        info.put("password", "x");
        info.put("databaseName", "FROMINFO");
        assertArrayEquals(new String[] { "", "localhost", "1360", "FROMINFO", "dave", "x" },
                parse("jdbc:selnerio:?user=dave", info));
    }

    @Test
    void foreignUrlsAreNotAccepted() throws Exception {
        assertFalse(Driver.instance.acceptsURL("jdbc:other://h/DB"));
        assertNull(Driver.instance.getPropertyInfo("jdbc:selner://h/DB", new Properties()));
    }
}
