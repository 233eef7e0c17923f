// Stand-in for the database server, which can't be had here: the capability items the driver's
// DatabaseMetaData reads (request 70, table 22), answered from what the session's H2 supports.
package com.selnerio.standin;

import java.nio.charset.StandardCharsets;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The capability table: a word block whose row n holds item n (rows 1 to 3 are its header: length
 * in words, the row after which the texts start, free offset). A text item n holds at row n the
 * byte offset of its Latin-1 text, counted from just after that row, and at row n + 1 its length
 * in bytes. Each value comes from H2's own DatabaseMetaData; the function lists, conversion masks
 * and code values follow the numbering the driver reads them with.
 */
final class Capabilities {

    /** The last row of items (the length row of item 161). */
    private static final int LAST_ROW = 162;

    /** Bit i of items 59, 74, 76 and 148 stands for name i of these lists. */
    private static final List<String> NUMERIC = List.of("ABS", "ACOS", "ASIN", "ATAN", "ATAN2", "CEILING",
            "COS", "COT", "EXP", "FLOOR", "LOG", "MOD", "SIGN", "SIN", "SQRT", "TAN", "PI", "RAND", "DEGREES",
            "LOG10", "POWER", "RADIANS", "ROUND", "TRUNCATE");
    private static final List<String> STRING = List.of("CONCAT", "INSERT", "LEFT", "LTRIM", "LENGTH", "LOCATE",
            "LCASE", "REPEAT", "REPLACE", "RIGHT", "RTRIM", "SUBSTRING", "UCASE", "ASCII", "CHAR", "DIFFERENCE",
            "LOCATE_2", "SOUNDEX", "SPACE", "BIT_LENGTH", "CHAR_LENGTH", "CHARACTER_LENGTH", "OCTET_LENGTH",
            "POSITION");
    private static final List<String> SYSTEM = List.of("USER", "DATABASE", "IFNULL");
    private static final List<String> TIME_DATE = List.of("NOW", "CURDATE", "DAYOFMONTH", "DAYOFWEEK",
            "DAYOFYEAR", "MONTH", "QUARTER", "WEEK", "YEAR", "CURTIME", "HOUR", "MINUTE", "SECOND", "TIMESTAMPADD",
            "TIMESTAMPDIFF", "DAYNAME", "MONTHNAME", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "EXTRACT");

    /** The conversion types: the item holding each one's mask as a source, and its bit as a target. */
    private static final int[][] CONVERT = {
        {Types.BIT, 121, 4096}, {Types.TINYINT, 129, 8192}, {Types.BIGINT, 138, 16384},
        {Types.LONGVARBINARY, 122, 262144}, {Types.VARBINARY, 128, 2048}, {Types.BINARY, 127, 1024},
        {Types.LONGVARCHAR, 123, 512}, {Types.CHAR, 146, 1}, {Types.NUMERIC, 143, 2}, {Types.DECIMAL, 139, 4},
        {Types.INTEGER, 142, 8}, {Types.SMALLINT, 145, 16}, {Types.FLOAT, 141, 32}, {Types.REAL, 144, 64},
        {Types.DOUBLE, 140, 128}, {Types.VARCHAR, 147, 256}, {Types.DATE, 135, 32768}, {Types.TIME, 136, 65536},
        {Types.TIMESTAMP, 137, 131072},
    };

    private Capabilities() {
    }

