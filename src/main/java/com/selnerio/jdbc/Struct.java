/*
 * A java.sql.Struct that holds attribute values as given. It takes its SQL type name either from
 * the constructor or, on first request, from a StructColumn, which it then drops. toString joins
 * the attributes with commas and quotes those that could be misread.
 */
package com.selnerio.jdbc;

import java.util.Map;

public
class Struct implements java.sql.Struct {
    protected Object[] attributes;
    protected String sqlTypeName;    
    protected Connection connection;
    protected int typeId; 
    protected StructColumn typeSource;

    Struct(String sqlTypeName, Object[] attributes, StructColumn typeSource,
	   Connection connection, int typeId) {
        this.attributes = attributes;
        this.sqlTypeName = sqlTypeName;
        // A known name makes typeSource unnecessary, so only one of the two is kept.
        if (sqlTypeName != null) {
            this.typeSource = null;
        } else {
            this.typeSource = typeSource;
        }
        this.connection = connection;
        this.typeId = typeId;
    }

    public Object[] getAttributes() {
	return attributes;
    }

    public Object[] getAttributes(Map map) {
        // map is ignored; both overloads return the stored array itself, not a copy.
        return attributes;
    }

    public String getSQLTypeName() throws java.sql.SQLException {
        if (sqlTypeName == null) {
            // The name is resolved once; clearing typeSource afterwards means later calls return
            // the cached name.
            sqlTypeName = typeSource.getTypeName();
	    assert sqlTypeName != null;
            typeSource = null;
        }
        return sqlTypeName;
    }

    private boolean containsSpecialChar(String s) {
        return (s.indexOf('}') != -1 || s.indexOf('{') != -1
                || s.indexOf(',') != -1);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<attributes.length; i++) {
            if (i>0) {
                buffer.append(",");
            }
            if (attributes[i] == null) {
                buffer.append("null");
            } else {
                String attribute = attributes[i].toString();
                // Rendering rules: null becomes null, an empty string becomes '', and a value that
                // starts with a quote or holds a brace or comma is quoted. The text null becomes
                // 'null' so it differs from a real null.
                if (attribute.length() == 0) {
                    buffer.append("''");
                } else if (attribute.indexOf('\'') == 0
                           || containsSpecialChar(attribute)) {
                    appendQuoted(buffer, attribute);
                } else if (attribute.equals("null")) {
                    buffer.append("'null'");
                } else {
                    buffer.append(attribute);
                }
            }
        }
        return buffer.toString();
    }

    private void appendQuoted(StringBuffer buffer, String s) {
        buffer.append('\'');
        // Each single quote is doubled, so a'b becomes 'a''b'.
        int begin = 0;
        for (int index=s.indexOf('\'', begin); index >= 0;
             begin = index + 1, index = s.indexOf('\'', begin)) {
            buffer.append(s.substring(begin, index+1));
            buffer.append('\'');
        }
        buffer.append(s.substring(begin));
        buffer.append('\'');
    }

} /* class Struct */
