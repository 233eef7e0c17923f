/*
 * Describes a structured-type column whose value is a leading flag byte followed by its attribute
 * columns, each a ColumnMeta of its own. Reads build a Struct, or a user SQLData object filled
 * through RowSQLInput when a type map names the SQL type. Writes accept a Struct of the same type,
 * an SQLData object or null. The SQL type name is resolved lazily from the connection's
 * typeNameCache or from the descriptor rows, and is registered back into the cache. The column
 * also acts as the warning visitor of its attributes, adding the attribute and type names before
 * passing each warning on.
 */
package com.selnerio.jdbc;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.Map;

class StructColumn extends ColumnMeta implements ColumnVisitor {
    /**
     * The constructor only sizes this array; each slot must hold a ColumnMeta before
     * setVariableIndex, getDataLength, setWarnings or the column-info methods run, since they call
     * into every element.
     */
    ColumnMeta[] attributes;
    protected int typeId;
    /**
     * Word indexes in rowData whose values, with the following word, bound the type name and
     * schema bytes; readColumnInfo sets them.
     */
    protected int typeNamePos;
    protected int typeSchemaPos;
    /**
     * Index of the attribute being read or written, kept in a field so addWarning can name the
     * attribute a warning came from.
     */
    int currentAttribute; 
    protected ResultSetMetaData metaData;
 
    StructColumn(IntMap data, int dataPos, int offset, int fieldCount, 
            boolean nullable, int index, 
            int typeId, int attrCount, 
            ResultSetMetaData metaData) {
        super(data, dataPos, offset, fieldCount, nullable, index);
        assert data != null && dataPos > 0 && offset >= 0 && 
                index > 0 && typeId > 0 && attrCount > 0 && metaData != null;

        this.attributes = new ColumnMeta[attrCount];    
        this.metaData = metaData;
        this.typeId = typeId;
    }
    
    void setVariableIndex(int varIndex, int dataOffset) {
        super.setVariableIndex(varIndex, dataOffset);
        assert dataOffset >= 0 && varIndex > -1;
        // The first byte at dataOffset belongs to the struct and is what readStruct checks with
        // isNull; the attributes follow back to back. With dataOffset 10 and attribute lengths 5 and
        // 9, they start at 11 and 16, and getDataLength is 15.
        dataOffset++;
        for (int i = 0; i < attributes.length; i++) {
            attributes[i].setVariableIndex(varIndex, dataOffset);  
            dataOffset += attributes[i].getDataLength();
        }
    }
    
    private void resolveTypeName() throws SQLException {
        // The cache is keyed by typeId, so a name found by any column of the same type is reused;
        // if it is missing, ensureLoaded runs and typeName may still be null, which getTypeName
        // then fills from rowData.
        if (typeName == null) {
            typeName = metaData.connection.typeNameCache.nameOf(typeId);
        }
        if (typeName == null) {
            metaData.ensureLoaded();
        }
    }
      
    int getDisplaySize() throws SQLException {
        return 0;
    }

    /**
     * A nested struct attribute adds its own flag byte and attributes through the same recursion.
     */
    protected int getDataLength() {
        int result = 1;
        for (int i = 0; i < attributes.length; i++) {
            result += attributes[i].getDataLength();
        }
        return result;
    }
    
    int getTypeId() {
        return Types.STRUCT;
    }
    
    String getClassName() throws SQLException {
        return "java.sql.Struct";
    }

    Object getObject(Session s, PackedColumn data) throws SQLException {
        resolveTypeName();
        // The connection's type map is consulted first; a type it does not name is returned as a
        // Struct.
        if (data.connection.typeMap != null && data.connection.typeMap.containsKey(typeName())) {
            return readCustom(s, data, data.connection.typeMap);
        }
        return readStruct(s, data);
    }
    
    Object readStruct(Session s, PackedColumn data) throws SQLException {
        // This local array shadows the attributes field: it holds the converted values, while
        // this.attributes holds the column descriptors.
        Object[] attributes = new Object[this.attributes.length];
        SQLException exception = null;
        // The struct's own leading byte decides null before any attribute is read.
        if (data.isNull(this, getDataOffset(data))) {
            return null;
        }
        // Every attribute is tried. Failures of type com.selnerio.jdbc.SQLException are chained onto
        // the first and thrown together, while any other exception ends the loop at once.
        for (currentAttribute = 0; currentAttribute < this.attributes.length; currentAttribute++) {
            try {
                attributes[currentAttribute] = this.attributes[currentAttribute].getObject(s, data);
            } catch (com.selnerio.jdbc.SQLException se) {
                SQLException e = new com.selnerio.jdbc.SQLException("On attribute " + this.attributes[currentAttribute].getName() + 
                        ": " + se.getMessage(), se.getSQLState(), se.getErrorCode(), se.getErrorPosition(), 
                        se.getErrorLength());
                if (exception == null) {
                    exception = e;
                } else {
                    exception.setNextException(e);
                }
            }
        }
        if (exception != null) {
            throw exception;
        }
        
        return new Struct(typeName, attributes, this, metaData.connection, typeId);
    }

