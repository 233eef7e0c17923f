package com.selnerio.jdbc;

import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Properties;

//------------------------------------------------------------------------------
// Driver
//------------------------------------------------------------------------------
/**
 * Handles creation of connections and implements some static functions, for example, for driver version information. Only created as the singleton instance in this source file.
 * 
 */
public final class Driver implements java.sql.Driver {
    /**
     * The singleton instance of the driver.
     */
    static Driver instance;

    /**
     * Set by the first call to nowMillis().
     */
    private static boolean initialized;

    //--------------------------------------------------------------------------
    // 'static' initialization method
    //--------------------------------------------------------------------------
    /**
     * Initializes driver. The class loader calls this method when the driver is loaded as a normal Java class.
     */
    static {
	//-------------
	// Log class initialization
	//-------------
	DriverManager.println("Driver class loaded");
	//-------------
	// Create new instance of the driver and try to register the driver
	// with the DriverManager.
	//-------------
	instance = new Driver();
	// A registration failure is only logged. The class still loads and instance stays usable for
	// direct calls.
	try {
	    DriverManager.registerDriver(instance);
	} catch (java.sql.SQLException e) {
	    DriverManager.println("Unable to register driver: "
		    + e.getMessage());
	}
	//-------------
	// Do this in the first call to nowMillis()
	//-------------
	initialized = false;
    }

    //--------------------------------------------------------------------------
    // connect
    //--------------------------------------------------------------------------
    /**
     * Creates a new Connection instance.
     * 
     * @param url
     *            it contains the information about the connection, including the host, port and database. If not specified in the url, the username and password are normally put in <code>info</code> instead.
     * @param info
     *            typically, it is just the user name and password specified as a Properties object (or null). See also next comment.
     * @return Connection if succeeded; null if the URL did not have the right format for Selnerio SQL
     * @exception SQLException
     *                thrown if fails to connect
     */
    public java.sql.Connection connect(String url, Properties info)
	    throws java.sql.SQLException {

	// Returning null for a foreign URL lets DriverManager try other drivers.
	if (!acceptsURL(url))
	    return null;

	// 1 Get properties from url.
	Properties urlProperties = parseUrl(url, info);

	// 2 Create a Properties object with defaults.
	Properties defaults = defaultProperties();

	// All data needed to establish connection.
	Connection connection = new Connection(
	// The url and 11 properties are used to build the connection
		url, Util.getProperty("protocol", urlProperties, defaults), Util
			.getProperty("serverName", urlProperties, defaults), Util.getProperty(
			"portNumber", urlProperties, defaults), Util.getProperty(
			"databaseName", urlProperties, defaults), Util.getProperty("user",
			urlProperties, defaults), Util.getProperty("password",
			urlProperties, defaults), Util.getProperty("VAR", urlProperties,
			defaults), Util.getProperty("VAC", urlProperties, defaults), Util
			.getProperty("simtim", urlProperties, defaults), Util.getProperty("program", urlProperties, defaults), Util.getProperty("programpwd", urlProperties, defaults));

	// Specify that JDBC compatibility should be used.
	String compatibility = Util
		.getProperty("compatibility", urlProperties, defaults);
	if (compatibility != null) {
	    int jdbc_compatibility;
	    try {
		jdbc_compatibility = Integer.parseInt(compatibility);
	    } catch (NumberFormatException e) {
		// Only the word "sqlite" is accepted besides an integer, and it maps to level 1. Any other
		// text propagates the NumberFormatException.
		if (!compatibility.equals("sqlite")) {
		    throw e;
		}
		jdbc_compatibility = 1;
	    }
	    connection.setCompatibility(jdbc_compatibility);
	}

	return connection;
    }

    //--------------------------------------------------------------------------
    // acceptsURL
    //--------------------------------------------------------------------------
    /**
     * Determines if this driver can interpret the input URL.
     * 
     * Only the prefix "jdbc:selnerio:" is checked.
     */
    public boolean acceptsURL(String url) throws java.sql.SQLException {
	// Case-insensitive match of the whole 14-character prefix. A shorter URL gives false, and a
	// null URL throws NullPointerException.
	return url.regionMatches(true, 0, "jdbc:selnerio:", 0, 14);
    }

