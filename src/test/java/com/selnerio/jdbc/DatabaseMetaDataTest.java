/*
 * Checks the driver's DatabaseMetaData against one shared connection. createObjects builds tables,
 * keys, a unique index, a view, a table in schema SYSADM, a role with a grant, an alias and three
 * domains once before any test, and dropObjects removes them and closes the connection after all
 * tests. Each test asks meta for capability answers or catalogue listings and compares them with
 * what those objects imply. Listings are flattened by rows into comma-joined strings of chosen
 * columns, so expected rows read as literals in result order. Tests share con and meta, so a test
 * that changes connection state, such as read-only, sets it back before it ends.
 */
package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DatabaseMetaData against the stand-in: the capability answers (info items from the server) and
 * the catalogue listings (the driver's SQL over the server's SELNERIO views) for tables, keys,
 * indexes, routines and types made here.
 */
class DatabaseMetaDataTest {

    private static java.sql.Connection con;
    private static java.sql.DatabaseMetaData meta;

    /**
     * MD_ITEM must exist before MD_ORDER's foreign key and MD_VIEW refer to it. MDXITEM exists so
     * that '_' in a name pattern can be seen matching any character, as MD_ITEM also matching
     * MDXITEM. MD_CASH is declared over MD_MONEY to give getSuperTypes a row, and MD_POINT is a
     * row type for getAttributes and the STRUCT filter.
     */
    @BeforeAll
    static void createObjects() throws Exception {
        con = StandIn.connect();
        meta = con.getMetaData();
        try (java.sql.Statement st = con.createStatement()) {
            st.execute("create table MD_ITEM(ID int primary key, NAME varchar(20) default 'x' not null, PRICE decimal(8,2))");
            st.execute("create table MDXITEM(ID int)");
            st.execute("create table MD_ORDER(NO int, ITEM int, primary key(NO, ITEM),"
                    + " constraint MD_FK foreign key(ITEM) references MD_ITEM(ID) on delete cascade)");
            st.execute("create unique index MD_ORDER_ITEM on MD_ORDER(ITEM, NO)");
            st.execute("create view MD_VIEW as select ID from MD_ITEM");
            // 'if not exists' keeps setup from failing when SYSADM is already there; SYSADM.MD_OWN
            // is the table that the empty-schema pattern in tablesByPatternTypeAndEscape expects
            // to find.
            st.execute("create schema if not exists SYSADM");
            st.execute("create table SYSADM.MD_OWN(A int)");
            st.execute("create role MD_READER");
            st.execute("grant select on MD_ITEM to MD_READER");
            st.execute("create alias MD_MAX for 'java.lang.Math.max(int,int)'");
            st.execute("create domain MD_MONEY as decimal(10,2)");
            st.execute("create domain MD_CASH as MD_MONEY");
            st.execute("create domain MD_POINT as row(X int, Y varchar(5))");
        }
    }

    /**
     * Drops in dependency order: MD_VIEW and MD_ORDER, which refer to MD_ITEM, go before it, and
     * MD_CASH goes before MD_MONEY, the domain it is declared over.
     */
    @AfterAll
    static void dropObjects() throws Exception {
        try (java.sql.Statement st = con.createStatement()) {
            for (String drop : new String[] { "view MD_VIEW", "table MD_ORDER", "table MD_ITEM", "table MDXITEM",
                    "table SYSADM.MD_OWN", "role MD_READER", "alias MD_MAX", "domain MD_CASH", "domain MD_MONEY", "domain MD_POINT" })
                st.execute("drop " + drop);
        }
        con.close();
    }