    Object getObjectWithMap(Session s, PackedColumn data, Map map) throws SQLException {
        resolveTypeName();
        // Only the given map is checked here, not the connection's; a null map always gives a
        // Struct.
        if (map != null && map.containsKey(typeName())) {
            return readCustom(s, data, map);
        }
        return readStruct(s, data);
    }

    Object readCustom(Session s, PackedColumn data, Map map) throws SQLException {
        // A null struct returns null, as in readStruct. Checks then run in order: missing entry,
        // entry not a Class, instantiation failure (Class.newInstance needs an accessible
        // no-argument constructor), and object not implementing SQLData. Each raises -22098 with
        // the type name.
        if (data.isNull(this, getDataOffset(data))) {
            return null;
        }
        Object target = map.get(typeName());
        if (target == null) {
            throw wrapException(false, SqlErrors.createErrorWithArgs(-22098, 
                    typeName(), "mapped class object was a null object"));
        }
        if (!(target instanceof Class)) {
            throw wrapException(false, SqlErrors.createErrorWithArgs(-22098, 
                    typeName(), "mapped target was not a java.lang.Class object"));
        }
        Class c = (Class)target;
        Object o;
        try {
            o = c.newInstance();
        } catch (Exception e) {
            throw wrapException(false, SqlErrors.createErrorWithArgs(-22098, 
                    typeName(), e.getMessage()));
        }
        if (!(o instanceof SQLData)) {
            throw wrapException(false, SqlErrors.createErrorWithArgs(-22098, 
                    typeName(), "the created object does not implement the java.sql.SQLData interface"));
        }
        SQLData sqlData = (SQLData)o;
        // The same map goes to RowSQLInput along with this column and the row.
        sqlData.readSQL(new RowSQLInput(this, data, map), typeName());
        return sqlData;
    }

    void setObjectValue(Session session, PackedColumn data, Object value) throws SQLException {
        SQLException exception = null;
        int id = 0;
        // Three inputs are accepted: null, any java.sql.Struct and any SQLData; anything else
        // raises -22095 with its class name.
        if (value == null) {
            setNull(data, 0);
        } else if (value instanceof java.sql.Struct) {
            java.sql.Struct struct = (java.sql.Struct)value;
            String sqlTypeName = struct.getSQLTypeName();
            // A Struct of this driver from the same connection supplies its typeId directly; any
            // other is matched by name, and a Struct from another driver has its name qualified
            // first with the connection's user name as schema.
            if (value instanceof Struct) {
                Struct selnerioStruct = (Struct)value;
                if (selnerioStruct.connection == data.connection) {
                    id = selnerioStruct.typeId;
                }
            } else {
                sqlTypeName = SqlErrors.qualifyWithSchema(metaData.connection.getUserName(), sqlTypeName);
            }
            if (id == 0) {
                // Resolving this column's type name registers it, so a connection that has not
                // read a value of the type yet finds it too.
                typeName();
                id = metaData.connection.typeNameCache.idOf(sqlTypeName);
            }
            // The value's type must be exactly this column's type; a different id raises -22095
            // naming both types.
            if (id != typeId) {
                resolveTypeName();
                throw wrapSetException(SqlErrors.createErrorWithArgs(-22095, struct.getSQLTypeName(), typeName()));
            }
            Object values[] = struct.getAttributes();
            // Attribute counts must match one to one, because values are assigned by position.
            if (attributes.length != values.length) {
                resolveTypeName();
                throw wrapSetException(SqlErrors.createErrorWithArg(-22096, typeName()));
            }
            // The struct's leading byte is set from data.getNullFlag() before any attribute is
            // written.
            data.getPayload()[data.pos + getDataOffset(data)] = data.getNullFlag();
            // As in readStruct, failures of the driver's own SQLException are chained, each naming
            // the attribute and type, and thrown after the loop.
            for (currentAttribute = 0; currentAttribute < attributes.length; currentAttribute++) {
                try {
                    attributes[currentAttribute].setObjectValue(session, data, values[currentAttribute]);
                } catch (com.selnerio.jdbc.SQLException se) {
                    SQLException e = new com.selnerio.jdbc.SQLException("On attribute " + attributes[currentAttribute].getName() + 
                            " of type " + typeName() + ": " + se.getMessage(), se.getSQLState(), 
                            se.getErrorCode(), se.getErrorPosition(), se.getErrorLength());
                    if (exception == null) {
                        exception = e;
                    } else {
                        exception.setNextException(e);
                    }
                }
            }
            if (exception != null) {
                throw exception;
            }
        } else if (value instanceof SQLData) {
            // An SQLData object also gets the leading byte first, then writes its own attributes
            // in order through RowSQLOutput, which is given the attribute columns and the row.
            data.getPayload()[data.pos + getDataOffset(data)] = data.getNullFlag();
            ((SQLData)value).writeSQL(new RowSQLOutput(attributes, data));
        } else {
            throw wrapSetException(SqlErrors.createErrorWithArgs(-22095, value.getClass().getName(), typeName()));
        }
    }
       