    //--------------------------------------------------------------------------
    // getPropertyInfo
    //--------------------------------------------------------------------------
    /**
     * Describes the connection properties of this driver.
     * 
     * @param url
     *            a connection URL
     * @param info
     *            a Properties object of initial properties
     * @return an array of DriverPropertyInfo objects
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	    throws java.sql.SQLException {

	if (!acceptsURL(url))
	    return null;

	// 1 Get properties from url.
	Properties urlProperties = parseUrl(url, info);

	// 2 Create a Properties object with defaults.
	Properties defaults = defaultProperties();

	// 3 Describe each property
	DriverPropertyInfo info0 = new DriverPropertyInfo("protocol", // name
		Util.getProperty("protocol", urlProperties, defaults));
	info0.required = false;
	info0.description = "Protocol to use for the connection";
	DriverPropertyInfo info1 = new DriverPropertyInfo("serverName", // name
		Util.getProperty("serverName", urlProperties, defaults));
	info1.required = false;
	info1.description = "Host name of Selnerio SQL server";
	DriverPropertyInfo info2 = new DriverPropertyInfo("portNumber", // name
		Util.getProperty("portNumber", urlProperties, defaults));
	info2.required = false;
	info2.description = "Port number that the Selnerio SQL server listens to";
	DriverPropertyInfo info3 = new DriverPropertyInfo("databaseName", // name
		Util.getProperty("databaseName", urlProperties, defaults));
	// Only databaseName, user and password are marked required. protocol, serverName and
	// portNumber have usable defaults.
	info3.required = true;
	info3.description = "Name of the database";
	DriverPropertyInfo info4 = new DriverPropertyInfo("user", Util.getProperty("user",
		urlProperties, defaults));

	info4.required = true;
	info4.description = "Database user name";
	DriverPropertyInfo info5 = new DriverPropertyInfo("password", // name
		Util.getProperty("password", urlProperties, defaults));
	info5.required = true;
	info5.description = "Password for authentication";
	return new DriverPropertyInfo[] { info0, info1, info2, info3, info4,
		info5 };
    }

    //--------------------------------------------------------------------------
    // getMajorVersion
    //--------------------------------------------------------------------------
    /**
     * The major version number (3).
     * 
     * @return the major version number
     */
    public int getMajorVersion() {
	return 3;
    }

    //--------------------------------------------------------------------------
    // getMinorVersion
    //--------------------------------------------------------------------------
    /**
     * The minor version number (42).
     * 
     * @return the minor version number
     */
    public int getMinorVersion() {
	return 42;
    }

    //--------------------------------------------------------------------------
    // jdbcCompliant
    //--------------------------------------------------------------------------
    /**
     * Checks if the driver is JDBC compliant (which is true for Selnerio SQL).
     * 
     * @return true if JDBC compliant
     */
    public boolean jdbcCompliant() {
	return true;
    }

    /**
     * The driver does not log through java.util.logging. The driver's "not supported" error is
     * handed on as the SQLFeatureNotSupportedException the interface declares.
     */
    public java.util.logging.Logger getParentLogger()
	    throws java.sql.SQLFeatureNotSupportedException {
	java.sql.SQLException ex = Util.error(-22000, "Driver.getParentLogger");
	throw new java.sql.SQLFeatureNotSupportedException(ex.getMessage(), ex.getSQLState(),
		ex.getErrorCode(), ex);
    }

    //------------------------------------------------------------------------
    // Internal methods (not part of the public JDBC interface)
    //------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    // defaultProperties
    //--------------------------------------------------------------------------
    /**
     * Returns default properties
     * 
     * @return default properties
     */
    private static Properties defaultProperties() {

	// Fallback values used when neither the URL nor info sets a property. The server defaults to
	// localhost on port 1360.
	Properties defaults = new Properties();
	// Set default values
	defaults.put("protocol", "");
	defaults.put("serverName", "localhost");
	defaults.put("portNumber", "1360");
	defaults.put("user", "");
	defaults.put("password", "");
	defaults.put("databaseName", "");
	return defaults;
    }

