// The stand-in for the Selnerio SQL database server, which can't be had here: structured types
// (H2 ROW values, named by the domain a column is declared with).
package com.selnerio.standin;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STRUCT columns (type code 36). H2 reports a ROW column as type OTHER named
 * {@code ROW("A" T1, "B" T2...)}; its type name is the domain the column is declared with (schema
 * and name), else ROW; one type number a field list. Its descriptor carries at word 9 the block row before its attribute
 * descriptors, at word 10 their number and at word 11 the type's number; the attribute descriptors
 * follow the result columns. In a row the value is a flag byte (1, or 0xFF for NULL) and then the
 * attributes back to back, each in its own fixed width. The column information request names a
 * type number (tag 0x1200B) with two names: the type's schema and name.
 */
final class StructTypes {
    /** The H2 session whose statement is being described (the session thread's). */
    static final ThreadLocal<Connection> SESSION = new ThreadLocal<>();

    private static final Map<String, Integer> IDS = new HashMap<>();
    private static final List<String[]> NAMES = new ArrayList<>();
    private static Connection scratch;

    private StructTypes() {
    }

    /** Makes c a STRUCT column when H2 names its type ROW(...); false otherwise. */
    static boolean describe(TypeMap.Column c, ResultSetMetaData md, int i) throws SQLException {
        String type = md.getColumnTypeName(i);
        if (type == null || !type.startsWith("ROW("))
            return false;
        c.code = 36;
        c.attributes = attributes(type.substring(4, type.length() - 1));
        c.width = 1;
        for (TypeMap.Column a : c.attributes)
            c.width += a.width;
        String[] name = null;
        Connection db = SESSION.get();
        if (db != null && !c.table.isEmpty()) {
            try (PreparedStatement ps = db.prepareStatement("SELECT DOMAIN_SCHEMA, DOMAIN_NAME FROM "
                    + "INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
                ps.setString(1, c.schema);
                ps.setString(2, c.table);
                ps.setString(3, md.getColumnName(i));
                ResultSet rs = ps.executeQuery();
                if (rs.next() && rs.getString(2) != null)
                    name = new String[] {rs.getString(1), rs.getString(2)};
            }
        }
        c.typeId = idOf(type, name);
        return true;
    }

    /** The attribute columns of a ROW type's field list, as H2 describes a NULL of each type. */
    private static synchronized List<TypeMap.Column> attributes(String fields) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT ");
        int depth = 0, start = 0;
        for (int k = 0; k <= fields.length(); k++) {
            char ch = k < fields.length() ? fields.charAt(k) : ',';
            if (ch == '(')
                depth++;
            else if (ch == ')')
                depth--;
            else if (ch == ',' && depth == 0) {
                String f = fields.substring(start, k).trim();
                int q = f.indexOf('"', 1);
                sql.append(start == 0 ? "" : ", ").append("CAST(NULL AS ").append(f.substring(q + 1))
                        .append(") AS ").append(f, 0, q + 1);
                start = k + 1;
            }
        }
        if (scratch == null)
            scratch = DriverManager.getConnection("jdbc:h2:mem:");
        List<TypeMap.Column> list = new ArrayList<>();
        try (ResultSet rs = scratch.createStatement().executeQuery(sql.toString())) {
            ResultSetMetaData md = rs.getMetaData();
            for (int k = 1; k <= md.getColumnCount(); k++) {
                list.add(TypeMap.column(md, k));
                list.get(k - 1).h2Type = org.h2.value.TypeInfo.getTypeInfo(org.h2.value.DataType.convertSQLTypeToValueType(
                        md.getColumnType(k)), md.getPrecision(k), md.getScale(k), null);
            }
        }
        return list;
    }

    /**
     * The number of the ROW type that H2 names type: one number a field list, so that a parameter
     * (whose domain H2 does not report) matches the column it is written to. A domain name found
     * for the type becomes its name.
     */
    private static synchronized int idOf(String type, String[] name) {
        Integer id = IDS.get(type);
        if (id == null) {
            NAMES.add(new String[] {"", "ROW"});
            id = NAMES.size();
            IDS.put(type, id);
        }
        if (name != null)
            NAMES.set(id - 1, name);
        return id;
    }

    /** Schema and name of type number id. */
    static synchronized String[] nameOf(int id) {
        return id >= 1 && id <= NAMES.size() ? NAMES.get(id - 1) : new String[] {"", ""};
    }

    /**
     * A ROW value of the attribute values of a parameter, for H2 to bind, each assigned to its
     * attribute's type as a column value is: H2 converts a ROW to the column's ROW type well only
     * when each field already has its type (a field it has to convert, the fields after it are
     * converted to that field's type).
     */
    static Object row(List<TypeMap.Column> attributes, Object[] values) {
        org.h2.value.Value[] v = new org.h2.value.Value[values.length];
        for (int k = 0; k < v.length; k++)
            v[k] = org.h2.value.ValueToObjectConverter.objectToValue(null, values[k], org.h2.value.Value.UNKNOWN)
                    .convertForAssignTo(attributes.get(k).h2Type, ((org.h2.jdbc.JdbcConnection) SESSION.get()).getSession(),
                            attributes.get(k).name);
        return org.h2.value.ValueRow.get(v);
    }

    /** Attribute descriptors in the rows after the result columns; each struct's words 9 to 11. */
    static int attributeCount(List<TypeMap.Column> columns) {
        int n = 0;
        if (columns != null)
            for (TypeMap.Column c : columns)
                if (c.attributes != null)
                    n += c.attributes.size();
        return n;
    }

    /**
     * Writes the attribute descriptors of struct c (descriptor at row d) from row at, and its
     * words 9 to 11; returns the row after them.
     */
    static int describeAttributes(ResultEncoder.Words w, ByteArrayOutputStream names, TypeMap.Column c, int d, int at) {
        w.set(d + 9, at - 1);
        w.set(d + 10, c.attributes.size());
        w.set(d + 11, c.typeId);
        for (TypeMap.Column a : c.attributes) {
            w.set(at, a.nullable ? -a.code : a.code);
            w.set(at + 1, a.length);
            w.set(at + 2, a.scale);
            w.set(at + 3, names.size());
            w.set(at + 4, ResultEncoder.nchar(names, a.name));
            w.set(at + 8, a.flags);
            at += ResultEncoder.D;
        }
        return at;
    }

    /** The flag byte and the attributes of the ROW value of struct column c in the current row. */
    static void write(TypeMap.Column c, ResultSet rs, ByteArrayOutputStream out) throws SQLException {
        ResultSet row = (ResultSet) rs.getObject(c.index);
        if (row == null || !row.next()) {
            c.writeNull(out);
            return;
        }
        out.write(1);
        for (TypeMap.Column a : c.attributes)
            a.write(row, out);
    }
}