    void setWarnings(ColumnVisitor visitor) {
        // Every attribute reports to this column so addWarning can prefix its warnings, while the
        // passed visitor receives the result.
        warnings = visitor;
        for (int i = 0; i < attributes.length; i++) {
            attributes[i].setWarnings(this);
        }
    }   
       
    void writeColumnInfo(IntMap record) {
        super.writeColumnInfo(record);
        // After the base info come this marker word, the type id and each attribute's info in
        // order.
        record.appendInt(73739);
        assert typeId != 0;
        record.appendInt(typeId);
        for (int i = 0; i < attributes.length; i++) {
            attributes[i].writeColumnInfo(record);
        }
        record.reserveRows(record.currentRowNumber() - 1);
    }
    
    
    int readColumnInfo(IntMap map, int attrRowNumber) {
        attrRowNumber = super.readColumnInfo(map, attrRowNumber);
        // getTypeName reads the names from map, also for a struct without table info (a
        // parameter), for which super leaves rowData unset.
        rowData = map;
        // The two rows after the base column's hold the type schema and name, and the attributes
        // take the rows that follow: if super returns 5, schema is 5, name 6 and attributes start
        // at 7. The next free row is returned.
        typeSchemaPos = attrRowNumber++;
        typeNamePos = attrRowNumber++;
        for (int i = 0; i < attributes.length; i++) {
            attrRowNumber = attributes[i].readColumnInfo(map, attrRowNumber);
        }
        return attrRowNumber;
    }
    
    String getTypeName() throws SQLException {        
        resolveTypeName();
        if (typeName == null) {
            // Schema and name are each read as end - start bytes, where start and end come from
            // consecutive words: with words 12 and 20 the read takes 8 bytes.
            int rowOffset = rowData.getInt(2);
            // A name in the first slot (word 3) starts at 0, as in catalogName.
            int pos = typeSchemaPos < 4 ? 0 : rowData.getInt(typeSchemaPos);
            int end = rowData.getInt(typeSchemaPos + 1);
            assert end >= pos;
            rowData.setIntPos(rowOffset + 1, pos);
            String typeSchema = rowData.readStrLatin1orNcharBytes(end - pos);
            pos = rowData.getInt(typeNamePos);
            end = rowData.getInt(typeNamePos + 1);
            assert end >= pos;
            rowData.setIntPos(rowOffset + 1, pos);
            String typeName = rowData.readStrLatin1orNcharBytes(end - pos);
            // Schema and name are joined by joinQualifiedName, kept in the field and registered
            // under typeId so resolveTypeName finds them next time.
            typeName = SqlErrors.joinQualifiedName(typeSchema, typeName);
            this.typeName = typeName;
            metaData.connection.typeNameCache.register(typeId, typeName);
        }
        return typeName;
    }


    public void addWarning(SQLWarning warning) {
        SQLWarning wn;
        // If typeName() throws, the warning is still passed on, naming only the attribute.
        try {
            wn = new SQLWarning("On attribute " + attributes[currentAttribute].getName() + " of type " + typeName() + ": " + 
                    warning.getMessage(), warning.getSQLState(), warning.getErrorCode());
        } catch (SQLException se) {
            wn = new SQLWarning("On attribute " + attributes[currentAttribute].getName() + ": " + 
                    warning.getMessage(), warning.getSQLState(), warning.getErrorCode());
        }
        warnings.addWarning(wn);
    }

    public void clearWarnings() throws SQLException {
        warnings.clearWarnings();
    }

    public SQLWarning getWarnings() throws SQLException {
        return warnings.getWarnings();
    }

    public void setWasNull(boolean wasNull) {
        // ignore
    }
}