    //--------------------------------------------------------------------------
    // parseUrl
    //--------------------------------------------------------------------------
    /**
     * Analyses the given url and writes the data in the same propertynames as the info parameter. If an url argument has same name as a name in info its value will overwrite the info parameters values.
     * 
     * @param urlString
     *            contains information from where the method reads the property values. A query argument with a nonempty name that is not already set by the url is inserted with the name and value of the url argument.
     * @param info
     *            typically, it is just the user name and password specified as a Properties object (or null).
     * @return Properties object with name/value pairs
     */
    private static Properties parseUrl(String urlString, Properties info) {

	// Declare and init variables.
	boolean leadingDatabaseName = false;
	String name = "";
	String value = "";
	String buf = "";

	// 1 Create "Properties urlProperties" from info.
	// The defaults are not yet added.
	Properties urlProperties = new Properties(info);

	// 2 Put url properties in urlProperties.
	// The arguments in the url override the args info.
	TokenScanner tokenizer = new TokenScanner(urlString);

	// Skip the "jdbc:selnerio:" prefix.
	tokenizer.setPosition(14);

	// A token followed by ':' is the protocol.
	buf = tokenizer.readUntil(":/?");
	// leadingDatabaseName is true here when some text comes before the first ':', '/' or '?'. That text is
	// the protocol if a ':' follows, otherwise the database name.
	if (buf.length() > 0)
	    leadingDatabaseName = true;
	// Token can be protocol only, examples: "jdbc:selnerio:" and
	// "jdbc:selnerio:protocol:".
	if (tokenizer.matchChar(':')) {
	    urlProperties.put("protocol", buf);
	    if (leadingDatabaseName) {
		// Clear the server and port defaults.
		urlProperties.put("serverName", "");
		// An explicit protocol blanks serverName and portNumber, so only a following "//host:port"
		// part sets them again.
		urlProperties.put("portNumber", "");
		leadingDatabaseName = false;
	    }
	}

	// Case: "*/alias?...",
	if (!leadingDatabaseName) {
	    // Host part follows "//"
	    if (tokenizer.matchChar('/') && tokenizer.matchChar('/')) {
		// default or [user]
		buf = tokenizer.readUntil(":@/?[");
		boolean existsValue = false;
		// If IPv6 address, read it until ']'
		if (tokenizer.matchChar('[')) {
		    // Takes the bracketed address, e.g. "[::1]" gives "::1". Any text between ']' and the
		    // next ':', '/' or '?' is dropped.
		    buf = tokenizer.readUntil("]");
		    // Remove [ and ]
		    tokenizer.readUntil(":/?");
		}

		// Case: next = :
		if (tokenizer.matchChar(':')) {
		    value = tokenizer.readUntil("@/?[");
		    existsValue = true;
		}
		// End case.

		// Case: next = @
		if (tokenizer.matchChar('@')) {
		    // The text before '@' was the user name, not the host, so the host is read again after
		    // '@'.
		    urlProperties.put("user", buf);
		    if (existsValue)
			urlProperties.put("password", value);
		    // URL on form: "//[user[:password]@][server|ipv4|ipv6|
		    // Set buf to servername.
		    existsValue = false;
		    buf = tokenizer.readUntil(":/?[");
		    // If IPv6 address, read it until ']'
		    if (tokenizer.matchChar('[')) {
			buf = tokenizer.readUntil("]");
			// Remove [ and ]
			tokenizer.readUntil(":/?");
		    }
		    // Case: next = :
		    if (tokenizer.matchChar(':')) {
			value = tokenizer.readUntil("/?");
			existsValue = true;
		    }

		}
		// Set even when empty, for example with "//:1360/db".
		urlProperties.put("serverName", buf);
		if (existsValue) {
		    urlProperties.put("portNumber", value);
		}

		tokenizer.matchChar('/');
	    }
	}

	if (!leadingDatabaseName) {
	    // Read database name
	    buf = tokenizer.readUntil("?");
	}

	// An empty name leaves databaseName to come from info or the defaults.
	if (buf.length() > 0) {
	    urlProperties.put("databaseName", buf);
	}
	// Case: Next token is "?"
	if (tokenizer.matchChar('?')) {
	    // Query arguments never overwrite properties already set by the url.
	    while (true) {
		// Name of the argument
		buf = tokenizer.readUntil("&=");
		// If '=' remove it and read value
		if (tokenizer.matchChar('=')) {
		    // Value for name
		    value = tokenizer.readUntil("&");
		} else
		    // No value
		    value = "";

		// containsKey sees only values put here, not those inherited from info. A query argument
		// therefore overrides info, but not the URL's own parts or an earlier argument of the same
		// name. Example: "?a=1&b&a=2" gives a="1" and b="".
		if (buf.length() > 0
			&& !urlProperties.containsKey(buf))
		    urlProperties.put(buf, value);
		if (!tokenizer.matchChar('&'))
		    break;
	    }
	}
	return urlProperties;
    }

