// Stand-in for the database server, which can't be had here: the catalogue objects that the
// driver's own SQL reads, built in each H2 database over H2's INFORMATION_SCHEMA.
package com.selnerio.standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The schema objects a database gets when it is opened: the "INFORMATION_SCHEMA"."EXT_..." objects
 * (kept in {@link QueryHandler#EXT_SCHEMA}, onto which the SQL text's quoted names are mapped), the
 * SELNERIO schema of ODBC-style views over H2's INFORMATION_SCHEMA, and the function
 * BEGINS(text, prefix). Type codes are java.sql.Types codes, intervals 101 to 113 by qualifier;
 * catalog columns are null (the server has no catalogs); INTERNAL_VERSION is 2, which the
 * driver's row filter passes for every type. Public, as H2 calls its functions by reflection.
 */
public final class Catalog {

    private static final String EXT = QueryHandler.EXT_SCHEMA;

    /** Statements run in order, each once per database. */
    private static final String[] OBJECTS = {
        "CREATE SCHEMA IF NOT EXISTS " + EXT,
        // A table of one row: getGeneratedKeys and getCatalogs select from it.
        "CREATE VIEW IF NOT EXISTS " + EXT + ".EXT_ONEROW AS SELECT 1 AS ONE",
        "CREATE ALIAS IF NOT EXISTS PUBLIC.BEGINS DETERMINISTIC FOR 'com.selnerio.standin.Catalog.begins'",
        // The source of the callbacks that a prepared execution (138) carries back.
        "CREATE ALIAS IF NOT EXISTS PUBLIC.CALLBACK FOR 'com.selnerio.standin.Callbacks.queue'",
        "CREATE VIEW IF NOT EXISTS " + EXT + ".EXT_SCHEMAS AS SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA",
        // Domains based on another domain are H2's only subtypes; it has no table inheritance.
        "CREATE VIEW IF NOT EXISTS " + EXT + ".DIRECT_SUPERTYPES AS SELECT CAST(NULL AS VARCHAR(128)) UDT_CATALOG,"
                + " DOMAIN_SCHEMA UDT_SCHEMA, DOMAIN_NAME UDT_NAME, CAST(NULL AS VARCHAR(128)) SUPERTYPE_CATALOG,"
                + " PARENT_DOMAIN_SCHEMA SUPERTYPE_SCHEMA, PARENT_DOMAIN_NAME SUPERTYPE_NAME"
                + " FROM INFORMATION_SCHEMA.DOMAINS WHERE PARENT_DOMAIN_NAME IS NOT NULL",
        "CREATE VIEW IF NOT EXISTS " + EXT + ".DIRECT_SUPERTABLES AS SELECT CAST(NULL AS VARCHAR(128)) TABLE_CATALOG,"
                + " TABLE_SCHEMA, TABLE_NAME, CAST(NULL AS VARCHAR(128)) SUPERTABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE FALSE",
        "CREATE ALIAS IF NOT EXISTS " + EXT + ".TYPE_INFO FOR 'com.selnerio.standin.Catalog.typeInfo'",
        "CREATE SCHEMA IF NOT EXISTS SELNERIO",
        "CREATE VIEW IF NOT EXISTS SELNERIO.ODBC_TABLES AS SELECT CAST(NULL AS VARCHAR(128)) TABLE_QUALIFIER,"
                + " TABLE_SCHEMA TABLE_OWNER, TABLE_NAME, CASE WHEN TABLE_SCHEMA IN ('INFORMATION_SCHEMA', 'SELNERIO', '" + EXT + "')"
                + " THEN 'SYSTEM TABLE' WHEN TABLE_TYPE = 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END TABLE_TYPE,"
                + " REMARKS REMARKS_U FROM INFORMATION_SCHEMA.TABLES",
        // The names ODBC_TABLES gives H2's table types.
        "CREATE VIEW IF NOT EXISTS SELNERIO.ODBC_TABLE_TYPES AS SELECT * FROM (VALUES 'TABLE', 'VIEW', 'SYSTEM TABLE',"
                + " 'GLOBAL TEMPORARY', 'LOCAL TEMPORARY') T(TABLE_TYPE)",
        "CREATE VIEW IF NOT EXISTS SELNERIO.ODBC3_COLUMNS AS SELECT CAST(NULL AS VARCHAR(128)) TABLE_CAT,"
                + " TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, " + typeColumns("") + ", CAST(CASE IS_NULLABLE"
                + " WHEN 'NO' THEN 0 ELSE 1 END AS SMALLINT) NULLABLE, REMARKS REMARKS_U, COLUMN_DEFAULT COLUMN_DEF_U,"
                + " ORDINAL_POSITION, IS_NULLABLE, 2 INTERNAL_VERSION FROM INFORMATION_SCHEMA.COLUMNS",
        "CREATE VIEW IF NOT EXISTS SELNERIO.ODBC_PRIMARYKEYS AS SELECT CAST(NULL AS VARCHAR(128)) TABLE_QUALIFIER,"
                + " K.TABLE_SCHEMA TABLE_OWNER, K.TABLE_NAME, K.COLUMN_NAME, CAST(K.ORDINAL_POSITION AS SMALLINT) KEY_SEQ,"
                + " K.CONSTRAINT_NAME PK_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K ON K.CONSTRAINT_SCHEMA = C.CONSTRAINT_SCHEMA"
                + " AND K.CONSTRAINT_NAME = C.CONSTRAINT_NAME WHERE C.CONSTRAINT_TYPE = 'PRIMARY KEY'",
        // Rule codes as java.sql.DatabaseMetaData numbers them; H2 keys are never deferrable (7).
        "CREATE VIEW IF NOT EXISTS SELNERIO.ODBC_FOREIGNKEYS AS SELECT CAST(NULL AS VARCHAR(128)) PKTABLE_QUALIFIER,"
                + " P.TABLE_SCHEMA PKTABLE_OWNER, P.TABLE_NAME PKTABLE_NAME, P.COLUMN_NAME PKCOLUMN_NAME,"
                + " CAST(NULL AS VARCHAR(128)) FKTABLE_QUALIFIER, F.TABLE_SCHEMA FKTABLE_OWNER, F.TABLE_NAME FKTABLE_NAME,"
                + " F.COLUMN_NAME FKCOLUMN_NAME, CAST(F.ORDINAL_POSITION AS SMALLINT) KEY_SEQ, " + rule("R.UPDATE_RULE")
                + " UPDATE_RULE, " + rule("R.DELETE_RULE") + " DELETE_RULE, R.CONSTRAINT_NAME FK_NAME,"
                + " R.UNIQUE_CONSTRAINT_NAME PK_NAME, CAST(7 AS SMALLINT) DEFERRABILITY"
                + " FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS R"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE F ON F.CONSTRAINT_SCHEMA = R.CONSTRAINT_SCHEMA"
                + " AND F.CONSTRAINT_NAME = R.CONSTRAINT_NAME"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE P ON P.CONSTRAINT_SCHEMA = R.UNIQUE_CONSTRAINT_SCHEMA"
                + " AND P.CONSTRAINT_NAME = R.UNIQUE_CONSTRAINT_NAME AND P.ORDINAL_POSITION = F.POSITION_IN_UNIQUE_CONSTRAINT",
        // Every index column as an index of type 3 (other), ascending 'A' or descending 'D'.
        "CREATE VIEW IF NOT EXISTS SELNERIO.ODBC_STATISTICS AS SELECT CAST(NULL AS VARCHAR(128)) TABLE_QUALIFIER,"
                + " I.TABLE_SCHEMA TABLE_OWNER, I.TABLE_NAME, CAST(CASE WHEN I.INDEX_TYPE_NAME IN ('PRIMARY KEY', 'UNIQUE INDEX')"
                + " THEN 0 ELSE 1 END AS SMALLINT) NON_UNIQUE, I.INDEX_SCHEMA INDEX_QUALIFIER, I.INDEX_NAME,"
                + " CAST(3 AS SMALLINT) \"TYPE\", CAST(C.ORDINAL_POSITION AS SMALLINT) SEQ_IN_INDEX, C.COLUMN_NAME,"
                + " CASE C.ORDERING_SPECIFICATION WHEN 'DESC' THEN 'D' ELSE 'A' END \"COLLATION\","
                + " CAST(NULL AS INTEGER) CARDINALITY, CAST(NULL AS INTEGER) PAGES, CAST(NULL AS VARCHAR(128)) FILTER_CONDITION"
                + " FROM INFORMATION_SCHEMA.INDEXES I JOIN INFORMATION_SCHEMA.INDEX_COLUMNS C"
                + " ON C.INDEX_SCHEMA = I.INDEX_SCHEMA AND C.INDEX_NAME = I.INDEX_NAME",
        // The best row identifier is the primary key, valid for the session (scope 2), no pseudo column (1).
        "CREATE VIEW IF NOT EXISTS SELNERIO.ODBC3_SPECCOLUMNS AS SELECT CAST(2 AS SMALLINT) \"SCOPE\", C.COLUMN_NAME,"
                + " C.DATA_TYPE, C.TYPE_NAME, C.COLUMN_SIZE, C.BUFFER_LENGTH, C.DECIMAL_DIGITS, CAST(1 AS SMALLINT) PSEUDO_COLUMN,"
                + " C.TABLE_SCHEM, C.TABLE_NAME, C.INTERNAL_VERSION FROM SELNERIO.ODBC3_COLUMNS C JOIN SELNERIO.ODBC_PRIMARYKEYS K"
                + " ON K.TABLE_OWNER = C.TABLE_SCHEM AND K.TABLE_NAME = C.TABLE_NAME AND K.COLUMN_NAME = C.COLUMN_NAME",
        "CREATE VIEW IF NOT EXISTS SELNERIO.ODBC_TABLEPRIVS AS SELECT CAST(NULL AS VARCHAR(128)) TABLE_QUALIFIER,"
                + " TABLE_SCHEMA TABLE_OWNER, TABLE_NAME, GRANTOR, GRANTEE, PRIVILEGE_TYPE PRIVILEGE, IS_GRANTABLE"
                + " FROM INFORMATION_SCHEMA.TABLE_PRIVILEGES",
        "CREATE VIEW IF NOT EXISTS SELNERIO.ODBC_COLUMNPRIVS AS SELECT CAST(NULL AS VARCHAR(128)) TABLE_QUALIFIER,"
                + " TABLE_SCHEMA TABLE_OWNER, TABLE_NAME, COLUMN_NAME, GRANTOR, GRANTEE, PRIVILEGE_TYPE PRIVILEGE, IS_GRANTABLE"
                + " FROM INFORMATION_SCHEMA.COLUMN_PRIVILEGES",
        // Functions return a result (2), procedures none (1); H2 declares no result sets.
        "CREATE VIEW IF NOT EXISTS SELNERIO.ODBC3_PROCEDURES AS SELECT CAST(NULL AS VARCHAR(128)) PROCEDURE_CAT,"
                + " R.ROUTINE_SCHEMA PROCEDURE_SCHEM, R.ROUTINE_NAME PROCEDURE_NAME, " + parameterCount("'IN', 'INOUT'")
                + " NUM_INPUT_PARAMS, " + parameterCount("'OUT', 'INOUT'") + " NUM_OUTPUT_PARAMS, 0 NUM_RESULT_SETS,"
                + " R.REMARKS REMARKS_U, CAST(CASE R.ROUTINE_TYPE WHEN 'FUNCTION' THEN 2 ELSE 1 END AS SMALLINT) PROCEDURE_TYPE"
                + " FROM INFORMATION_SCHEMA.ROUTINES R",
        // Parameters by mode (1 in, 2 in/out, 4 out) and a function's return value (5).
        "CREATE VIEW IF NOT EXISTS SELNERIO.ODBC3_PROCPARAMS AS SELECT CAST(NULL AS VARCHAR(128)) PROCEDURE_CAT,"
                + " R.ROUTINE_SCHEMA PROCEDURE_SCHEM, R.ROUTINE_NAME PROCEDURE_NAME, P.PARAMETER_NAME COLUMN_NAME,"
                + " CAST(CASE P.PARAMETER_MODE WHEN 'IN' THEN 1 WHEN 'INOUT' THEN 2 ELSE 4 END AS SMALLINT) COLUMN_TYPE, "
                + typeColumns("P.").replace("COLUMN_SIZE", "\"PRECISION\"") + ", CAST(1 AS SMALLINT) NULLABLE,"
                + " CAST(NULL AS VARCHAR(254)) REMARKS, 2 INTERNAL_VERSION FROM INFORMATION_SCHEMA.ROUTINES R"
                + " JOIN INFORMATION_SCHEMA.PARAMETERS P ON P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA AND P.SPECIFIC_NAME = R.SPECIFIC_NAME"
                + " UNION ALL SELECT NULL, R.ROUTINE_SCHEMA, R.ROUTINE_NAME, 'RETURN_VALUE', CAST(5 AS SMALLINT), "
                + typeColumns("R.") + ", CAST(1 AS SMALLINT), NULL, 2 FROM INFORMATION_SCHEMA.ROUTINES R"
                + " WHERE R.ROUTINE_TYPE = 'FUNCTION' AND R.DATA_TYPE IS NOT NULL",
        // Result set columns (3) are what H2 routines never declare.
        "CREATE VIEW IF NOT EXISTS SELNERIO.ODBC3_PROCRESCOLS AS SELECT * FROM SELNERIO.ODBC3_PROCPARAMS WHERE COLUMN_TYPE = 3",
        // H2's own type list, in its order of preference within a type code.
        "CREATE VIEW IF NOT EXISTS SELNERIO.ODBC3_GETTYPEINFO AS SELECT TYPE_NAME, DATA_TYPE, \"PRECISION\" COLUMN_SIZE,"
                + " LITERAL_PREFIX, LITERAL_SUFFIX, CREATE_PARAMS, NULLABLE, CAST(CASE_SENSITIVE AS SMALLINT) CASE_SENSITIVE,"
                + " SEARCHABLE, CAST(UNSIGNED_ATTRIBUTE AS SMALLINT) UNSIGNED_ATTRIBUTE,"
                + " CAST(FIXED_PREC_SCALE AS SMALLINT) FIXED_PREC_SCALE, CAST(AUTO_INCREMENT AS SMALLINT) AUTO_UNIQUE_VALUE,"
                + " LOCAL_TYPE_NAME, MINIMUM_SCALE, MAXIMUM_SCALE, SQL_DATA_TYPE, SQL_DATETIME_SUB, NUM_PREC_RADIX,"
                + " CAST(ROWNUM() AS INTEGER) INTERNAL_TYPEORDER, 2 INTERNAL_VERSION FROM " + EXT + ".TYPE_INFO()",
        // Domains: ROW domains are the structured types (2002), the others distinct types (2001) over their base type.
        "CREATE VIEW IF NOT EXISTS SELNERIO.JDBC2_UDTS AS SELECT CAST(NULL AS VARCHAR(128)) TYPE_CAT,"
                + " DOMAIN_SCHEMA TYPE_SCHEM, DOMAIN_NAME TYPE_NAME, CAST(NULL AS VARCHAR(128)) CLASS_NAME,"
                + " CASE DATA_TYPE WHEN 'ROW' THEN 2002 ELSE 2001 END DATA_TYPE, REMARKS,"
                + " CAST(CASE WHEN DATA_TYPE <> 'ROW' THEN " + typeCode("") + " END AS SMALLINT) BASE_TYPE"
                + " FROM INFORMATION_SCHEMA.DOMAINS",
        // The attributes of the structured types: the fields of ROW domains.
        "CREATE VIEW IF NOT EXISTS SELNERIO.JDBC3_ATTRIBUTES AS SELECT CAST(NULL AS VARCHAR(128)) TYPE_CAT,"
                + " OBJECT_SCHEMA TYPE_SCHEM, OBJECT_NAME TYPE_NAME, FIELD_NAME ATTR_NAME, " + typeColumns("")
                .replace("TYPE_NAME", "ATTR_TYPE_NAME").replace("COLUMN_SIZE", "ATTR_SIZE")
                + ", CAST(1 AS INTEGER) NULLABLE, CAST(NULL AS VARCHAR(254)) REMARKS, CAST(NULL AS VARCHAR(128)) ATTR_DEF,"
                + " ORDINAL_POSITION, 'YES' IS_NULLABLE, CAST(NULL AS VARCHAR(128)) SCOPE_CATALOG,"
                + " CAST(NULL AS VARCHAR(128)) SCOPE_SCHEMA, CAST(NULL AS VARCHAR(128)) SCOPE_TABLE,"
                + " CAST(NULL AS SMALLINT) SOURCE_DATA_TYPE, 2 INTERNAL_VERSION"
                + " FROM INFORMATION_SCHEMA.FIELDS WHERE OBJECT_TYPE = 'DOMAIN'",
    };

    private Catalog() {
    }

    /** Creates the catalogue objects in the database of the admin connection. */
    static void create(Connection admin) throws SQLException {
        try (Statement statement = admin.createStatement()) {
            for (String sql : OBJECTS)
                statement.execute(sql);
        }
    }

    /** BEGINS(text, prefix): whether text starts with prefix; null if either is null. */
    public static Boolean begins(String text, String prefix) {
        return text == null || prefix == null ? null : text.startsWith(prefix);
    }

    /** TYPE_INFO(): the types H2 itself reports. */
    public static ResultSet typeInfo(Connection connection) throws SQLException {
        return connection.getMetaData().getTypeInfo();
    }

    /**
     * The type columns DATA_TYPE, TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS,
     * NUM_PREC_RADIX, SQL_DATA_TYPE, SQL_DATETIME_SUB, CHAR_OCTET_LENGTH from the descriptor columns
     * of an INFORMATION_SCHEMA row (COLUMNS, PARAMETERS, ROUTINES, DOMAINS) qualified by q.
     */
    private static String typeColumns(String q) {
        String code = typeCode(q);
        String octets = "CAST(LEAST(" + q + "CHARACTER_OCTET_LENGTH, 2147483647) AS INTEGER)";
        String fraction = "CASE WHEN " + q + "DATETIME_PRECISION > 0 THEN " + q + "DATETIME_PRECISION + 1 ELSE 0 END";
        return "CAST(" + code + " AS SMALLINT) DATA_TYPE, CASE " + q + "DATA_TYPE WHEN 'INTERVAL' THEN 'INTERVAL ' || "
                + q + "INTERVAL_TYPE ELSE COALESCE(" + q + "DECLARED_DATA_TYPE, " + q + "DATA_TYPE) END TYPE_NAME,"
                + " CAST(CASE WHEN " + q + "CHARACTER_MAXIMUM_LENGTH IS NOT NULL THEN LEAST(" + q
                + "CHARACTER_MAXIMUM_LENGTH, 2147483647) ELSE CASE " + q + "DATA_TYPE WHEN 'TINYINT' THEN 3"
                + " WHEN 'SMALLINT' THEN 5 WHEN 'INTEGER' THEN 10 WHEN 'BIGINT' THEN 19 WHEN 'REAL' THEN 7"
                + " WHEN 'DOUBLE PRECISION' THEN 15 WHEN 'BOOLEAN' THEN 1 WHEN 'DATE' THEN 10"
                + " WHEN 'TIME' THEN 8 + " + fraction + " WHEN 'TIME WITH TIME ZONE' THEN 14 + " + fraction
                + " WHEN 'TIMESTAMP' THEN 19 + " + fraction + " WHEN 'TIMESTAMP WITH TIME ZONE' THEN 25 + " + fraction
                + " ELSE " + q + "NUMERIC_PRECISION END END AS INTEGER) COLUMN_SIZE, " + octets + " BUFFER_LENGTH,"
                + " CAST(COALESCE(" + q + "NUMERIC_SCALE, " + q + "DATETIME_PRECISION) AS SMALLINT) DECIMAL_DIGITS,"
                + " CAST(CASE WHEN " + q + "NUMERIC_PRECISION IS NOT NULL THEN 10 END AS SMALLINT) NUM_PREC_RADIX,"
                + " CAST(CASE WHEN " + code + " BETWEEN 91 AND 93 THEN 9 WHEN " + code + " BETWEEN 101 AND 113 THEN 10 ELSE "
                + code + " END AS SMALLINT) SQL_DATA_TYPE, CAST(CASE WHEN " + code + " BETWEEN 91 AND 93 THEN " + code
                + " - 90 WHEN " + code + " BETWEEN 101 AND 113 THEN " + code + " - 100 END AS SMALLINT) SQL_DATETIME_SUB, "
                + octets + " CHAR_OCTET_LENGTH";
    }

    /** The java.sql.Types code of the H2 type named in the DATA_TYPE column qualified by q. */
    private static String typeCode(String q) {
        return "CASE WHEN " + q + "DECLARED_DATA_TYPE = 'DECIMAL' THEN 3 ELSE CASE " + q + "DATA_TYPE"
                + " WHEN 'CHARACTER' THEN 1 WHEN 'CHARACTER VARYING' THEN 12 WHEN 'VARCHAR_IGNORECASE' THEN 12"
                + " WHEN 'CHARACTER LARGE OBJECT' THEN 2005 WHEN 'BINARY' THEN -2 WHEN 'BINARY VARYING' THEN -3"
                + " WHEN 'BINARY LARGE OBJECT' THEN 2004 WHEN 'UUID' THEN -2 WHEN 'BOOLEAN' THEN 16"
                + " WHEN 'TINYINT' THEN -6 WHEN 'SMALLINT' THEN 5 WHEN 'INTEGER' THEN 4 WHEN 'BIGINT' THEN -5"
                + " WHEN 'NUMERIC' THEN 2 WHEN 'DECFLOAT' THEN 2 WHEN 'REAL' THEN 7 WHEN 'DOUBLE PRECISION' THEN 8"
                + " WHEN 'DATE' THEN 91 WHEN 'TIME' THEN 92 WHEN 'TIMESTAMP' THEN 93"
                + " WHEN 'TIME WITH TIME ZONE' THEN 2013 WHEN 'TIMESTAMP WITH TIME ZONE' THEN 2014"
                + " WHEN 'ROW' THEN 2002 WHEN 'ARRAY' THEN 2003"
                + " WHEN 'INTERVAL' THEN CASE " + q + "INTERVAL_TYPE WHEN 'YEAR' THEN 101 WHEN 'MONTH' THEN 102"
                + " WHEN 'DAY' THEN 103 WHEN 'HOUR' THEN 104 WHEN 'MINUTE' THEN 105 WHEN 'SECOND' THEN 106"
                + " WHEN 'YEAR TO MONTH' THEN 107 WHEN 'DAY TO HOUR' THEN 108 WHEN 'DAY TO MINUTE' THEN 109"
                + " WHEN 'DAY TO SECOND' THEN 110 WHEN 'HOUR TO MINUTE' THEN 111 WHEN 'HOUR TO SECOND' THEN 112"
                + " WHEN 'MINUTE TO SECOND' THEN 113 END ELSE 1111 END END";
    }

    /** The number of parameters of routine R whose mode is one of modes. */
    private static String parameterCount(String modes) {
        return "CAST((SELECT COUNT(*) FROM INFORMATION_SCHEMA.PARAMETERS P WHERE P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA"
                + " AND P.SPECIFIC_NAME = R.SPECIFIC_NAME AND P.PARAMETER_MODE IN (" + modes + ")) AS SMALLINT)";
    }

    /** A referential action as its java.sql.DatabaseMetaData code. */
    private static String rule(String column) {
        return "CAST(CASE " + column + " WHEN 'CASCADE' THEN 0 WHEN 'RESTRICT' THEN 1 WHEN 'SET NULL' THEN 2"
                + " WHEN 'SET DEFAULT' THEN 4 ELSE 3 END AS SMALLINT)";
    }
}
