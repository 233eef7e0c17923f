/*
 * Serves the output values of a stored-procedure call by one-based index, reading each value from
 * the column metadata of the current plan, while every overload that takes a parameter name throws
 * -22000. A per-parameter state array, filled from the metadata at construction and again by
 * clearParameters, marks each slot as needing no registration (-1), needing one (0), or registered
 * with a java.sql.Types code. checkParametersSet refuses to execute while a non-column slot is
 * still 0. execute either runs the call as a one-row batch through a buffer taken from the
 * connection, which close hands back, or uses the inherited result processing, and the index-based
 * getters that read values all hold the connection lock.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

public final class CallableStatement extends PreparedStatement
    implements ColumnVisitor, java.sql.CallableStatement {

    /**
     * Buffer for the one-row batch path of execute, passed to connection.ensureBuffer on each such
     * execution so it can be reused, and handed back to the connection by close; it stays null if
     * that path never runs.
     */
    private MimBuf buffer;
    
    /**
     * Written only through setWasNull and read by wasNull() and unlessNull; none of the typed
     * getters in this class assign it themselves.
     */
    private boolean wasNull = false;
    /**
     * One slot per metadata column, indexed from zero: -1 means no registration is needed, 0 means
     * the slot must be registered before execute, and any other value is the java.sql.Types code
     * last given to registerOutParameter, narrowed to short.
     */
    private short[] parameterTypes;
    
    CallableStatement (Connection c, char[] chars, int length,
            int options, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws java.sql.SQLException {
        // The superclass builds the statement and its metadata, which init reads, so init can only
        // run after this call.
        super (c, chars, length, options, resultSetType,
		        resultSetConcurrency,resultSetHoldability);
        // initial state code of a callable statement
        stateCode = 215;
        // Must run after super, because the visitor pass and the array sizing both read
        // currentMetaData().
        init();
    }

    /**
     * The visitor is applied first, then the state array is sized to columnTotal before
     * initParameterStates fills it, since that loop writes every slot of the array.
     */
    private void init() {
        currentMetaData().applyVisitor(this);
        parameterTypes =
            new short[currentMetaData().columnTotal()];
        initParameterStates();
    }

    /**
     * The registered type is not consulted; the column's scaled getter applies the given scale to
     * the value read from the plan.
     */
    public BigDecimal getBigDecimal(int parameterIndex,
                                    int scale) throws java.sql.SQLException {
        synchronized(connection) {
            // Fails before any read if the statement is closed, has no plan yet, or the index is
            // not a present column.
            checkParameter(parameterIndex);
            // The one-based JDBC index becomes the zero-based column slot, so parameter 1 reads
            // column 0.
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .getScaledBigDecimal(plan, scale);
        }

    }

    /**
     * Like the other typed getters, this reads the column whatever type, if any, was registered
     * for it.
     */
    public boolean getBoolean(int parameterIndex) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(parameterIndex);
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .getBoolean(plan);
        }
    }

    public byte getByte(int parameterIndex) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(parameterIndex);
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .getByte(plan);
        }
    }

    /**
     * The byte array comes straight from the column getter, with no boxing or wasNull check in
     * this class.
     */
    public byte[] getBytes(int parameterIndex) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(parameterIndex);
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .getBytes(plan);
        }
    }

    public Date getDate(int parameterIndex) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(parameterIndex);
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .getDate(plan);
        }
    }

    public double getDouble(int parameterIndex) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(parameterIndex);
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .getDouble(plan);
        }
    }

    public float getFloat(int parameterIndex) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(parameterIndex);
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .getFloat(plan);
        }
    }

    public int getInt(int parameterIndex) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(parameterIndex);
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .getInt(plan);
        }
    }

    public long getLong(int parameterIndex) throws java.sql.SQLException {
        // Locks the same connection object as the other getters; this.connection and connection
        // name one field.
        synchronized(this.connection) {
            checkParameter(parameterIndex);
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .getLong(plan);
        }
    }

    /**
     * Dispatches on the registered type, not the column's own type. For example, after
     * registerOutParameter(2, Types.BIGINT), getObject(2) returns a Long read from column 1. Any
     * type not listed, including the initial states -1 and 0, throws -22082 with the type number
     * as text. An SQL NULL gives null, as getString does.
     */
    public Object getObject(int parameterIndex) throws java.sql.SQLException {
        synchronized(this.connection) {
            checkParameter(parameterIndex);
            ColumnMeta cm =
                currentMetaData().columns.getColumn(parameterIndex - 1);
            // Types.LONGVARCHAR equals -1, so a slot still in state -1 takes the string branch
            // below; state 0 and codes not listed here reach the default.
            switch(parameterTypes[parameterIndex - 1]) {
            case Types.BIT:
            case Types.BOOLEAN:
                // Primitive getters must return a value even for SQL NULL, so the boxed result is
                // replaced by null when wasNull is set.
                return unlessNull(new Boolean (cm.getBoolean(plan)));
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                // TINYINT and SMALLINT are widened to Integer rather than Byte or Short.
                return unlessNull(new Integer (cm.getInt(plan)));
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                // The reference-typed branches return the getter's result as is, without
                // consulting wasNull.
                return cm.getBytes(plan);
            case Types.BIGINT:
                return unlessNull(new Long (cm.getLong(plan)));
            case Types.DECIMAL:
            case Types.NUMERIC:
                return cm.getBigDecimal(plan);

            case Types.REAL:
                // REAL maps to Float while FLOAT and DOUBLE both map to Double below.
                return unlessNull(new Float(cm.getFloat(plan)));

            case Types.DOUBLE:
            case Types.FLOAT:
                return unlessNull(new Double(cm.getDouble(plan)));
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return cm.getString(plan);
            case Types.DATE:
                return cm.getDate(plan);
            case Types.TIME:
                return cm.getTime(plan);
            case Types.TIMESTAMP:
                return cm.getTimestamp(plan);
            case Types.BLOB:
                return cm.getBlob(this, plan);
            case Types.CLOB:
                return cm.getClobLocator(this, plan);
            case Types.OTHER:
                return cm.getObject(this, plan);
            case Types.STRUCT:
                return cm.getObject(this, plan);
            default:
                // For example, a slot registered as Types.ARRAY (2003) throws -22082 with the text
                // "2003".
                throw SqlErrors.createWithText(-22082,
				  String.valueOf(parameterTypes[parameterIndex - 1]));
            }
        }
    }

    /** null when the getter that gave value read an SQL NULL. */
    private Object unlessNull(Object value) {
        // Depends on the getter just called having left wasNull current for this value.
        return wasNull ? null : value;
    }

    public short getShort(int parameterIndex) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(parameterIndex);
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .getShort(plan);
        }
    }

    public String getString(int parameterIndex) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(parameterIndex);
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .getString(plan);
        }
    }

    public Time getTime(int parameterIndex) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(parameterIndex);
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .getTime(plan);
        }
    }

    public Timestamp getTimestamp(int parameterIndex)
        throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(parameterIndex);
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .getTimestamp(plan);
        }
    }

    /**
     * Registering the same index again overwrites the earlier code; registering Types.NULL (0)
     * stores 0, which checkParametersSet still treats as unregistered.
     */
    public void registerOutParameter(int parameterIndex,
				     int sqlType)
        throws java.sql.SQLException {
        synchronized(connection) {
            checkOpen();
            // The index is checked one-based against the metadata before the zero-based store, so
            // an out-of-range index throws instead of writing.
            currentMetaData().checkColumnPresent(parameterIndex);
            parameterTypes[parameterIndex - 1] = (short)sqlType;
        }
    }

    /**
     * The scale is accepted but not stored, so a DECIMAL or NUMERIC slot is later read by
     * getObject at the column's own scale.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale)
        throws java.sql.SQLException {
        synchronized(connection) {
            checkOpen();
            currentMetaData().checkColumnPresent(parameterIndex);
            parameterTypes[parameterIndex - 1] = (short)sqlType;
        }
    }


    /**
     * Reports whatever setWasNull last stored, even if that came before the most recent getter
     * call.
     */
    public boolean wasNull() throws java.sql.SQLException {
        synchronized(connection) {
            return wasNull;
        }
    }

    public Array getArray(int i) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(i);
            return currentMetaData().columns.getColumn(i - 1)
                .getArray(plan);
        }
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws
        java.sql.SQLException {
        synchronized(connection) {
            checkParameter(parameterIndex);
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .getBigDecimal(plan);
        }
    }

    /**
     * The column getter receives this statement so the returned Blob is tied to it.
     */
    public Blob getBlob(int i) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(i);
            AbstractBlob b = currentMetaData().columns.getColumn(i - 1)
                .getBlob(this, plan);
            // holdsLob is raised only in this one connection state and is not cleared anywhere in
            // this class; the Blob is returned either way.
            if (connection.sentAutoCommit == 88) {
                holdsLob = true;
            }
            return b;
        }
    }

    public Clob getClob(int i) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(i);
            AbstractClob c = currentMetaData().columns.getColumn(i - 1)
                .getClobLocator(this, plan);
            // Same rule as getBlob: the flag depends on the connection state, not on the Clob
            // returned.
            if (connection.sentAutoCommit == 88) {
                holdsLob = true;
            }
            return c;
        }
    }

    public Date getDate(int i, Calendar cal) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(i);
            return currentMetaData().columns.getColumn(i - 1)
                .getDateWithCalendar(plan, cal);
        }
    }

    /**
     * The type map is passed through unchanged to the column, which does the mapping.
     */
    public Object getObject(int i, Map map) throws java.sql.SQLException {
        synchronized(this.connection) {
            checkParameter(i);
            return currentMetaData().columns.getColumn(i - 1)
                .getObjectWithMap(this, plan, map);
        }
    }

    public Ref getRef(int i) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(i);
            return currentMetaData().columns.getColumn(i - 1).getRef(plan);
        }
    }

    public Time getTime(int i, Calendar cal) throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(i);
            return currentMetaData().columns.getColumn(i - 1)
                .getTimeWithCalendar(plan, cal);
        }
    }

    public Timestamp getTimestamp(int i, Calendar cal)
        throws java.sql.SQLException {
        synchronized(connection) {
            checkParameter(i);
            return currentMetaData().columns.getColumn(i - 1)
                .getTimestampWithCalendar(plan, cal);
        }
    }

    public void registerOutParameter(int parameterIndex, int sqlType,
                                     String typeName)
        throws java.sql.SQLException {
        // The type name is ignored; only the index and the Types code are recorded.
        registerOutParameter(parameterIndex, sqlType);
    }

    /**
     * Initializes the parameter states such that:
     *  1) Parameters present in the meta data that are not columns
     *     are marked 0 (must be registered before execution), and
     *  2) The rest of the parameters are marked -1.
     */
    private void initParameterStates() {
        // For example, three columns whose entries are a column, a non-column and missing give the
        // states -1, 0 and -1.
        for (int i = 0; i < parameterTypes.length; i++) {
            // The null test runs first so that isColumn is never called on a missing entry. A
            // missing entry also counts as -1, so checkParametersSet never requires it to be
            // registered.
            parameterTypes[i] =
                ((currentMetaData().columns.getColumn(i) == null) ||
                 currentMetaData().columns.getColumn(i).isColumn()) ?
                (short)-1 : (short)0;
        }
    }

    /**
     * The only writer of wasNull in this class.
     */
    public void setWasNull(boolean w) {
        wasNull = w;
    }

    /**
     * The checks run in a fixed order, so an out-of-range index on a statement with no plan
     * reports -22070 rather than the index error.
     */
    private void checkParameter(int index) throws java.sql.SQLException {
        checkOpen();
        if (plan == null) throw SqlErrors.create(-22070);
        currentMetaData().checkColumnPresent(index);
    }

    /**
     * Throws -22000 without checking the index or whether the statement is open.
     */
    public URL getURL(int parameterIndex) throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "SQL DATALINK type");
    }


    /**
     * Every overload that addresses a parameter by name, getter or setter, throws -22000 with this
     * same text; only index-based access is served.
     */
    public void registerOutParameter(String parameterName,
                                     int sqlType) throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void registerOutParameter(String parameterName,
                                     int sqlType,
                                     int scale) throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void registerOutParameter(String parameterName,
                                     int sqlType,
                                     String typeName) throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setURL(String parameterName, URL val) throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setNull(String parameterName, int sqlType) throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setNull(String parameterName, int sqlType, String typeName)
        throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setBoolean(String parameterName, boolean x)
        throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setByte(String parameterName, byte x) throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setShort(String parameterName, short x) throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setInt(String parameterName, int x) throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setLong(String parameterName, long x) throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setFloat(String parameterName, float x) throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setDouble(String parameterName, double x) throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setBigDecimal(String parameterName, BigDecimal x)
        throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setString(String parameterName, String x)
        throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setBytes(String parameterName, byte[] x)
        throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setDate(String parameterName, Date x)
        throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setTime(String parameterName, Time x)
        throws SQLException {
        throw SqlErrors.createWithText(-22000,
                            "procedure parameter names");
    }

    public void setTimestamp(String parameterName, Timestamp x) throws
	SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setAsciiStream(String parameterName,
			       InputStream x,
			       int length)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setBinaryStream(String parameterName, InputStream x,
				int length)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setObject(String parameterName,
			  Object x,
			  int targetSqlType,
			  int scale)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setObject(String parameterName,
			  Object x,
			  int targetSqlType)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setObject(String parameterName,
			  Object x)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setCharacterStream(String parameterName,
				   Reader reader,
				   int length)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setDate(String parameterName,
			Date x,
			Calendar cal)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setTime(String parameterName,
			Time x,
			Calendar cal)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setTimestamp(String parameterName,
			     Timestamp x,
			     Calendar cal)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    /**
     * The name-based getters follow the same rule and never read the plan.
     */
    public String getString(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public boolean getBoolean(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public byte getByte(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public short getShort(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public int getInt(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public long getLong(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public float getFloat(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public double getDouble(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public byte[] getBytes(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public Date getDate(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public Time getTime(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public Timestamp getTimestamp(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public Object getObject(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public BigDecimal getBigDecimal(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public Object getObject(String parameterName,
			    Map map)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public Ref getRef(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public Blob getBlob(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public Clob getClob(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public Array getArray(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public Date getDate(String parameterName,
			Calendar cal)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public Time getTime(String parameterName,
			Calendar cal)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public Timestamp getTimestamp(String parameterName,
				  Calendar cal)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public URL getURL(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }


    /**
     * The character stream is the column's reader, as for the other index-based getters.
     */
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        // The statement is passed to the column getter, as for the LOB getters.
        synchronized(connection) {
            checkParameter(parameterIndex);
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .getCharacterStream(this, plan);
        }
    }

    /**
     * The national-character and ROWID/XML getters by index all throw -22000 with the method or
     * type named in the text.
     */
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "CallableStatement.getNCharacterStream");
    }

    public java.sql.NClob getNClob(int parameterIndex) throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "CallableStatement.getNClob");
    }

    public String getNString(int parameterIndex) throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "CallableStatement.getNString");
    }

    public java.sql.RowId getRowId(int parameterIndex) throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "SQL ROWID type");
    }

    public java.sql.SQLXML getSQLXML(int parameterIndex) throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "SQL XML type");
    }

    /**
     * The typed getObject throws even though getObject(int) serves the same index by its
     * registered type.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "CallableStatement.getObject with a type");
    }

    public Reader getCharacterStream(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public Reader getNCharacterStream(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public java.sql.NClob getNClob(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public String getNString(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public java.sql.RowId getRowId(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public java.sql.SQLXML getSQLXML(String parameterName)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public <T> T getObject(String parameterName, Class<T> type)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    /**
     * The stream and LOB setters by name added for later JDBC versions throw in the same way.
     */
    public void setAsciiStream(String parameterName, InputStream x, long length)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setAsciiStream(String parameterName, InputStream x)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setBinaryStream(String parameterName, InputStream x, long length)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setBinaryStream(String parameterName, InputStream x)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setBlob(String parameterName, Blob x)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setBlob(String parameterName, InputStream inputStream, long length)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setBlob(String parameterName, InputStream inputStream)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setCharacterStream(String parameterName, Reader reader, long length)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setCharacterStream(String parameterName, Reader reader)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setClob(String parameterName, Clob x)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setClob(String parameterName, Reader reader, long length)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setClob(String parameterName, Reader reader)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setNCharacterStream(String parameterName, Reader value, long length)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setNCharacterStream(String parameterName, Reader value)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setNClob(String parameterName, java.sql.NClob value)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setNClob(String parameterName, Reader reader, long length)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setNClob(String parameterName, Reader reader)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setNString(String parameterName, String value)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setRowId(String parameterName, java.sql.RowId x)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }

    public void setSQLXML(String parameterName, java.sql.SQLXML xmlObject)
	throws SQLException {
	throw SqlErrors.createWithText(-22000,
			    "procedure parameter names");
    }


    /**
     * Asks the column directly whether its value is NULL, without reading the value and without
     * touching wasNull.
     */
    public boolean isNull(int parameterIndex) throws SQLException {
        synchronized(connection) {
            checkParameter(parameterIndex);
            return currentMetaData().columns.getColumn(parameterIndex - 1)
                .isNullValue(plan);
        }
    }

    public void clearParameters() throws SQLException {
	// Clearing values through the superclass comes first; then the registrations are also reset,
	// so every output parameter must be registered again before the next execute.
	super.clearParameters();
	initParameterStates();
    }

    public void close() throws java.sql.SQLException {
	// The superclass closes first; the batch buffer then goes back to the connection and the state
	// array is dropped.
	super.close();
	connection.returnBuffer(buffer);
	parameterTypes = null;
    }

    /**
     * The parameter values are checked first, so a missing value (-22031) is reported before a
     * missing registration. A parameter left at 0 that still has a column entry throws -22051 with
     * its one-based number; for example, unregistered slot 2 reports 3.
     */
    protected void checkParametersSet() throws java.sql.SQLException
    {
	super.checkParametersSet();
	// Only slots left at 0 are examined; registered slots and -1 slots pass.
	for (int i = 0; i < parameterTypes.length; i++) {
	    if (parameterTypes[i] == 0) {
		// A 0 slot whose column entry is missing, or a metadata with no column list, is skipped
		// rather than reported.
		if (currentMetaData().columns != null
		    && currentMetaData().columns.getColumn(i) != null) 
		    throw SqlErrors.createWithNumber(-22051,
				      i + 1);
	    }    
	}
    }
    
    /**
     * Order matters here. A pending batch is rejected first, then the open check runs.
     * checkParametersSet enforces registration before clearStatement and the dispatch on the
     * statement kind.
     */
    public boolean execute() throws java.sql.SQLException {
        synchronized(connection) {
            boolean result = false;
	    // A pending batch throws -22066 before the open check, so even a closed statement with a
	    // batch reports -22066.
	    if (batchBuffer != null)
		throw SqlErrors.create(-22066);
	
	    checkOpen();
	    // Registration is enforced before clearStatement, so a missing registration leaves the
	    // previous statement state intact.
	    checkParametersSet();
	    clearStatement();
	    // The metadata type code is mapped to a statement kind; only kind 3 takes the batch path.
	    switch(ResultSetMetaData.typeToKind(currentMetaData().typeCode)){
	    case 3:
		// executed as a batch of one row
		int maxsize = Math.max(ColumnList.maximumWidth(currentMetaData().keyColumns),ColumnList.maximumWidth(currentMetaData().columns));
		buffer = connection.ensureBuffer(buffer, 100 + maxsize);
		// The plan is replaced by the one the buffer prepares for batching, so later getters read
		// from this new plan.
		plan = buffer.prepareBatch(plan);
		plan.appendRows(paramDescriptor);
		updateCount = plan.executeBatchRows(this, plan, 0, statementId, 1);
		updateCount = -1;
		break;
	    default:
		// Other kinds return whatever the inherited processing reports; the batch path returns
		// false.
		result = super.processResult();
		break;
	    }
	    return result;
        }
    }
}