    //--------------------------------------------------------------------------
    // printUsage
    //--------------------------------------------------------------------------
    /**
     * Prints help message and stops the program, is called when the program is started with an invalid command line argument, for help, or without options
     */
    private static void printUsage() {
	// Help text
	System.out.println("Selnerio SQL JDBC  Version " + Util.getVersion());
	System.out.println("Copyright (C) Example Data Systems. All rights reserved.");
	System.out.println();
	System.out.println("Usage: com.selnerio.jdbc.Driver options");
	System.out.println("options:");
	System.out.println("    --version    Display driver version");
	System.out.println("    --sysprop    Display all system properties");
	System.out.println("    --errors     List all JDBC error codes");
	System.out.println("    --ping=<url> Test the database at the specified url");
	System.out.println("    --mimcomm    Try to load the mimcomm JNI class");

	// Always ends the process with status 0, also after an illegal argument, so callers never
	// continue past it.
	System.exit(0);
    }

    //--------------------------------------------------------------------------
    // nowMillis
    //--------------------------------------------------------------------------
    /**
     * Get the current system time in milliseconds.
     * 
     * The first call to this method sets the initialized flag.
     * 
     * @return the current system time in milliseconds.
     */
    private static long nowMillis() {
	if (!initialized) {
	    // After this, formatTime reads its argument as milliseconds rather than nanoseconds.
	    initialized = true;
	}
	return System.currentTimeMillis();
    }

    //--------------------------------------------------------------------------
    // formatTime
    //--------------------------------------------------------------------------
    /**
     * Converts a time to a padded string; once initialized the value is taken as milliseconds, otherwise as nanoseconds.
     * 
     * @param nanoseconds
     *            time
     * @return the time in millisecond format as a string
     */
    private static String formatTime(long nanoseconds) {
	if (initialized) {
	    return Util.padLeft(String.valueOf(nanoseconds), 6);
	} else {
	    // Example: 1005000 ns gives "1" padded to width 6, then ".005", because the microsecond
	    // part 5 is left-padded with zeros to three digits.
	    long milliSeconds = nanoseconds / 1000000L;
	    String milliSecondsStr = String.valueOf(milliSeconds);

	    long remainingMicroSeconds = (nanoseconds % 1000000L) / 1000L;

	    String remainingMicroSecondsStr = String
		    .valueOf(remainingMicroSeconds);

	    return Util.padLeft(milliSecondsStr, 6) + "."
		    + Util.repeat('0', 3 - remainingMicroSecondsStr.length())
		    + remainingMicroSecondsStr;
	}
    }

    //------------------------------------------------------------------------
    // Internal selnerio methods (not part of the jdbc interface)
    //------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    // runPingTest
    //--------------------------------------------------------------------------
    /**
     * Connects to the Selnerio SQL server specified in the parameter url, pings it and prints timing information.
     * 
     * @param url
     *            URL to the Selnerio SQL server
     * @param noPings
     *            is the number of pings to make
     * @param pmsg
     *            for printing test output
     */
    static void runPingTest(String url, int noPings, PrintStream pmsg) {
	try {

	    // 1: Make the connection
	    if (!instance.acceptsURL(url)) {
		pmsg.println("Unrecognized URL prefix");

	    } else {
		Connection con = (Connection)instance.connect(url, null);

		// 2: Get some info and print status message
		// ----------------------------------------
		java.sql.DatabaseMetaData dmd = con.getMetaData();
		pmsg.println("Database connection established.");
		pmsg.println("getDatabaseProductName():    " + dmd.getDatabaseProductName());
		pmsg.println("getDatabaseProductVersion(): " + dmd.getDatabaseProductVersion());
		pmsg.println();
		pmsg.println("Ping tests:");

		// 3: Make several pings to the connection and print timing info
		// ----------------------------------------
		long fastest = Long.MAX_VALUE;
		// fastest starts at Long.MAX_VALUE so that the first ping always replaces it.
		long slowest = 0;
		long sum = 0;
		long t0, t1;
		long delta_t;
		// Times come from nowMillis, so each delta has millisecond resolution and formatTime
		// prints it without a fraction.
		for (int i = 0; i < noPings; i++) {
		    // Start time in milliseconds
		    t0 = nowMillis();

		    // Make the ping!
		    con.ping(0, 0);

		    t1 = nowMillis();
		    delta_t = t1 - t0;
		    if (delta_t < fastest)
			fastest = delta_t;
		    if (delta_t > slowest)
			slowest = delta_t;
		    sum += delta_t;

		    pmsg.println(Util.padLeft(String.valueOf(i), 3) + formatTime(delta_t) + " ms");
		}
		pmsg.println("avg" + formatTime(sum / 10) + " ms      min" + formatTime(fastest) + " ms      max"
			+ formatTime(slowest) + " ms");

		con.close();

	    }

	} catch (Exception e) {
	    // Any failure, including a failed connect, is printed to pmsg instead of being thrown.
	    pmsg.println(e);
	}
    }

