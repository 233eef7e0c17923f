// The stand-in for the Selnerio SQL database server, which can't be had here. It speaks the
// server's protocol as the driver's code fixes it and runs all SQL in embedded H2 databases.
package com.selnerio.standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in database server: listens on a TCP port, one thread a connection (a Session), and
 * serves the databases and users named in its settings (stubs/standin.properties). Each database
 * is an in-memory H2 database that lives as long as the server.
 * <p>
 * Tests start it in-process with {@link #start(int, Properties)} (port 0 picks a free port), read
 * the port with {@link #getPort()} and stop it with {@link #close()}.
 */
public final class StandinServer implements AutoCloseable {

    private final ServerSocket listener;
    /** Upper-case database name to the admin connection that keeps its H2 database open. */
    private final Map<String, Connection> databases = new LinkedHashMap<>();
    /** Upper-case user name to password. */
    private final Map<String, String> users = new LinkedHashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    /** The settings, for the program idents (ident.NAME=password) and server types (servertype.DATABASE=n). */
    private final Properties settings;

    private StandinServer(int port, Properties settings) throws IOException, SQLException {
        this.settings = settings;
        for (String name : settings.stringPropertyNames())
            if (name.startsWith("user."))
                users.put(name.substring(5).toUpperCase(), settings.getProperty(name));
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        for (String name : settings.getProperty("databases", "").split(",")) {
            name = name.trim().toUpperCase();
            if (name.length() > 0)
                databases.put(name, openDatabase(name));
        }
    }

    /** Starts a server on port (0 = a free port) with the given settings; it accepts at once. */
    public static StandinServer start(int port, Properties settings) throws IOException, SQLException {
        StandinServer server = new StandinServer(port, settings);
        Thread acceptor = new Thread(server::acceptLoop, "stand-in accept " + server.getPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    /** Reads a settings file such as stubs/standin.properties. */
    public static Properties loadSettings(String path) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            settings.load(in);
        }
        return settings;
    }

    /** The port it listens on (on the loopback address). */
    public int getPort() {
        return listener.getLocalPort();
    }

    /** Stops accepting, drops every connection and discards the databases. */
    @Override
    public void close() {
        closed = true;
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
        for (Connection admin : databases.values()) {
            try (Statement statement = admin.createStatement()) {
                statement.execute("SHUTDOWN");
            } catch (SQLException e) {
                // already shut down
            }
        }
    }

    /** `mvn -q test-compile exec:java@stand-in`: serves on the port from stubs/standin.properties. */
    public static void main(String[] args) throws Exception {
        Properties settings = loadSettings(args.length > 0 ? args[0] : "stubs/standin.properties");
        StandinServer server = start(Integer.parseInt(settings.getProperty("port", "1360")), settings);
        System.out.println("Stand-in database server on localhost:" + server.getPort() + ", databases "
                + server.databases.keySet() + ", users " + server.users.keySet());
        Thread.sleep(Long.MAX_VALUE);
    }

    boolean hasDatabase(String name) {
        return databases.containsKey(name);
    }

    /** The stored (upper-case) name of a user, or null if there is none such. */
    String findUser(String name) {
        String key = name.toUpperCase();
        return users.containsKey(key) ? key : null;
    }

    String passwordOf(String user) {
        return users.get(user);
    }

    /** The password of a program ident, or null if the settings name no such ident. */
    String identPassword(String ident) {
        return settings.getProperty("ident." + ident.toUpperCase());
    }

    /** The server type a database reports (80, a full engine, unless the settings say otherwise). */
    int serverType(String database) {
        return Integer.parseInt(settings.getProperty("servertype." + database, "80"));
    }

    /** A new H2 session on database for user, who must be one of the settings' users. */
    Connection connect(String database, String user) throws SQLException {
        return DriverManager.getConnection(h2Url(database), user, users.get(user));
    }

    private String h2Url(String database) {
        // The port keeps the databases of two servers in one JVM apart.
        return "jdbc:h2:mem:standin" + getPort() + "_" + database + ";DB_CLOSE_DELAY=-1";
    }

    /** Creates the H2 database and in it every user of the settings. */
    private Connection openDatabase(String name) throws SQLException {
        Connection admin = DriverManager.getConnection(h2Url(name), "STANDIN", "");
        try (Statement statement = admin.createStatement()) {
            for (Map.Entry<String, String> user : users.entrySet())
                statement.execute("CREATE USER IF NOT EXISTS \"" + user.getKey() + "\" PASSWORD '"
                        + user.getValue().replace("'", "''") + "' ADMIN");
        }
        Catalog.create(admin);
        return admin;
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket client = listener.accept();
                clients.add(client);
                Thread thread = new Thread(() -> {
                    try {
                        new Session(this, client).run();
                    } finally {
                        clients.remove(client);
                    }
                }, "stand-in session " + client.getPort());
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!closed)
                    e.printStackTrace();
            }
        }
    }
}
