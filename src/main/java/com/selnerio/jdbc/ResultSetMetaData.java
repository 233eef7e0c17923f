/*
 * Decodes result and parameter descriptions from a reply word map into column metadata lists and
 * serves them through the JDBC ResultSetMetaData interface. readResultSetMetaData walks several
 * descriptions back to back. Each constructor call reads one header, its result column descriptors
 * and its parameter descriptors, and leaves endPos where the next one starts. Catalog, schema,
 * table and type names are fetched later, on demand: ensureLoaded sends one info request for all
 * columns and kept parameters under the connection's lock, then sets initialized. findColumn uses
 * a lazily built upper-case name index. Static helpers read row counts and row ids from the
 * reply's row-value area.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ResultSetMetaData implements java.sql.ResultSetMetaData
{
    /**
     * Read from the reply at the header's name position and length; empty when the length word is
     * 0 or less.
     */
    String              resultName;
    int                 rowCount;
    String              cursorName;
    /**
     * Header word 1 of the description. The values 77 and 105 mark a dynamic description, and 42
     * and 43 mark one whose descriptors carry schema and catalog names instead of result columns.
     */
    int                 typeCode;
    /**
     * Parameters kept from the descriptors (IN and IN OUT only). It stays null when keyCount is 0.
     */
    ColumnList          keyColumns = null;
    /**
     * Number of parameter descriptors in the reply, not the number kept in keyColumns.
     */
    int                 keyCount = 0;
    /**
     * Result columns, or OUT and IN OUT parameters for a dynamic description. When null,
     * columnTotal reports 0 and every column index is rejected.
     */
    ColumnList          columns = null;
    /**
     * Maps upper-cased names to 1-based column numbers. It is built on first lookup by
     * buildColumnIndex.
     */
    Hashtable           columnIndex;
    /**
     * Becomes true once buildColumnIndex has added the TABLE.NAME and SCHEMA.TABLE.NAME keys,
     * which it does only after the info is loaded.
     */
    private boolean     qualifiedNamesAdded;
    private String[]    columnNames = null;
    Connection          connection;
    String              schemaName;
    /**
     * Set by loadColumns only after every info reply was read without error.
     */
    boolean             initialized = false;
    String              catalogName;
    /**
     * First descriptor position of the following description, read by readResultSetMetaData.
     */
    private int         endPos;
    /**
     * Optional text read from the reply on servers of version 65 or later; it stays null when
     * absent.
     */
    String              extraText = null;

    // Set while reading the columns when a LOB column is found
    protected boolean hasLobColumns = false;
    /**
     * Receives hasLobColumns after the result columns are read, so it records LOB result columns
     * while hasLobColumns ends up recording LOB parameters.
     */
    protected boolean previousHasLobColumns = false;

    /**
     * Header words are read at offset+1+k: k=0 type, 3 result column count, 4 parameter count, 5
     * and 6 name position and length, 7 row count, 10 and 11 extra text position and length.
     * Descriptors follow from offset+headerSize, each fieldCount words long. dataPos is the base
     * that setIntPos uses before each string read.
     */
    ResultSetMetaData(IntMap reply, int dataPos, int offset, int headerSize, int fieldCount, boolean bool) throws SQLException
    {
        connection = reply.getConnection();
        typeCode = reply.getInt(offset+1);
        // Dynamic descriptions skip the result column block, and their columns list is built from
        // OUT and IN OUT parameters further down.
        boolean isDynamic = typeCode==77 || typeCode==105;
        cursorName = "";

        // get cursor name
        reply.setIntPos(dataPos,reply.getInt(offset+1+5));
        int len = reply.getInt(offset+1+6);
        if( len>0 )
            resultName = reply.readStrLatin1orNcharChars(len);
        else
            resultName = "";
        rowCount = reply.getInt(offset+1+7);

        schemaName = null;
        catalogName = null;
        // pos walks the descriptors: result columns first, then parameters.
        int pos = offset+headerSize;

        if (!isDynamic) {
            // get parameter meta data
            len = reply.getInt(offset+1+3);
            if( len>0 ) {

                // For types 42 and 43, columns becomes an empty list, and the descriptors are read
                // for names only.
                if ( typeCode!=42 && typeCode!=43 ) {
                    columns = new ColumnList(reply,len);
                    for( int i=0 ; i<len; i++) {
                        // Descriptors lie back to back, each fieldCount words long, starting headerSize
                        // words after offset.
                        columns.addColumn(readColumn(reply,dataPos,pos,fieldCount,i+1,this,false));
                        pos += fieldCount;
                    }
                }
                // get catalog/schema name
                else {
                    columns = new ColumnList(reply,0);
                    // A zero in the first descriptor's fourth word means that descriptor holds the
                    // schema name. A second descriptor, present when len is 2, then holds the
                    // catalog name. Otherwise the first descriptor holds the catalog name.
                    if( reply.getInt(pos+1+3) == 0 ) {
                        reply.setIntPos(dataPos,reply.getInt(pos+1+3));
                        schemaName  = reply.readStrLatin1orNcharChars(reply.getInt(pos+1+4));
                        if(   len == 2 ) {
                            pos += fieldCount;
                            reply.setIntPos(dataPos,reply.getInt(pos+1+3));
                            catalogName = reply.readStrLatin1orNcharChars(reply.getInt(pos+1+4));
                        }
                    }
                    else {
                        reply.setIntPos(dataPos,reply.getInt(pos+1+3));
                        catalogName = reply.readStrLatin1orNcharChars(reply.getInt(pos+1+4));
                    }
                }
            }
        }

        // readColumn sets hasLobColumns for LOB result columns read above; saving it here and
        // resetting it lets the parameter loop below record its own LOB flag separately.
        previousHasLobColumns = hasLobColumns;
        hasLobColumns = false;

        // get key meta data
        keyCount = reply.getInt(offset+1+4);
        if( keyCount>0 ) {
            keyColumns = new ColumnList(reply,keyCount);
            // For a dynamic description columns is still null here, since the result block was
            // skipped, so a fresh list sized keyCount is created.
            if (isDynamic) //add the key columns to the column list
                columns = new ColumnList(reply, keyCount);

            for( int i=0 ; i<keyCount; i++) {
                // Writes into the descriptor's second word in the reply before readColumn reads
                // it. With one parameter, 128 is written when no schema name was read and 18
                // otherwise. With two, the first gets 128 and the second 18. Any other keyCount
                // writes nothing.
                if (typeCode == 42 || typeCode == 43) {
                    // overrides the type in the column description
                    switch (keyCount) {
                        case 1: {
                            if (schemaName == null)
                                reply.setInt(pos+1+1, 128);
                            else
                                reply.setInt(pos+1+1, 18);
                            break;
                        }
                        case 2: {
                            if (i == 0)
                                reply.setInt(pos+1+1, 128);
                            else
                                reply.setInt(pos+1+1, 18);
                            break;
                       }
                    }
                }
                // Passing true makes readColumn mark the descriptor, and any struct attributes, as
                // parameters.
                ColumnMeta columnmeta = readColumn(reply,dataPos,pos,fieldCount,i+1,this,true);
                // Only IN and IN OUT parameters are kept in keyColumns, so keyColumns can hold
                // fewer entries than keyCount.
                if (columnmeta.isInParameter() || columnmeta.isInOutParameter())
                    keyColumns.addColumn(columnmeta);

                // OUT parameters are shared with columns, but IN OUT ones are added as a copy so
                // the two lists never hold the same instance. IN parameters are not added to
                // columns.
                if (columnmeta.isOutParameter())
                    columns.addColumn(columnmeta);
                else if(columnmeta.isInOutParameter())
                    columns.addColumn(columnmeta.copy());
                pos += fieldCount;
            }
        }
        // Sized after the parameter loop, so it counts the OUT and IN OUT parameters added to
        // columns.
        columnNames = new String[columnTotal()];

        // pos and len are reused for the extra text, whose position and length sit in header words
        // 10 and 11.
        if (connection.getServerVersion() >= 65) {
            // pos is reused here as the reply position of the extra text.
            pos = reply.getInt(offset+1+10);
            len = reply.getInt(offset+1+11);
            if (len > 0) {
                reply.setIntPos(dataPos, pos);

                // three bytes per character
                extraText = reply.readNCHARStr(len * 3);
            }
        }

        // readResultSetMetaData starts the next description at this position, after the
        // descriptors of this one: its result columns (none when dynamic), then its parameters.
        endPos =  offset+headerSize+((isDynamic ? 0 : reply.getInt(offset+1+3))+keyCount)*fieldCount;

    }

    // Call the visitor on all columns in the key and full info lists
    void applyVisitor(ColumnVisitor visitor) {
        // Null lists are skipped. Parameters are visited first, so an IN OUT parameter is visited
        // twice, once as the instance in keyColumns and once as its copy in columns.
        if (keyColumns != null) keyColumns.visitColumns(visitor);
        if (columns != null) columns.visitColumns(visitor);
    }

    /**
     * Groups server type codes into kind numbers. For example, 12 gives 9, 42 gives 7 and 77 gives
     * 3. Codes not listed throw -22053 with the code as text.
     */
    static int typeToKind(int type) throws SQLException
    {
        switch (type) {
        case 1:
        case 2:
        case 16:
        case 57:
        case 58:
        case 59:
        case 84:
        case 85:
            return 1;

        case 3:
        case 4:
        case 6:
        case 7:
        case 9:
        case 10:
            return 5;

        case 5:
        case 8:
            return 2;

        case 11:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 44:
        case 45:
        case 46:
        case 49:
        case 50:
        case 51:
        case 56:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
        case 72:
        case 73:
        case 74:
        case 75:
        case 76:
        case 92:
        case 93:
        case 94:
        case 95:
        case 96:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 107:
        case 108:
        case 109:
        case 110:
        case 111:
        case 112:
        case 113:
        case 114:
        case 116:
        case 117:
        case 118:
        case 120:
        case 121:
        case 122:
        case 123:
        case 124:
        case 125:
        case 126:
            return 4;

        case 12:
            return 9;

        case 13:
            return 10;

        case 14:
            return 11;

        case 42:
        case 43:
            return 7;

        case 47:
        case 48:
            return 8;

        case 52:
        case 53:
            return 6;

        case 54:
        case 55:
            return 6;

        case 77:
        case 105:
            return 3;

        case 78:
        case 79:
        case 80:
        case 81:
        case 82:
        case 83:
            return 6;

        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
            return 6;

        case 103:
        case 104:
            return 6;

        default:
            throw SqlErrors.newException(-22053,String.valueOf(type));
        }
    }

    /**
     * Valid indexes are 1 to columnTotal(). With no columns, every index fails, including 1.
     */
    void checkColumnIndex(int idx) throws SQLException {
        if(idx<1 || idx>columnTotal())
            throw SqlErrors.newException(-22023,String.valueOf(idx),String.valueOf(columnTotal()));
    }

    /**
     * When keyCount is 0 the range check fails first, so a null keyColumns is never dereferenced.
     * It also rejects a slot that holds no kept parameter.
     */
    void checkKeyColumnIndex(int index) throws SQLException {
        if(index<1 || index>keyCount || keyColumns.getColumn(index-1)==null)
            throw SqlErrors.newException(-22024,String.valueOf(index),String.valueOf(keyCount));
    }

    /**
     * There is no range check here, so callers must validate the index first. The error reports
     * keyCount as its limit.
     */
    void checkColumnPresent(int index) throws SQLException {
        if(columns.getColumn(index-1)==null)
            throw SqlErrors.newException(-22024,String.valueOf(index),String.valueOf(keyCount));
    }

    /**
     * Builds one descriptor at offset and returns it. A negative type code marks the column
     * optional and is read by its absolute value, so -11 is read as type 11 with optional true.
     * Codes not listed, and not in 15 to 27, throw -22025.
     */
    static ColumnMeta readColumn(IntMap reply, int dataPos, int offset, int fieldCount, int ordinal, ResultSetMetaData meta, boolean isKeyColumn) throws SQLException
    {
        ColumnMeta desc;
        int colType = reply.getInt(offset+1);
        boolean optional = colType < 0;

        if( optional )
            colType = -colType;

        // Check according to type
        switch( colType ) {
        case 1:
        case 39:
            // The last argument is true only for code 39.
            desc = new FixedCharacterType(reply,dataPos,offset,fieldCount,optional,ordinal,colType==39);
            break;

        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
            desc = new DecimalType(reply,dataPos,offset,fieldCount,optional,ordinal);
            break;

        case 11:
        case 40:
            // Codes 11/40 (and 35 below) pick the inline or stored form depending on the reply,
            // not on the descriptor.
            if(reply.usesInlineData())
                desc = new VarCharInline(reply,dataPos,offset,fieldCount,optional,ordinal,colType==40);
            else
                desc = new VarCharStored(reply,dataPos,offset,fieldCount,optional,ordinal,colType==40);
            break;

        case 12:
            desc = new DateType(reply,dataPos,offset,fieldCount,optional,ordinal);
            break;

        case 13:
            desc = new TimeType(reply,dataPos,offset,fieldCount,optional,ordinal);
            break;

        case 14:
            desc = new TimestampType(reply,dataPos,offset,fieldCount,optional,ordinal);
            break;

        case 34:
            // Code 34 becomes UuidType only when the descriptor has at least 12 words and its
            // twelfth word is 8104; a shorter descriptor is never read past its end here.
            if( fieldCount>=12 &&
                reply.getInt(offset+1+11)==8104 )
                desc = new UuidType(reply,dataPos,offset,fieldCount,optional,ordinal);
            else
                desc = new BinaryColumn(reply,dataPos,offset,fieldCount,optional,ordinal);
            break;

        case 35:
            if(reply.usesInlineData())
                desc = new VarBinaryInline(reply,dataPos,offset,fieldCount,optional,ordinal);
            else
                desc = new VarBinaryStored(reply,dataPos,offset,fieldCount,optional,ordinal);
            break;

        case 36: {
            // Words 10, 11 and 12 of the descriptor give the first attribute's position, the
            // attribute count and the object type index. The asserts run only with assertions
            // enabled.
            int baseAddr = reply.getInt(offset+1+9);
            int attrCount = reply.getInt(offset+1+10);
            int objTypeIdx = reply.getInt(offset+1+11);
            assert (reply.getInt(offset+1+7) == 0);
            assert (objTypeIdx != 0);
            StructColumn stru = new StructColumn(reply, dataPos, offset, fieldCount, optional, ordinal, objTypeIdx, attrCount, meta);
            // attributes are stored consecutively
            assert (baseAddr > offset);
            // Struct attributes are read recursively, one fieldCount block each from baseAddr, and
            // share the struct's ordinal and key flag.
            for (int i = 0; i < attrCount; i++) {
                // Each attribute gets the struct's ordinal and key flag. A struct attribute
                // recurses in turn.
                stru.attributes[i] = readColumn(reply, dataPos, baseAddr, fieldCount, ordinal, meta, isKeyColumn);
                baseAddr += fieldCount;
            }
            desc = stru;
            break;
        }

        case 37:
        case 38:
        case 41:
            // The subtype is colType-37, so 37 gives 0, 38 gives 1 and 41 gives 4.
            desc = new LargeObjectColumn(reply,dataPos,offset,fieldCount,optional,ordinal,colType-37);
            // meta may be null, in which case no LOB flag is recorded.
            if (meta != null)
                meta.hasLobColumns = true;
            break;

        case 42:
            desc = new BooleanColumn(reply, dataPos, offset, fieldCount, optional, ordinal);
            break;

        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
            desc = new IntegerType(reply,dataPos,offset,fieldCount,optional,ordinal);
            break;

        case 53:
        case 54:
        case 55:
        case 56:
            desc = new FloatType(reply,dataPos,offset,fieldCount,optional,ordinal);
            break;

        case 57:
        case 58:
        case 59:
            // The subtype is colType-57: 57 gives 0, 58 gives 1 and 59 gives 2.
            desc = new LobAccessor(reply,dataPos,offset,fieldCount,optional,ordinal,colType-57);
            if (meta != null)
                meta.hasLobColumns = true;
            break;

        case 63:
            desc = new NationalVarcharType(reply,dataPos,offset,fieldCount,optional,ordinal);
            break;

        default :
            if (colType >= 15 && colType <= 27) {
                desc = new IntervalType(reply,dataPos,offset,fieldCount,optional,ordinal);
                break;
            }
            throw SqlErrors.newException(-22025,String.valueOf(colType));
        }

        // Runs after the switch, so a struct is marked after its attributes were already marked by
        // their own calls.
        if( isKeyColumn )
            desc.markParameter();

        return desc;
    }

    /**
     * Lookups are case-insensitive because keys and the name are both upper-cased. Only a name
     * containing a dot triggers ensureLoaded, which may mean a server round trip, and a rebuild
     * that adds qualified keys. An unqualified miss goes straight to the -22026 error, with
     * suggestions of about 256 characters.
     */
    int findColumn(String name) throws java.sql.SQLException {
        buildColumnIndex();
        Integer found = (Integer)columnIndex.get(name.toUpperCase());
        if( found==null && name.indexOf('.')>=0 ) {
            ensureLoaded();
            buildColumnIndex();
            found = (Integer)columnIndex.get(name.toUpperCase());
        }
        if (found == null) {
            String suggestions = buildNameSuggestions(name, 256);
            throw SqlErrors.newException(-22026, name, suggestions);
        }
        return found.intValue();
    }

    /**
     * Offers only index keys with as many dots as name, sorted, taken around the point where name
     * would fall. Example: with the insertion point at 2, the first pick is names[2], then
     * names[1], then names[3], alternating. Once one side runs out only the other is taken. The
     * loop stops once the total length reaches maxLength, so it can overshoot by one name.
     */
    private String buildNameSuggestions(String name, int maxLength)
    {
        String[] names = new String[columnIndex.size()];
        int n = 0;
        int refLevels = countQualifierParts(name);
        for (Enumeration i = columnIndex.keys(); i.hasMoreElements();) {
            String key = (String) i.nextElement();
            if (refLevels == countQualifierParts(key))
                names[n++] = key;
        }
        if (n > 0)
            Arrays.sort(names, 0, n);

        // Find the first column name that is not lower than name
        int lo = 0;
        while (lo < n) {
            if (names[lo].compareTo(name) >= 0)
                break;
            lo++;
        }

        // Widen the range around it, alternating sides, until about maxLength characters
        // of column names are covered.
        int lo2 = lo;
        int hi2 = lo2 - 1;
        int totalLen = 0;
        while ((lo2 > 0 || hi2 < (n - 1)) && totalLen < maxLength) {
            if (lo2 > 0 && (((hi2 - lo2) & 1L) == 0L || hi2 >= n - 1)) {
                lo2--;
                totalLen += names[lo2].length();
            } else if (hi2 < n - 1) {
                hi2++;
                totalLen += names[hi2].length();
            }
        }

        // Reached when no key matched the dot count, since lo2 0 and hi2 -1 leave the loop
        // unentered.
        if (lo2 > hi2)
            return ". There were no column names in the result set.";

        StringBuffer result = new StringBuffer(totalLen + n);
        for (int i = lo2; i <= hi2; i++) {
            if (i == lo2)
                result.append(". Some of the available column names are:");
            result.append(' ');
            // Names containing a space are quoted so the space-separated list stays readable.
            if (names[i].indexOf(' ') >= 0) {
                result.append("\"");
                result.append(names[i]);
                result.append("\"");
            } else {
                result.append(names[i]);
            }
        }
        return result.toString();
    }

    /**
     * Returns the number of dots: "A" gives 0, "T.A" gives 1, "S.T.A" gives 2, and "A..B" also
     * gives 2 because the loop steps dot by dot from the first to the last.
     */
    private int countQualifierParts(String name)
    {
        int last = name.lastIndexOf('.');
        int first = name.indexOf('.');
        if (first == -1)
            return 0;
        if (first == last)
            return 1;
        int result = 1;
        int pos = first;
        while (pos < last) {
            pos = name.indexOf('.', pos + 1);
            result++;
        }
        return result;
    }

    /**
     * The check is made outside any lock, while loadColumns itself synchronizes on the connection.
     */
    void ensureLoaded() throws java.sql.SQLException {
        if( !initialized )
            loadColumns();
    }

    /**
     * Holds the connection's monitor so the request does not interleave with other code locking
     * the same connection. The buffer takes 100 per column and parameter, capped at 20000: 30
     * columns and 5 parameters give 3500.
     */
    void loadColumns() throws java.sql.SQLException {
        synchronized(connection) {
            connection.checkOpen();
            MimBuf buf = connection.newMimBuf(
                Math.min(20000, (columnTotal() + keyCount) * 100)
            );

            // Two tries; error -19053 on the first one is retried.
            for( int attempt = 0; attempt < 2; attempt++ ) {
                IntMap request = buf.newRequest();
                // Requests are written as columns first, then kept parameters. The reads below
                // must follow the same order, because each readColumnInfo returns the position
                // where the next one starts.
                for( int i=0 ; i<columnTotal(); i++ )
                    columns.getColumn(i).writeColumnInfo(request);
                // The parameters too: an INSERT has none of the above, and a struct parameter
                // resolves its type name here. Parameters that keyColumns did not keep are null.
                for( int i=0 ; i<keyCount; i++ )
                    if( keyColumns.getColumn(i) != null )
                        keyColumns.getColumn(i).writeColumnInfo(request);
                // When the header holds no more than 3 words nothing is sent and initialized stays
                // false, so the next ensureLoaded tries again.
                if (request.getHeaderLength() > 3) {
                    try {
                        IntMap reply = request.fetchInfo(
                            (connection.getServerVersion() < 65) ? 26 : 32
                        );
                        reply.getRowEnd();
                        int pos = 3;
                        for( int i = 0; i<columnTotal(); i++ )
                            pos = (columns.getColumn(i)).readColumnInfo(reply, pos);
                        for( int i = 0; i<keyCount; i++ )
                            if( keyColumns.getColumn(i) != null )
                                pos = keyColumns.getColumn(i).readColumnInfo(reply, pos);
                        initialized = true;
                        return;
                    } catch( java.sql.SQLException ex ) {
                        request.grow(request.getFreeOffset());
                        // Only -19053 on the first attempt is retried, with a new request built
                        // from the same buffer. Any other error, or any error on the second
                        // attempt, propagates and leaves initialized false.
                        if( ex.getErrorCode()!=-19053 || attempt > 0 ) throw ex;
                    }
                }
            }
        }
    }

    private void buildColumnIndex() {

        // The index of unqualified names is built only once. When two columns share a name,
        // the first column's number is kept: the loops run from the last column, and
        // Hashtable.put keeps the later put.
        if(columnIndex==null) {
            columnIndex = new Hashtable(columnTotal());
            for (int i=columnTotal()-1; i>=0; i--)
                columnIndex.put(columns.getColumn(i).getName().toUpperCase(), new Integer(i+1));
            // A freshly built index holds only unqualified names, so the qualified pass must run
            // again once info is loaded.
            qualifiedNamesAdded = false;
        }

        // Add the qualified column names once the column info is loaded
        if (!qualifiedNamesAdded && initialized) {
            for (int i=columnTotal()-1; i>=0; i--) {
                try {
                    // Each qualified key is skipped silently if tableName or schemaName throws.
                    // The unqualified key and the other qualified form still work.
                    columnIndex.put((columns.getColumn(i).tableName() + "." + columns.getColumn(i).getName()).toUpperCase(),
                                     new Integer(i+1));
                } catch (java.sql.SQLException ignored) {}

                try {
                    columnIndex.put((columns.getColumn(i).schemaName() + "." +
                                     columns.getColumn(i).tableName() + "." + columns.getColumn(i).getName()).toUpperCase(),
                                     new Integer(i+1));
                } catch (java.sql.SQLException ignored) {}
            }
            qualifiedNamesAdded = true;
        }
    }

    /**
     * Reply words give the data area start (word 2, plus one), the description count (4), the
     * first description's position (5), the header size (6) and the words per descriptor (7). Each
     * description starts at the previous one's endPos, and a count of 0 yields an empty array.
     */
    static ResultSetMetaData[] readResultSetMetaData(IntMap reply)
        throws SQLException
    {
        int start  = reply.getInt(2) + 1;
        int count  = reply.getInt(4);
        int pos    = reply.getInt(5);
        int szHiMeta = reply.getInt(6);
        int szMeta   = reply.getInt(7);
        ResultSetMetaData[] result = new ResultSetMetaData[count];
        for( int i=0 ; i<count; i++ ) {
            result[i] = new ResultSetMetaData(reply,start,pos,szHiMeta,szMeta,
                                                      reply.connection.getServerVersion() >= 80);
            pos = result[i].endPos;
        }
        return result;
    }

    /**
     * Words 8 and 9 give the row-value area's position and length. The area holds a 3-word header,
     * then stmCount entries of equal length. The start comes from header word 2. With entries
     * longer than 2 words, each entry's third and fourth words form a long, and the last nonzero
     * one replaces the total rather than adding to it.
     */
    static long readRowCountLong( IntMap reply ) throws SQLException {

        long total = 0;
        int pos = 1 + reply.getInt(8);
        int iMax = pos + reply.getInt(9);
        if( pos>1 && iMax - pos > 0 ) {
            int rvlTotalLength = reply.getInt(9) - 3;
            int stmCount = reply.getInt(4);
            int rvlLength = rvlTotalLength/stmCount;
            // Example: word 9 of 27 with stmCount 4 leaves 24 words, or 6 per entry. A word 9 of
            // 25 leaves 22, and 5*4 != 22 raises -22046.
            if( rvlLength*stmCount!=rvlTotalLength )
                throw SqlErrors.newException(-22046,
                    "row count array (RVL_LENGTH=" + rvlLength + ",rvlTotalLength=" + rvlTotalLength + ",stmCount=" + stmCount + ")"
                );
            total = reply.getInt(pos + 1);
            if( rvlLength>2 ) {
                pos += 3;
                while( pos<iMax ){
                    long part_total = SqlErrors.toLong(
                        reply.getInt(pos+2),
                        reply.getInt(pos+3)
                    );
                    if (part_total != 0)
                           total = part_total;
                    pos += rvlLength;
                }
            }
        }

        return total;
    }

    /**
     * Adds each entry's first word when positive, so zero and negative counts are ignored. A
     * stmCount of 0 returns 0 without reading the area.
     */
    static int sumRowCounts( IntMap reply ) throws SQLException {
        int total = 0;
        int pos = 1 + reply.getInt(8);
        int iMax = pos + reply.getInt(9);
        if( pos>1 && iMax - pos > 0 ) {
            int rvlTotalLength = reply.getInt(9) - 3;
            int stmCount = reply.getInt(4);
            if (stmCount > 0 ) {
                int rvlLength = rvlTotalLength / stmCount;
                if (rvlLength * stmCount != rvlTotalLength)
                    throw SqlErrors.newException(-22046,
                        "row count array (RVL_LENGTH=" + rvlLength +
                        ",rvlTotalLength=" + rvlTotalLength + ",stmCount=" + stmCount + ")"
                    );
                pos += 3; // skip the 3-word header
                while( pos<iMax ){
                    int partialTotal = reply.getInt(pos);
                    if (partialTotal > 0)
                        total += partialTotal;
                    pos += rvlLength;
                }
            }
        }

        return total;
    }

    /* Copy row ids into ids starting at idx, return the next free index */
    static int copyRowIds(IntMap reply, int[] ids, int idx) throws SQLException {
        // Nothing is copied when word 8 is 0 or less, and idx is returned unchanged.
        if( reply.getInt(8) > 0 ) {
            int pos = 1 + reply.getInt(8) + 3;
            int iMax = 1 + reply.getInt(8) + reply.getInt(9);
            int stmCount = reply.getInt(4);
            if( stmCount > 0 ) {
                // The entry length is derived from the area size without the equal-split check
                // used by the row count readers.
                int rvlLength = (iMax - pos)/stmCount;
                while( pos<iMax ) {
                    int id = reply.getInt(pos);
                    // Negative ids are stored as -2. The caller must leave room in ids for one
                    // slot per entry from idx.
                    ids[idx++] = id>=0 ? id : -2;
                    pos += rvlLength;
                }
            }
        }
        return idx;
    }

    /**
     * Catalog, schema, table and type names need loaded info, so these getters may trigger the
     * server round trip in ensureLoaded.
     */
    public String getCatalogName(int column) throws SQLException{
        checkColumnIndex(column);
        ensureLoaded();
        return columns.getColumn(column-1).catalogName();
    }

    public int getColumnCount() throws SQLException{
        // For a dynamic description this counts the OUT and IN OUT parameters placed in columns.
        return columnTotal();
    }

    public int getColumnDisplaySize(int column) throws SQLException{
        checkColumnIndex(column);
        return columns.getColumn(column-1).getDisplaySize();
    }

    /**
     * The label and the name come from the same getName call.
     */
    public String getColumnLabel(int column) throws SQLException{
        checkColumnIndex(column);
        return columns.getColumn(column-1).getName();
    }

    public String getColumnName(int column) throws SQLException{
        checkColumnIndex(column);
        return columns.getColumn(column-1).getName();

    }

    public int getColumnType(int column) throws SQLException{
        checkColumnIndex(column);
        return columns.getColumn(column-1).getTypeId();
    }


    public String getColumnTypeName(int column) throws SQLException{
        checkColumnIndex(column);
        ensureLoaded();
        return columns.getColumn(column-1).typeName();
    }


    public int getPrecision(int column) throws SQLException{
        checkColumnIndex(column);
        // precisionOf and scaleOf work from the descriptor alone and never load info.
        return precisionOf(columns.getColumn(column-1));
    }

    public int getScale(int column) throws SQLException{
        checkColumnIndex(column);
        return scaleOf(columns.getColumn(column-1));
    }

    public String getSchemaName(int column) throws SQLException{
        checkColumnIndex(column);
        ensureLoaded();
        return columns.getColumn(column-1).schemaName();
    }

    public String getTableName(int column)
        throws SQLException
    {
        checkColumnIndex(column);
        ensureLoaded();
        return columns.getColumn(column-1).tableName();
    }

    public boolean isAutoIncrement(int column)
        throws SQLException
    {
        checkColumnIndex(column);
        // Always false once the index is valid; no descriptor is consulted.
        return false;
    }

    public boolean isCaseSensitive(int column)
        throws SQLException
    {
        checkColumnIndex(column);
        return columns.getColumn(column-1).isCaseSensitive();
    }

    public boolean isCurrency(int column)
        throws SQLException
    {
        checkColumnIndex(column);
        return false;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException{
        checkColumnIndex(column);
        return columns.getColumn(column-1).isDefinitelyWritable();
    }

    public int isNullable(int column) throws SQLException{
        checkColumnIndex(column);
        // Maps the descriptor's flag to the JDBC constants columnNullable or columnNoNulls.
        return columns.getColumn(column-1).isNullable()? columnNullable : columnNoNulls;
    }

    public boolean isReadOnly(int column) throws SQLException{
        checkColumnIndex(column);
        return columns.getColumn(column-1).isReadOnly();
    }

    public boolean isSearchable(int column) throws SQLException{
        checkColumnIndex(column);
        return columns.getColumn(column-1).isSearchable();
    }

    public boolean isSigned(int column) throws SQLException{
        checkColumnIndex(column);
        return columns.getColumn(column-1).isSigned();
    }

    public boolean isWritable(int column) throws SQLException{
        checkColumnIndex(column);
        return columns.getColumn(column-1).isWritable();
    }

    public String getColumnClassName(int column)
        throws SQLException
    {
        checkColumnIndex(column);
        return columns.getColumn(column - 1).getClassName();
    }

    /** The bytes a row of the parameters takes at its widest (PreparedStatement sizes its parameter room by it). */
    int countKeyColumns() {
        return ColumnList.maximumWidth(keyColumns);
    }

    int countColumns() {
        return columnTotal();
    }

    /**
     * Character types report their display size and binary types report half of it, so a display
     * size of 20 gives 10. The numeric types cast the descriptor to LobAccessorBase and use its
     * maximum length. Other types give 0.
     */
    int precisionOf(ColumnMeta description) throws SQLException
    {
        switch (description.getTypeId()) {
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
            return description.getDisplaySize();

        case Types.BIT:
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            return ((LobAccessorBase)description).getMaxLength();

        case Types.VARBINARY:
        case Types.BINARY:
            return description.getDisplaySize() / 2;

        default:
            return 0;
        }
    }

    /**
     * Only NUMERIC and DECIMAL have a scale. A negative fixed size is clamped, so -2 gives 0.
     */
    int scaleOf(ColumnMeta desc) throws SQLException
    {
        switch( desc.getTypeId() ) {
        case Types.NUMERIC:
        case Types.DECIMAL:
            return Math.max( 0, ((LobAccessorBase)desc).getFixedSize() );
        default:
            return 0;
        }
    }

    int columnTotal() { return columns==null ? 0 : columns.getColumnCount(); }

    /**
     * Both wrapper methods always throw -22000 naming the method.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw SqlErrors.newException(-22000, "Wrapper.unwrap");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw SqlErrors.newException(-22000, "Wrapper.isWrapperFor");
    }

}