    /** The rows of rs as "v1,v2,..." of the given columns. */
    private static List<String> rows(ResultSet rs, String... columns) throws SQLException {
        List<String> rows = new ArrayList<>();
        // Closes the caller's result set after the last row or when getString throws, so callers
        // can pass a listing call straight in.
        try (rs) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (String column : columns)
                    row.append(row.length() > 0 ? "," : "").append(rs.getString(column));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    void serverVersionUserUrlAndReadOnly() throws Exception {
        // The major version and user name come from the server and the URL is the one the
        // connection was opened with.
        assertEquals(11, meta.getDatabaseMajorVersion());
        assertEquals(StandIn.USER, meta.getUserName());
        assertEquals(StandIn.url(StandIn.DATABASE), meta.getURL());
        assertFalse(meta.isReadOnly());
        // isReadOnly must follow the connection's current state rather than one taken when
        // getMetaData ran; the flag is reset afterwards so later tests on the shared connection
        // get a writable one.
        con.setReadOnly(true);
        assertTrue(meta.isReadOnly());
        con.setReadOnly(false);
    }

    @Test
    void capabilityAnswersComeFromTheServer() throws Exception {
        assertTrue(meta.supportsAlterTableWithAddColumn());
        assertTrue(meta.supportsAlterTableWithDropColumn());
        assertTrue(meta.supportsLikeEscapeClause());
        assertTrue(meta.supportsOuterJoins());
        assertTrue(meta.dataDefinitionCausesTransactionCommit());
        assertFalse(meta.supportsDataDefinitionAndDataManipulationTransactions());
        assertTrue(meta.supportsSchemasInTableDefinitions());
        assertEquals(0, meta.getMaxColumnNameLength()); // no limit
        assertTrue(meta.nullsAreSortedLow());
        assertFalse(meta.nullsAreSortedAtEnd());
        assertTrue(meta.getNumericFunctions().startsWith("ABS,ACOS"), meta.getNumericFunctions());
        assertTrue(meta.getStringFunctions().contains("CONCAT"), meta.getStringFunctions());
        assertTrue(meta.getTimeDateFunctions().contains("CURRENT_DATE"), meta.getTimeDateFunctions());
        assertTrue(meta.getSQLKeywords().length() > 0);
        // "!" is the escape that the name patterns in this class use, as in "MD!_ITEM" for a
        // literal underscore.
        assertEquals("\"", meta.getIdentifierQuoteString());
        assertEquals("!", meta.getSearchStringEscape());
        assertEquals("schema", meta.getSchemaTerm().toLowerCase());
        assertEquals(".", meta.getCatalogSeparator());
    }

    @Test
    void convertIsolationAndIdentifierCase() throws Exception {
        assertTrue(meta.supportsConvert());
        assertTrue(meta.supportsConvert(Types.INTEGER, Types.VARCHAR));
        assertTrue(meta.supportsConvert(0, Types.DATE));
        // a source type without an item, and a target type without a bit
        assertFalse(meta.supportsConvert(Types.ARRAY, Types.VARCHAR));
        assertFalse(meta.supportsConvert(Types.VARCHAR, Types.ARRAY));
        // READ_COMMITTED is the default, SERIALIZABLE is also accepted, and TRANSACTION_NONE is
        // answered false.
        assertEquals(java.sql.Connection.TRANSACTION_READ_COMMITTED, meta.getDefaultTransactionIsolation());
        assertTrue(meta.supportsTransactionIsolationLevel(java.sql.Connection.TRANSACTION_SERIALIZABLE));
        assertFalse(meta.supportsTransactionIsolationLevel(java.sql.Connection.TRANSACTION_NONE));
        // Unquoted names are stored upper case while quoted ones keep their case, which is why
        // every catalogue pattern in this class is written in upper case.
        assertTrue(meta.storesUpperCaseIdentifiers());
        assertFalse(meta.storesLowerCaseIdentifiers());
        assertTrue(meta.storesMixedCaseQuotedIdentifiers());
        assertFalse(meta.storesUpperCaseQuotedIdentifiers());
    }

    @Test
    void resultSetTypesConcurrencyAndHoldability() throws Exception {
        assertTrue(meta.supportsResultSetType(ResultSet.TYPE_FORWARD_ONLY));
        assertTrue(meta.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE));
        assertFalse(meta.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE));
        assertTrue(meta.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
        assertTrue(meta.supportsResultSetHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT));
        assertFalse(meta.supportsResultSetHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT));
        assertFalse(meta.ownUpdatesAreVisible(ResultSet.TYPE_SCROLL_INSENSITIVE));
        // 999 matches no ResultSet type or concurrency constant, so these calls throw instead of
        // answering false: a bad type argument gives -22059 in both supportsResultSetType and
        // deletesAreDetected, and a bad concurrency gives -22060.
        assertEquals(-22059, assertThrows(SQLException.class, () -> meta.supportsResultSetType(999)).getErrorCode());
        assertEquals(-22059, assertThrows(SQLException.class, () -> meta.deletesAreDetected(999)).getErrorCode());
        assertEquals(-22060, assertThrows(SQLException.class,
                () -> meta.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, 999)).getErrorCode());
    }

    @Test
    void tablesByPatternTypeAndEscape() throws Exception {
        String[] cols = { "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE" };
        // '_' is a wildcard, "!_" the literal underscore; a trailing '%' alone becomes begins()
        assertEquals(List.of("PUBLIC,MDXITEM,TABLE", "PUBLIC,MD_ITEM,TABLE", "PUBLIC,MD_ORDER,TABLE",
                "PUBLIC,MD_VIEW,VIEW"), rows(meta.getTables(null, "PUBLIC", "MD%", null), cols));
        // With schema PUB% and name MD_ITEM, the '_' matches the X of MDXITEM as well; MDXITEM
        // sorts first because 'X' comes before '_' in character order.
        assertEquals(List.of("PUBLIC,MDXITEM,TABLE", "PUBLIC,MD_ITEM,TABLE"),
                rows(meta.getTables(null, "PUB%", "MD_ITEM", null), cols));
        assertEquals(List.of("PUBLIC,MD_ITEM,TABLE"), rows(meta.getTables(null, null, "MD!_ITEM", null), cols));
        // "MD!_%" keeps MDXITEM out, and the type filter drops MD_VIEW; the null entry in the
        // array adds no rows.
        assertEquals(List.of("PUBLIC,MD_ITEM,TABLE", "PUBLIC,MD_ORDER,TABLE"),
                rows(meta.getTables(null, "PUBLIC", "MD!_%", new String[] { "TABLE", null }), cols));
        assertEquals(List.of("PUBLIC,MD_VIEW,VIEW"), rows(meta.getTables(null, "PUBLIC", "%", new String[] { "VIEW" }), cols));
        // the schema "" is the user's own
        assertEquals(List.of("SYSADM,MD_OWN,TABLE"), rows(meta.getTables(null, "", "MD%", null), cols));
        // REMARKS is the empty string rather than NULL, and TABLE_CAT is NULL, in line with
        // getCatalogs returning no rows.
        try (ResultSet rs = meta.getTables(null, "PUBLIC", "MD_VIEW", null)) {
            assertTrue(rs.next());
            assertEquals("", rs.getString("REMARKS"));
            assertEquals(null, rs.getString("TABLE_CAT"));
            assertEquals(null, rs.getString("REF_GENERATION"));
        }
    }

    @Test
    void tableTypesSchemasAndCatalogs() throws Exception {
        // containsAll rather than equals, because these listings hold more entries than the test
        // creates, and the test requires only the ones named.
        List<String> types = rows(meta.getTableTypes(), "TABLE_TYPE");
        assertTrue(types.containsAll(List.of("TABLE", "VIEW", "SYSTEM TABLE")), types.toString());
        List<String> schemas = rows(meta.getSchemas(), "TABLE_SCHEM");
        assertTrue(schemas.containsAll(List.of("PUBLIC", "SYSADM", "SELNERIO")), schemas.toString());
        // getCatalogs still describes its TABLE_CAT column but has no rows, which is why every
        // catalog argument in this class is null.
        try (ResultSet rs = meta.getCatalogs()) {
            assertEquals("TABLE_CAT", rs.getMetaData().getColumnName(1));
            assertFalse(rs.next());
        }
    }

    @Test
    void columns() throws Exception {
        // DATA_TYPE holds java.sql.Types codes: 4 INTEGER, 12 VARCHAR, 3 DECIMAL. COLUMN_SIZE is
        // the precision, 10 digits for int, 20 characters for varchar(20) and 8 for decimal(8,2).
        // NULLABLE is 0 for ID, the primary key, and for NAME, declared not null, and 1 for PRICE.
        assertEquals(List.of("ID,4,INTEGER,10,0,1", "NAME,12,CHARACTER VARYING,20,0,2", "PRICE,3,DECIMAL,8,1,3"),
                rows(meta.getColumns(null, "PUBLIC", "MD!_ITEM", "%"),
                        "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "NULLABLE", "ORDINAL_POSITION"));
        try (ResultSet rs = meta.getColumns(null, "PUBLIC", "MD!_ITEM", "N%")) {
            assertTrue(rs.next());
            // COLUMN_DEF is the default as SQL text, quotes included, and IS_NULLABLE is the text
            // "NO" matching NULLABLE 0.
            assertEquals("'x'", rs.getString("COLUMN_DEF"));
            assertEquals("NO", rs.getString("IS_NULLABLE"));
            assertEquals(null, rs.getString("SCOPE_CATLOG"));
            assertFalse(rs.next());
        }
        try (ResultSet rs = meta.getColumns(null, "PUBLIC", "MD!_ITEM", "PRICE")) {
            assertTrue(rs.next());
            // DECIMAL_DIGITS is the scale 2 of decimal(8,2), counted in radix 10.
            assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
            assertEquals(10, rs.getInt("NUM_PREC_RADIX"));
        }
    }

    @Test
    void primaryAndForeignKeys() throws Exception {
        // Rows come ordered by COLUMN_NAME, so ITEM comes before NO, while KEY_SEQ keeps the
        // declared order of primary key(NO, ITEM): NO is 1 and ITEM is 2.
        assertEquals(List.of("MD_ORDER,ITEM,2", "MD_ORDER,NO,1"),
                rows(meta.getPrimaryKeys(null, "PUBLIC", "MD_ORDER"), "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ"));
        String[] fk = { "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "DELETE_RULE", "FK_NAME" };
        // The one-column key MD_FK is expected identically from both ends: imported by MD_ORDER,
        // exported by MD_ITEM, and through getCrossReference with both tables named or with only
        // the foreign table. DELETE_RULE is importedKeyCascade because of 'on delete cascade'.
        List<String> row = List.of("MD_ITEM,ID,MD_ORDER,ITEM,1," + java.sql.DatabaseMetaData.importedKeyCascade + ",MD_FK");
        assertEquals(row, rows(meta.getImportedKeys(null, "PUBLIC", "MD_ORDER"), fk));
        assertEquals(row, rows(meta.getExportedKeys(null, "PUBLIC", "MD_ITEM"), fk));
        assertEquals(row, rows(meta.getCrossReference(null, "PUBLIC", "MD_ITEM", null, "PUBLIC", "MD_ORDER"), fk));
        assertEquals(row, rows(meta.getCrossReference(null, null, null, null, null, "MD_ORDER"), fk));
        // MD_ITEM imports no key, so its listing is empty rather than an error.
        assertTrue(rows(meta.getImportedKeys(null, "PUBLIC", "MD_ITEM"), fk).isEmpty());
    }

    @Test
    void keyListingsNeedATable() {
        // A null table name throws -22041 for each of these listings. getCrossReference throws
        // here with both table names null, whereas naming only the foreign table was enough in
        // primaryAndForeignKeys.
        assertEquals(-22041, assertThrows(SQLException.class, () -> meta.getImportedKeys(null, "PUBLIC", null)).getErrorCode());
        assertEquals(-22041, assertThrows(SQLException.class, () -> meta.getExportedKeys(null, "PUBLIC", null)).getErrorCode());
        assertEquals(-22041, assertThrows(SQLException.class,
                () -> meta.getCrossReference(null, null, null, null, null, null)).getErrorCode());
        assertEquals(-22041, assertThrows(SQLException.class,
                () -> meta.getBestRowIdentifier(null, "PUBLIC", null, java.sql.DatabaseMetaData.bestRowTemporary, true)).getErrorCode());
    }

    @Test
    void indexesBestRowAndVersionColumns() throws Exception {
        String[] cols = { "INDEX_NAME", "ORDINAL_POSITION", "COLUMN_NAME", "NON_UNIQUE", "ASC_OR_DESC" };
        // MD_ORDER_ITEM lists ITEM at position 1 and NO at position 2, both unique and ascending.
        // The anyMatch asks that some index column at position 1 is ascending, a check that
        // MD_ORDER_ITEM also satisfies.
        List<String> all = rows(meta.getIndexInfo(null, "PUBLIC", "MD_ORDER", false, true), cols);
        assertTrue(all.containsAll(List.of("MD_ORDER_ITEM,1,ITEM,0,A", "MD_ORDER_ITEM,2,NO,0,A")), all.toString());
        assertTrue(all.stream().anyMatch(r -> r.endsWith(",1,A")), all.toString());
        // unique=true is expected to keep rows whose NON_UNIQUE is 0 and to drop exactly one row
        // of the full listing.
        List<String> unique = rows(meta.getIndexInfo(null, "PUBLIC", "MD_ORDER", true, true), cols);
        assertTrue(unique.stream().allMatch(r -> r.contains(",0,")), unique.toString());
        assertEquals(all.size() - 1, unique.size(), unique.toString());
        // The primary key ID is the best row identifier, with SCOPE 2 (bestRowSession) and
        // PSEUDO_COLUMN 1 (bestRowNotPseudo).
        assertEquals(List.of("ID,4,INTEGER,2,1"), rows(meta.getBestRowIdentifier(null, "PUBLIC", "MD_ITEM",
                java.sql.DatabaseMetaData.bestRowSession, true), "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "SCOPE", "PSEUDO_COLUMN"));
        // getVersionColumns has no rows for MD_ITEM; naming column 8 pins the shape of the empty
        // result.
        try (ResultSet rs = meta.getVersionColumns(null, "PUBLIC", "MD_ITEM")) {
            assertEquals("PSEUDO_COLUMN", rs.getMetaData().getColumnName(8));
            assertFalse(rs.next());
        }
    }

    @Test
    void tableAndColumnPrivileges() throws Exception {
        // The grant to MD_READER is the one table privilege among the MD tables. Column privileges
        // expand it to each column of MD_ITEM in column order; a null column pattern matches every
        // column, while N% narrows the result to NAME.
        assertEquals(List.of("MD_ITEM,MD_READER,SELECT,NO"), rows(meta.getTablePrivileges(null, "PUBLIC", "MD%"),
                "TABLE_NAME", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE"));
        assertEquals(List.of("ID,MD_READER,SELECT", "NAME,MD_READER,SELECT", "PRICE,MD_READER,SELECT"),
                rows(meta.getColumnPrivileges(null, "PUBLIC", "MD_ITEM", null), "COLUMN_NAME", "GRANTEE", "PRIVILEGE"));
        assertEquals(List.of("NAME"), rows(meta.getColumnPrivileges(null, "PUBLIC", "MD_ITEM", "N%"), "COLUMN_NAME"));
    }

    @Test
    void proceduresAndTheirColumns() throws Exception {
        // The alias over Math.max(int,int) is listed with two input parameters, no output
        // parameters and procedureReturnsResult. Its columns are P1 and P2 with COLUMN_TYPE 1
        // (procedureColumnIn) and RETURN_VALUE with 5 (procedureColumnReturn); sorting before the
        // comparison makes their listed order irrelevant.
        assertEquals(List.of("PUBLIC,MD_MAX,2,0," + java.sql.DatabaseMetaData.procedureReturnsResult),
                rows(meta.getProcedures(null, "PUBLIC", "MD!_MAX"), "PROCEDURE_SCHEM", "PROCEDURE_NAME",
                        "NUM_INPUT_PARAMS", "NUM_OUTPUT_PARAMS", "PROCEDURE_TYPE"));
        List<String> columns = rows(meta.getProcedureColumns(null, "PUBLIC", "MD!_MAX", "%"),
                "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION");
        assertEquals(List.of("P1,1,4,INTEGER,10", "P2,1,4,INTEGER,10", "RETURN_VALUE,5,4,INTEGER,10"),
                columns.stream().sorted().toList());
    }

    @Test
    void typeInfo() throws Exception {
        // Type names follow the server's spelling, such as CHARACTER VARYING for VARCHAR (12) and
        // DATE for 91.
        List<String> types = rows(meta.getTypeInfo(), "TYPE_NAME", "DATA_TYPE");
        assertTrue(types.containsAll(List.of("INTEGER,4", "CHARACTER VARYING,12", "DATE,91")), types.toString());
        try (ResultSet rs = meta.getTypeInfo()) {
            // Column 12 pins the result's layout. The loop checks that rows come in non-decreasing
            // DATA_TYPE order; last starts at Integer.MIN_VALUE, so the first row always passes.
            assertEquals("AUTO_INCREMENT", rs.getMetaData().getColumnName(12));
            int last = Integer.MIN_VALUE;
            while (rs.next()) {
                assertTrue(rs.getInt("DATA_TYPE") >= last);
                last = rs.getInt("DATA_TYPE");
            }
        }
    }

    @Test
    void userDefinedTypesSupertypesAndAttributes() throws Exception {
        // The two domains over a decimal are DATA_TYPE 2001 (Types.DISTINCT) with BASE_TYPE 3
        // (DECIMAL); MD_CASH also reports 3, the base reached through MD_MONEY. The row type
        // MD_POINT is 2002 (Types.STRUCT) and has no base type, so rows shows "null".
        assertEquals(List.of("PUBLIC,MD_CASH,2001,3", "PUBLIC,MD_MONEY,2001,3", "PUBLIC,MD_POINT,2002,null"),
                rows(meta.getUDTs(null, null, "MD%", null), "TYPE_SCHEM", "TYPE_NAME", "DATA_TYPE", "BASE_TYPE"));
        // a qualified name sets the schema; the types filter the kind
        assertEquals(List.of("MD_MONEY"), rows(meta.getUDTs(null, null, "PUBLIC.MD!_MONEY", new int[] { Types.DISTINCT }), "TYPE_NAME"));
        assertEquals(List.of("MD_POINT"), rows(meta.getUDTs(null, "PUBLIC", "MD%", new int[] { Types.STRUCT }), "TYPE_NAME"));
        // A null name pattern lists every type in the schema.
        assertTrue(rows(meta.getUDTs(null, "PUBLIC", null, null), "TYPE_NAME").containsAll(List.of("MD_CASH", "MD_MONEY", "MD_POINT")));
        // MD_CASH is the one type with a supertype: MD_MONEY, the domain it was declared over.
        assertEquals(List.of("MD_CASH,MD_MONEY"), rows(meta.getSuperTypes(null, "PUBLIC", "MD%"), "TYPE_NAME", "SUPERTYPE_NAME"));
        // No table here has a supertable, so the listing is empty; column 4 pins its layout.
        try (ResultSet rs = meta.getSuperTables(null, "PUBLIC", "%")) {
            assertEquals("SUPERTABLE_NAME", rs.getMetaData().getColumnName(4));
            assertFalse(rs.next());
        }
        // Attributes come from the row type MD_POINT only, in declared order with ordinals 1 and
        // 2; the domains contribute none. The pattern Z matches neither X nor Y, so the last
        // listing is empty.
        assertEquals(List.of("MD_POINT,X,4,INTEGER,1", "MD_POINT,Y,12,CHARACTER VARYING,2"), rows(meta.getAttributes(null,
                "PUBLIC", "MD%", "%"), "TYPE_NAME", "ATTR_NAME", "DATA_TYPE", "ATTR_TYPE_NAME", "ORDINAL_POSITION"));
        assertTrue(rows(meta.getAttributes(null, null, "MD%", "Z"), "ATTR_NAME").isEmpty());
    }
}