    /** The capability block (from its header row 1) for a session whose H2 metadata is md. */
    static byte[] block(DatabaseMetaData md) throws SQLException {
        int[] item = new int[LAST_ROW + 1];
        Map<Integer, String> text = new HashMap<>();
        item[6] = (md.supportsAlterTableWithAddColumn() ? 32 : 0) | (md.supportsAlterTableWithDropColumn() ? 3072 : 0);
        item[10] = md.isCatalogAtStart() ? 1 : 2;
        item[11] = usage(md.supportsCatalogsInDataManipulation(), md.supportsCatalogsInProcedureCalls(),
                md.supportsCatalogsInTableDefinitions(), md.supportsCatalogsInIndexDefinitions(),
                md.supportsCatalogsInPrivilegeDefinitions());
        item[12] = md.nullPlusNonNullIsNull() ? 0 : 1;
        item[23] = md.getDefaultTransactionIsolation();
        item[33] = md.supportsGroupByUnrelated() ? 3 : md.supportsGroupByBeyondSelect() ? 2 : md.supportsGroupBy() ? 1 : 0;
        int[] max = {md.getMaxBinaryLiteralLength(), md.getMaxCatalogNameLength(), md.getMaxCharLiteralLength(),
            md.getMaxColumnNameLength(), md.getMaxColumnsInGroupBy(), md.getMaxColumnsInIndex(),
            md.getMaxColumnsInOrderBy(), md.getMaxColumnsInSelect(), md.getMaxColumnsInTable(),
            md.getMaxCursorNameLength()};
        System.arraycopy(max, 0, item, 37, max.length);
        item[48] = md.getMaxIndexLength();
        max = new int[] {md.getMaxProcedureNameLength(), md.getMaxRowSize(), md.getMaxSchemaNameLength(),
            md.getMaxStatementLength(), md.getMaxTableNameLength(), md.getMaxTablesInSelect(), md.getMaxUserNameLength()};
        System.arraycopy(max, 0, item, 50, max.length);
        item[58] = md.nullsAreSortedAtEnd() ? 4 : md.nullsAreSortedAtStart() ? 2 : md.nullsAreSortedLow() ? 1 : 0;
        item[59] = functions(md.getNumericFunctions(), NUMERIC);
        item[60] = md.supportsOuterJoins() ? 1 | (md.supportsFullOuterJoins() ? 4 : 0) : 0;
        item[61] = identifierCase(md.storesUpperCaseQuotedIdentifiers(), md.storesLowerCaseQuotedIdentifiers(),
                md.storesMixedCaseQuotedIdentifiers());
        item[62] = md.supportsANSI92FullSQL() ? 8 : md.supportsANSI92IntermediateSQL() ? 4
                : md.supportsANSI92EntryLevelSQL() ? 1 : 0;
        item[74] = functions(md.getStringFunctions(), STRING);
        item[75] = (md.supportsSubqueriesInComparisons() ? 1 : 0) | (md.supportsSubqueriesInExists() ? 2 : 0)
                | (md.supportsSubqueriesInIns() ? 4 : 0) | (md.supportsSubqueriesInQuantifieds() ? 8 : 0)
                | (md.supportsCorrelatedSubqueries() ? 16 : 0);
        item[76] = functions(md.getSystemFunctions(), SYSTEM);
        item[77] = md.supportsDataDefinitionAndDataManipulationTransactions() ? 2
                : md.dataDefinitionCausesTransactionCommit() ? 3 : md.dataDefinitionIgnoredInTransactions() ? 4
                : md.supportsDataManipulationTransactionsOnly() ? 1 : 0;
        for (int level = 1; level <= 8; level <<= 1)
            item[78] |= md.supportsTransactionIsolationLevel(level) ? level : 0;
        item[80] = md.allProceduresAreCallable() ? 1 : 0;
        item[82] = md.allTablesAreSelectable() ? 1 : 0;
        item[92] = md.supportsColumnAliasing() ? 1 : 0;
        item[96] = md.supportsExpressionsInOrderBy() ? 1 : 0;
        item[100] = md.supportsLikeEscapeClause() ? 1 : 0;
        item[102] = md.doesMaxRowSizeIncludeBlobs() ? 1 : 0;
        item[106] = md.supportsOrderByUnrelated() ? 1 : 0;
        item[108] = md.supportsStoredProcedures() ? 1 : 0;
        item[120] = usage(md.supportsSchemasInDataManipulation(), md.supportsSchemasInProcedureCalls(),
                md.supportsSchemasInTableDefinitions(), md.supportsSchemasInIndexDefinitions(),
                md.supportsSchemasInPrivilegeDefinitions());
        for (int[] from : CONVERT)
            for (int[] to : CONVERT)
                item[from[1]] |= md.supportsConvert(from[0], to[0]) ? to[2] : 0;
        item[130] = md.supportsConvert() ? 1 : 0;
        item[148] = functions(md.getTimeDateFunctions(), TIME_DATE);
        item[155] = identifierCase(md.storesUpperCaseIdentifiers(), md.storesLowerCaseIdentifiers(),
                md.storesMixedCaseIdentifiers());
        text.put(86, md.getCatalogSeparator());
        text.put(88, md.getCatalogTerm());
        // The metadata patterns are matched with LIKE ... ESCAPE '!' (the views and BEGINS serve them).
        text.put(110, "!");
        text.put(114, md.getSchemaTerm());
        text.put(116, md.getProcedureTerm());
        text.put(149, md.getIdentifierQuoteString());
        text.put(153, md.getDatabaseProductName());
        text.put(159, md.getExtraNameCharacters());
        text.put(161, md.getSQLKeywords());

        byte[] texts = new byte[0];
        for (Map.Entry<Integer, String> t : text.entrySet()) {
            byte[] bytes = t.getValue().getBytes(StandardCharsets.ISO_8859_1);
            item[t.getKey()] = texts.length;
            item[t.getKey() + 1] = bytes.length;
            texts = Arrays.copyOf(texts, texts.length + bytes.length);
            System.arraycopy(bytes, 0, texts, texts.length - bytes.length, bytes.length);
        }
        ResultEncoder.Words block = new ResultEncoder.Words();
        for (int r = 4; r <= LAST_ROW; r++)
            block.set(r, item[r]);
        return block.finish(LAST_ROW, texts);
    }

    /** Usage bits: 1 data manipulation, 2 procedure calls, 4 table, 8 index, 16 privilege definitions. */
    private static int usage(boolean dml, boolean calls, boolean tables, boolean indexes, boolean privileges) {
        return (dml ? 1 : 0) | (calls ? 2 : 0) | (tables ? 4 : 0) | (indexes ? 8 : 0) | (privileges ? 16 : 0);
    }

    /** Identifier case: 1 upper, 2 lower, 3 mixed (case-sensitive), 4 mixed (case-insensitive). */
    private static int identifierCase(boolean upper, boolean lower, boolean mixed) {
        return upper ? 1 : lower ? 2 : mixed ? 3 : 4;
    }

    /** The bits of the names in list that H2's comma-separated function list names. */
    private static int functions(String supported, List<String> list) {
        List<String> names = Arrays.asList(supported.toUpperCase().split(","));
        int bits = 0;
        for (int i = 0; i < list.size(); i++)
            if (names.contains(list.get(i)))
                bits |= 1 << i;
        return bits;
    }
}