    //--------------------------------------------------------------------------
    // main
    //--------------------------------------------------------------------------
    /**
     * Enables some of the static functions of com.selnerio.jdbc.Driver from a command line.
     * 
     * Commands that are implemented: <br>
     * ping --> test that the connection to the server works and measure ping time<br>
     * version --> display version information<br>
     * sysprop --> display all system properties<br>
     * errors --> list all JDBC error codes and their descriptions<br>
     * mimcomm --> try to load the mimcomm JNI class<br>
     * <br>
     */
    public static void main(String[] args) {

	int fl_version = 0;
	int fl_sysprop = 0;
	int fl_errors = 0;
	int fl_html = 0;
	int fl_mimcomm = 0;
	// An empty string means no ping was requested.
	String fl_ping = "";

	for (int i = 0; i < args.length; i++) {
	    if (args[i].equalsIgnoreCase("-version")
		    || args[i].equalsIgnoreCase("--version"))
		fl_version = 1;

	    else if (args[i].equalsIgnoreCase("-sysprop")
		    || args[i].equalsIgnoreCase("--sysprop"))
		fl_sysprop = 1;

	    else if (args[i].equalsIgnoreCase("-mimcomm")
		    || args[i].equalsIgnoreCase("--mimcomm"))
		fl_mimcomm = 1;

	    else if (args[i].equalsIgnoreCase("-errors")
		    || args[i].equalsIgnoreCase("--errors")) {
		// When both --errors and --errorshtml are given, the last one decides the output format.
		fl_errors = 1;
		fl_html = 0;
	    }

	    else if (args[i].equalsIgnoreCase("--errorshtml")) {
		fl_errors = 1;
		fl_html = 1;
	    }

	    else if (args[i].equalsIgnoreCase("-ping")) {
		// Increment i
		i++;
		// The URL is the next argument, which is consumed here so it is not parsed as an option.
		if (i < args.length)
		    fl_ping = args[i];
		else {
		    // Missing the url argument to the option -ping
		    System.out.println("-ping: missing url argument");
		    printUsage();
		}
	    } else if ((args[i].length() > 6)
		    && (args[i].substring(0, 7).equalsIgnoreCase("--ping="))) {
		// The length check above keeps substring(0, 7) in range. A bare "--ping=" leaves fl_ping
		// empty, which counts as no ping.
		fl_ping = args[i].substring(7);
	    } else if (args[i].equalsIgnoreCase("--help")
		    || args[i].equalsIgnoreCase("-?")
		    || args[i].equalsIgnoreCase("-h"))
		printUsage();
	    else {
		System.out.println(args[i] + ": illegal argument");
		printUsage();
	    }
	}

	// If nothing specified, print helptext
	if (fl_version == 0 && fl_errors == 0 && fl_sysprop == 0
		&& fl_mimcomm == 0 && fl_ping.length() == 0)
	    printUsage();

	// Handle version option
	if (fl_version != 0)
	    Util.printVersion(System.out);

	// Handle sysprop option
	if (fl_sysprop != 0)
	    System.getProperties().list(System.out);

	// Handle errors option
	if (fl_errors != 0)
	    Util.printErrors(System.out, fl_html);

	// Handle mimcomm option
	if (fl_mimcomm != 0)
	    NativeConnection.loadNativeLibrary();

	// Handle ping option, -ping xxx or --ping=xxx
	if (fl_ping.length() > 0)
	    runPingTest(fl_ping, 10, System.out);

    }
}
