package com.selnerio.jdbc;

import java.sql.Types;

public final class DatabaseMetaData implements java.sql.DatabaseMetaData {
   /**
    * Source of server version, readiness, info items and statements; every query and info lookup
    * goes through it, and getConnection hands back this same object.
    */
   private Connection connection;
   /**
    * Quoted name of a table queried with 'where 1 = 2' so that placeholder queries return empty
    * result sets that still carry the expected column names; the constructor may replace it.
    */
   private String oneRowTable = "\"INFORMATION_SCHEMA\".\"EXT_ONEROW\"";

   /**
    * connection_ must already be able to report its server version, because the constructor reads
    * it immediately; the constructor is package-private, so instances are created from within this
    * package.
    */
   DatabaseMetaData(Connection connection_) throws java.sql.SQLException {
      this.connection = connection_;
      // Servers reporting a version below 30 get the older one-row table name, and 30 or more keep
      // the default; the choice is made once here and reused by every placeholder query.
      if (this.connection.getServerVersion() < 30) {
         this.oneRowTable = "\"SYSTEM\".\"ONEROW\"";
      }
   }

   /**
    * Like the other info-backed answers below, a connection that is not ready yields a fixed
    * default without calling the metadata helper; when ready, info item 80 must equal exactly 1
    * for true, so any other value, including 0, reads as false.
    */
   public boolean allProceduresAreCallable() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(80) == 1;
      }
   }

   public boolean allTablesAreSelectable() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(82) == 1;
      }
   }

   /**
    * Info item 77 is shared by four methods: value 3 answers here, 4 answers
    * dataDefinitionIgnoredInTransactions, 2 answers
    * supportsDataDefinitionAndDataManipulationTransactions and 1 answers
    * supportsDataManipulationTransactionsOnly, so for any one value at most one of the four is
    * true.
    */
   public boolean dataDefinitionCausesTransactionCommit() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(77) == 3;
      }
   }

   public boolean dataDefinitionIgnoredInTransactions() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(77) == 4;
      }
   }

   public boolean doesMaxRowSizeIncludeBlobs() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(102) == 1;
      }
   }

   /**
    * Both filters use '=', so buildWhere does no pattern handling on them, and an empty schema
    * string becomes 'table_schem = user' because its row is flagged matchesUser. The catalog,
    * scope and nullable arguments do not enter the query.
    */
   public java.sql.ResultSet getBestRowIdentifier(String catalog_, String schema_, String table_, int scope_, boolean nullable_) throws java.sql.SQLException {
      Object[][] searches = new Object[][] { { schema_, "table_schem", "=", new Boolean(true) }, { table_, "table_name", "=", new Boolean(false) } };
      // A null table is rejected with error -22041 before any SQL is built; the searches array
      // above is created first but not read on this path.
      if (table_ == null) {
         throw Util.error(-22041);
      } else {
         String condition = this.buildWhere(searches, this.connection.getServerVersion());
         // buildWhere returns an empty string when every value is null, so the type-version filter
         // then has to open its own where clause; otherwise it is joined with 'and'. Both
         // connectors end in a space, as does any non-empty buildWhere output.
         if (condition.length() == 0) {
            condition = new StringBuffer().append(condition).append("where ").toString();
         } else {
            condition = new StringBuffer().append(condition).append("and ").toString();
         }

         // Appends the type-version predicate also used by getColumns, getProcedureColumns,
         // getTypeInfo and getAttributes; it restricts rows by the view's INTERNAL_VERSION column
         // together with DATA_TYPE or TYPE_NAME.
         condition = new StringBuffer().append(condition).append("(\"INTERNAL_VERSION\" in (2,3,6,7) or (\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4)) or (\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))) ").toString();
         java.sql.Statement statement_ = this.connection.createStatement();
         // The readiness check runs after the statement is created but before executeQuery, so an
         // unready connection gets error -22078 instead of a query; the number passed only selects
         // the feature text used in that message.
         this.requireFeature(281);
         // Rows come back ordered by SCOPE; the condition string already ends in a space, so
         // 'order by' can follow directly.
         return statement_.executeQuery(new StringBuffer().append("select \"SCOPE\", \"COLUMN_NAME\", \"DATA_TYPE\", \"TYPE_NAME\", \"COLUMN_SIZE\", \"BUFFER_LENGTH\", \"DECIMAL_DIGITS\", \"PSEUDO_COLUMN\" from \"SELNERIO\".\"ODBC3_SPECCOLUMNS\" ").append(condition).append("order by \"SCOPE\"").toString());
      }
   }

   /**
    * The not-ready default is '.' rather than the empty string most string answers use; when ready
    * the separator is whatever string info item 86 holds.
    */
   public String getCatalogSeparator() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return ".";
      } else {
         return this.connection.getMetaDataHelper().getStringInfo(86);
      }
   }

   public String getCatalogTerm() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return "";
      } else {
         return this.connection.getMetaDataHelper().getStringInfo(88);
      }
   }

   /**
    * Always returns an empty result set: 'where 1 = 2' matches no row of the one-row table,
    * leaving a single null TABLE_CAT column of type varchar(128) to describe the layout.
    */
   public java.sql.ResultSet getCatalogs() throws java.sql.SQLException {
      String query = new StringBuffer().append("select cast(null as varchar(128)) as \"TABLE_CAT\" from ").append(this.oneRowTable).append(" where 1 = 2").toString();
      java.sql.Statement statement_ = this.connection.createStatement();
      this.requireFeature(282);
      return statement_.executeQuery(query);
   }

   public java.sql.ResultSet getColumnPrivileges(String catalog_, String schema_, String table_, String column_) throws java.sql.SQLException {
      // Schema and table match with '=' and so take no wildcards, while column_ matches with
      // 'like'; a null argument drops its filter, so passing null everywhere lists every column
      // privilege in the view.
      Object[][] searches = new Object[][] { { schema_, "table_owner", "=", new Boolean(true) }, { table_, "table_name", "=", new Boolean(false) }, { column_, "column_name", "like", new Boolean(false) } };
      java.sql.Statement statement_ = this.connection.createStatement();
      this.requireFeature(283);
      // Here buildWhere's output is followed by ' order by' with its own leading space; rows are
      // sorted by column name, then privilege.
      return statement_.executeQuery(new StringBuffer().append("select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", \"TABLE_OWNER\" as \"TABLE_SCHEM\", \"TABLE_NAME\", \"COLUMN_NAME\", \"GRANTOR\", \"GRANTEE\", \"PRIVILEGE\", \"IS_GRANTABLE\" from \"SELNERIO\".\"ODBC_COLUMNPRIVS\" ").append(this.buildWhere(searches, this.connection.getServerVersion())).append(" order by \"COLUMN_NAME\", \"PRIVILEGE\"").toString());
   }

   /**
    * The table and column filters are qualified with the OC alias because servers below 35 join a
    * second view aliased IC into the same from list.
    */
   public java.sql.ResultSet getColumns(String catalog_, String schema_, String table_, String column_) throws java.sql.SQLException {
      Object[][] searches = new Object[][] { { schema_, "table_schem", "like", new Boolean(true) }, { table_, "\"OC\".\"TABLE_NAME\"", "like", new Boolean(false) }, { column_, "\"OC\".\"COLUMN_NAME\"", "like", new Boolean(false) } };
      java.sql.Statement statement_ = this.connection.createStatement();
      String columnDef;
      // Servers below 30 read COLUMN_DEF directly; from 30 on COLUMN_DEF_U is read and aliased
      // back to COLUMN_DEF, so the result column name is the same either way.
      if (this.connection.getServerVersion() < 30) {
         columnDef = "\"OC\".\"COLUMN_DEF\"";
      } else {
         columnDef = "\"OC\".\"COLUMN_DEF_U\" as \"COLUMN_DEF\"";
      }

      // An empty result from buildWhere means no name filter applies, so the version filter must
      // open the where clause itself.
      String where = this.buildWhere(searches, this.connection.getServerVersion());
      if (where.length() == 0) {
         where = new StringBuffer().append(where).append("where ").toString();
      } else {
         where = new StringBuffer().append(where).append("and ").toString();
      }

      // For older servers the numeric type code is computed in SQL from the IC view's DATA_TYPE
      // name. The 'Integer' name is sized by COLUMN_SIZE: a size of 3 yields 5, a size of 7 yields
      // 4, and 12 yields -5. INTERVAL rows map their INTERVAL_TYPE to 101 through 113, and any
      // unlisted name or interval kind yields 0.
      String dataTypeCase = "case \"IC\".\"DATA_TYPE\" when \'CHARACTER\' then 1 when \'NUMERIC\' then 2 when \'DECIMAL\' then 3 when \'INTEGER\' then 4 when \'SMALLINT\' then 5 when \'FLOAT\' then 6 when \'Float\' then 6 when \'REAL\' then 7 when \'DOUBLE PRECISION\' then 8 when \'DATE\' then 91 when \'TIME\' then 92 when \'TIMESTAMP\' then 93 when \'CHARACTER VARYING\' then 12 when \'BINARY LARGE OBJECT\' then 2004 when \'CHARACTER LARGE OBJECT\' then 2005 when \'BINARY\' then -2 when \'BINARY VARYING\' then -3 when \'BIGINT\' then -5 when \'Integer\' then case when \"OC\".\"COLUMN_SIZE\"<5 then 5 when \"OC\".\"COLUMN_SIZE\"<10 then 4 else -5 end when \'NATIONAL CHARACTER\' then -8 when \'NATIONAL CHARACTER VARYING\' then -9 when \'INTERVAL\' then case \"IC\".\"INTERVAL_TYPE\" when \'YEAR\' then 101 when \'MONTH\' then 102 when \'DAY\' then 103 when \'HOUR\' then 104 when \'MINUTE\' then 105 when \'SECOND\' then 106 when \'YEAR TO MONTH\' then 107 when \'DAY TO HOUR\' then 108 when \'DAY TO MINUTE\' then 109 when \'DAY TO SECOND\' then 110 when \'HOUR TO MINUTE\' then 111 when \'HOUR TO SECOND\' then 112 when \'MINUTE TO SECOND\' then 113 else 0 end else 0 end";
      String versionFilter = "(\"INTERNAL_VERSION\" in (2,3,6,7) or (\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4)) or (\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))) ";
      // Below version 35 every "DATA_TYPE" reference in the version filter is replaced by the
      // whole CASE expression, so the filter tests the computed code rather than the view column;
      // from 35 on the filter is used as written.
      if (this.connection.getServerVersion() < 35) {
         versionFilter = Util.replace("(\"INTERNAL_VERSION\" in (2,3,6,7) or (\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4)) or (\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))) ", "\"DATA_TYPE\"", dataTypeCase);
      }

      // The condition now holds the name filters, a connector and the version filter, and ends in
      // a space ready for the join predicates or the order by.
      String condition = new StringBuffer().append(where).append(versionFilter).toString();
      this.requireFeature(284);
      // Three version tests shape the text: from 35 the view supplies DATA_TYPE and SQL_DATA_TYPE
      // directly; below 35 both are computed from dataTypeCase, IC is added to the from list and
      // join predicates on catalog, schema, table and column are appended. The SQL_DATA_TYPE case
      // folds codes, e.g. a DATE computed as 91 reports 9, interval code 104 reports 10, -9
      // reports -1, and a code such as 4 is repeated. The four scope and source columns are always
      // null.
      return statement_.executeQuery(new StringBuffer().append("select \"OC\".\"TABLE_CAT\",\"OC\".\"TABLE_SCHEM\",\"OC\".\"TABLE_NAME\",\"OC\".\"COLUMN_NAME\"").append(this.connection.getServerVersion() >= 35 ? ",\"OC\".\"DATA_TYPE\"" : new StringBuffer().append(",").append(dataTypeCase).toString()).append(",\"OC\".\"TYPE_NAME\",\"OC\".\"COLUMN_SIZE\",\"OC\".\"BUFFER_LENGTH\",\"OC\".\"DECIMAL_DIGITS\",\"OC\".\"NUM_PREC_RADIX\",\"OC\".\"NULLABLE\",").append(this.remarksColumn()).append(",").append(columnDef).append(this.connection.getServerVersion() >= 35 ? ",\"OC\".\"SQL_DATA_TYPE\"" : new StringBuffer().append(",case ").append(dataTypeCase).append(" when 91 then 9 when 92 then 9 when 93 then 9 when 101 then 10 when 102 then 10 when 103 then 10 when 104 then 10 when 105 then 10 when 106 then 10 when 107 then 10 when 108 then 10 when 109 then 10 when 110 then 10 when 111 then 10 when 112 then 10 when 113 then 10 when -9 then -1 else ").append(dataTypeCase).append(" end").toString()).append(",\"OC\".\"SQL_DATETIME_SUB\",\"OC\".\"CHAR_OCTET_LENGTH\",\"OC\".\"ORDINAL_POSITION\",\"OC\".\"IS_NULLABLE\",cast(null as varchar(128))as\"SCOPE_CATLOG\",cast(null as varchar(128))as\"SCOPE_SCHEMA\",cast(null as varchar(128))as\"SCOPE_TABLE\",cast(null as smallint)as\"SOURCE_DATA_TYPE\"from \"SELNERIO\".\"ODBC3_COLUMNS\" \"OC\" ").append(this.connection.getServerVersion() < 35 ? ",\"INFORMATION_SCHEMA\".\"COLUMNS\" \"IC\"" : "").append(condition).append(this.connection.getServerVersion() < 35 ? "and \"TABLE_CATALOG\"=\"OC\".\"TABLE_CAT\" and \"IC\".\"TABLE_SCHEMA\"=\"OC\".\"TABLE_SCHEM\" and \"IC\".\"TABLE_NAME\"=\"OC\".\"TABLE_NAME\" and \"IC\".\"COLUMN_NAME\"=\"OC\".\"COLUMN_NAME\" " : "").append(" order by \"OC\".\"TABLE_SCHEM\", \"OC\".\"TABLE_NAME\", \"OC\".\"ORDINAL_POSITION\"").toString());
   }

   /**
    * The call is rejected with -22041 only when both table names are null; if just one is null,
    * buildWhere drops that side's table filter and the other side alone narrows the keys.
    */
   public java.sql.ResultSet getCrossReference(String parentCatalog_, String parentSchema_, String parentTable_, String foreignCatalog_, String foreignSchema_, String foreignTable_) throws java.sql.SQLException {
      if (parentTable_ == null && foreignTable_ == null) {
         throw Util.error(-22041);
      } else {
         // All four filters use '=', so no wildcard handling applies; an empty schema string on
         // either side becomes a comparison with the current user.
         Object[][] searches = new Object[][] { { parentSchema_, "pktable_owner", "=", new Boolean(true) }, { parentTable_, "pktable_name", "=", new Boolean(false) }, { foreignSchema_, "fktable_owner", "=", new Boolean(true) }, { foreignTable_, "fktable_name", "=", new Boolean(false) } };
         java.sql.Statement statement = this.connection.createStatement();
         this.requireFeature(285);
         // Rows are ordered from the foreign-key side and by KEY_SEQ, so the columns of one
         // multi-column key appear together and in sequence.
         return statement.executeQuery(new StringBuffer().append("select \"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", \"PKTABLE_OWNER\" as \"PKTABLE_SCHEM\", \"PKTABLE_NAME\", \"PKCOLUMN_NAME\", \"FKTABLE_QUALIFIER\" as \"FKTABLE_CAT\", \"FKTABLE_OWNER\" as \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"FKCOLUMN_NAME\", \"KEY_SEQ\", \"UPDATE_RULE\", \"DELETE_RULE\", \"FK_NAME\", \"PK_NAME\", \"DEFERRABILITY\" from \"SELNERIO\".\"ODBC_FOREIGNKEYS\" ").append(this.buildWhere(searches, this.connection.getServerVersion())).append("order by \"FKTABLE_CAT\", \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"KEY_SEQ\"").toString());
      }
   }

   /**
    * Uses the connection's server type name when it has one, giving the fixed product prefix
    * followed by that name; only when it is null does the answer come from string info item 153,
    * and this path does not test isReady first.
    */
   public String getDatabaseProductName() throws java.sql.SQLException {
      String serverType = this.connection.getServerTypeName();
      if (serverType == null) {
         return this.connection.getMetaDataHelper().getStringInfo(153);
      } else {
         return new StringBuffer().append("Selnerio SQL ").append(serverType).toString();
      }
   }

   public String getDatabaseProductVersion() throws java.sql.SQLException {
      // Produces a zero-padded numeric part followed by the product name and a plain version; for
      // major 7, minor 6, release 12 and feature 2 the text is '07.06.0012 <name> 7.6.12b'.
      StringBuffer buffer = new StringBuffer(20);
      int major = this.connection.getMajorVersion();
      int minor = this.connection.getMinorVersion();
      int release = this.connection.getReleaseLevel();
      int feature = this.connection.getFeatureLevel();
      // Each padded digit is 48, the character '0', plus one decimal digit, so only the last two
      // digits of major and minor and the last four of release appear in the padded part; a major
      // of 123 shows as '23' here but as '123' after the name.
      buffer.append((char)(48 + major / 10 % 10));
      buffer.append((char)(48 + major % 10));
      buffer.append('.');
      buffer.append((char)(48 + minor / 10 % 10));
      buffer.append((char)(48 + minor % 10));
      buffer.append('.');
      buffer.append((char)(48 + release / 1000 % 10));
      buffer.append((char)(48 + release / 100 % 10));
      buffer.append((char)(48 + release / 10 % 10));
      buffer.append((char)(48 + release % 10));
      buffer.append(' ');
      // The product name is looked up again on every call, so a change in the connection's server
      // type name shows up here too.
      buffer.append(this.getDatabaseProductName());
      buffer.append(' ');
      buffer.append(major);
      buffer.append('.');
      buffer.append(minor);
      buffer.append('.');
      buffer.append(release);
      // A feature level of 1 appends 'a', 2 appends 'b' and so on; 0 or a negative level appends
      // nothing.
      if (feature > 0) {
         buffer.append((char)(feature - 1 + 97));
      }

      return buffer.toString();
   }

   /**
    * Not ready reports TRANSACTION_NONE; otherwise info item 23 must hold one of the four
    * isolation constants, or toIsolationLevel throws.
    */
   public int getDefaultTransactionIsolation() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return java.sql.Connection.TRANSACTION_NONE;
      } else {
         return this.toIsolationLevel(this.connection.getMetaDataHelper().getIntInfo(23));
      }
   }

   /**
    * Fixed driver version numbers that depend neither on the server nor on connection state.
    */
   public int getDriverMajorVersion() {
      return 3;
   }

   public int getDriverMinorVersion() {
      return 42;
   }

   public String getDriverName() throws java.sql.SQLException {
      return "selnerio";
   }

   /**
    * Built from Util's version constant plus its suffix, so it changes only when those do.
    */
   public String getDriverVersion() throws java.sql.SQLException {
      return new StringBuffer().append(Util.VERSION).append(Util.versionSuffix()).toString();
   }

   /**
    * Filters the foreign-key view by the referenced primary-key table, so the rows describe
    * foreign keys that point at table_; a null table is rejected with -22041.
    */
   public java.sql.ResultSet getExportedKeys(String catalog_, String schema_, String table_) throws java.sql.SQLException {
      if (table_ == null) {
         throw Util.error(-22041);
      } else {
         Object[][] searches = new Object[][] { { schema_, "pktable_owner", "=", new Boolean(true) }, { table_, "pktable_name", "=", new Boolean(false) } };
         java.sql.Statement statement_ = this.connection.createStatement();
         this.requireFeature(286);
         return statement_.executeQuery(new StringBuffer().append("select \"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", \"PKTABLE_OWNER\" as \"PKTABLE_SCHEM\", \"PKTABLE_NAME\", \"PKCOLUMN_NAME\", \"FKTABLE_QUALIFIER\" as \"FKTABLE_CAT\", \"FKTABLE_OWNER\" as \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"FKCOLUMN_NAME\", \"KEY_SEQ\", \"UPDATE_RULE\", \"DELETE_RULE\", \"FK_NAME\", \"PK_NAME\", \"DEFERRABILITY\" from \"SELNERIO\".\"ODBC_FOREIGNKEYS\" ").append(this.buildWhere(searches, this.connection.getServerVersion())).append("order by \"FKTABLE_CAT\", \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"KEY_SEQ\"").toString());
      }
   }

   public String getExtraNameCharacters() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return "";
      } else {
         return this.connection.getMetaDataHelper().getStringInfo(159);
      }
   }

   /**
    * The not-ready default is a double quote, the same quoting this class uses in its own SQL;
    * when ready, string info item 149 answers.
    */
   public String getIdentifierQuoteString() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return "\"";
      } else {
         return this.connection.getMetaDataHelper().getStringInfo(149);
      }
   }

   /**
    * Mirror of getExportedKeys: the filters apply to the foreign-key table's schema and name, and
    * the rows are ordered from the primary-key side instead.
    */
   public java.sql.ResultSet getImportedKeys(String catalog_, String schema_, String table_) throws java.sql.SQLException {
      if (table_ == null) {
         throw Util.error(-22041);
      } else {
         Object[][] searches = new Object[][] { { schema_, "fktable_owner", "=", new Boolean(true) }, { table_, "fktable_name", "=", new Boolean(false) } };
         java.sql.Statement statement_ = this.connection.createStatement();
         this.requireFeature(287);
         return statement_.executeQuery(new StringBuffer().append("select \"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", \"PKTABLE_OWNER\" as \"PKTABLE_SCHEM\", \"PKTABLE_NAME\", \"PKCOLUMN_NAME\", \"FKTABLE_QUALIFIER\" as \"FKTABLE_CAT\", \"FKTABLE_OWNER\" as \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"FKCOLUMN_NAME\", \"KEY_SEQ\", \"UPDATE_RULE\", \"DELETE_RULE\", \"FK_NAME\", \"PK_NAME\", \"DEFERRABILITY\" from \"SELNERIO\".\"ODBC_FOREIGNKEYS\" ").append(this.buildWhere(searches, this.connection.getServerVersion())).append("order by \"PKTABLE_CAT\", \"PKTABLE_SCHEM\", \"PKTABLE_NAME\", \"KEY_SEQ\"").toString());
      }
   }

   /**
    * Schema and table match with '='; approximate_ does not enter the query, and unique_ only adds
    * a filter.
    */
   public java.sql.ResultSet getIndexInfo(String catalog_, String schema_, String table_, boolean unique_, boolean approximate_) throws java.sql.SQLException {
      Object[][] searches = new Object[][] { { schema_, "table_owner", "=", new Boolean(true) }, { table_, "table_name", "=", new Boolean(false) } };
      String where = this.buildWhere(searches, this.connection.getServerVersion());
      String uniqueFilter;
      // With unique_ set, rows whose non_unique is 0 or null are kept. The connector depends on
      // whether buildWhere produced a clause, so with no schema and no table the text starts
      // 'where (non_unique = 0 ...'.
      if (unique_) {
         if (where.length() == 0) {
            uniqueFilter = "where ";
         } else {
            uniqueFilter = "and ";
         }

         uniqueFilter = new StringBuffer().append(uniqueFilter).append("(non_unique = 0 or non_unique is null) ").toString();
      } else {
         uniqueFilter = "";
      }

      java.sql.Statement statement_ = this.connection.createStatement();
      this.requireFeature(288);
      // SEQ_IN_INDEX and COLLATION are renamed to ORDINAL_POSITION and ASC_OR_DESC, and the order
      // by refers to the renamed ORDINAL_POSITION.
      return statement_.executeQuery(new StringBuffer().append("select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", \"TABLE_OWNER\" as \"TABLE_SCHEM\", \"TABLE_NAME\", \"NON_UNIQUE\", \"INDEX_QUALIFIER\", \"INDEX_NAME\", \"TYPE\", \"SEQ_IN_INDEX\" as \"ORDINAL_POSITION\", \"COLUMN_NAME\", \"COLLATION\" as \"ASC_OR_DESC\", \"CARDINALITY\", \"PAGES\", \"FILTER_CONDITION\" from \"SELNERIO\".\"ODBC_STATISTICS\" ").append(where).append(uniqueFilter).append("order by \"NON_UNIQUE\", \"TYPE\", \"INDEX_NAME\", \"ORDINAL_POSITION\", \"TABLE_SCHEM\", \"TABLE_NAME\"").toString());
   }

   /**
    * The getMax methods share one shape: 0 when not ready, otherwise the integer info item named
    * in the call; getMaxConnections and getMaxStatements skip the lookup and always return 0.
    */
   public int getMaxBinaryLiteralLength() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(37);
      }
   }

   public int getMaxCatalogNameLength() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(38);
      }
   }

   public int getMaxCharLiteralLength() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(39);
      }
   }

   public int getMaxColumnNameLength() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(40);
      }
   }

   public int getMaxColumnsInGroupBy() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(41);
      }
   }

   public int getMaxColumnsInIndex() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(42);
      }
   }

   public int getMaxColumnsInOrderBy() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(43);
      }
   }

   public int getMaxColumnsInSelect() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(44);
      }
   }

   public int getMaxColumnsInTable() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(45);
      }
   }

   public int getMaxConnections() throws java.sql.SQLException {
      return 0;
   }

   public int getMaxCursorNameLength() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(46);
      }
   }

   public int getMaxIndexLength() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(48);
      }
   }

   public int getMaxProcedureNameLength() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(50);
      }
   }

   public int getMaxRowSize() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(51);
      }
   }

   public int getMaxSchemaNameLength() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(52);
      }
   }

   /**
    * The not-ready default here is 128, not the 0 used by the other limits.
    */
   public int getMaxStatementLength() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 128;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(53);
      }
   }

   public int getMaxStatements() throws java.sql.SQLException {
      return 0;
   }

   public int getMaxTableNameLength() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(54);
      }
   }

   public int getMaxTablesInSelect() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(55);
      }
   }

   public int getMaxUserNameLength() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return 0;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(56);
      }
   }

   // Joins the names whose bit is set in the mask, lowest bit first.
   private String listFunctions(int flags_, String[] names_) {
      // Bit i of the mask selects names_[i]; scanning stops after 32 bits or at the end of names_,
      // whichever comes first. With mask 5, binary 101, and the numeric names the result is
      // 'ABS,ASIN'; mask 0 gives an empty string.
      int bits = flags_;
      int count = 0;
      String list = "";

      // Shifting bits right each pass brings the next bit to position 0, while i, advanced at the
      // end of the body, indexes the matching name.
      for (int i = 0; i < 32 && i < names_.length; bits >>= 1) {
         if ((bits & 1) == 1) {
            // count only decides whether a comma is needed, so the list never starts or ends with
            // a separator.
            if (count > 0) {
               list = new StringBuffer().append(list).append(",").toString();
            }

            list = new StringBuffer().append(list).append(names_[i]).toString();
            ++count;
         }

         ++i;
      }

      return list;
   }

   public String getNumericFunctions() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return "";
      } else {
         // Info item 59 is read as a bit mask over the 24 names listed, in that order; bits beyond
         // the list are ignored.
         return this.listFunctions(this.connection.getMetaDataHelper().getIntInfo(59), new String[] { "ABS", "ACOS", "ASIN", "ATAN", "ATAN2", "CEILING", "COS", "COT", "EXP", "FLOOR", "LOG", "MOD", "SIGN", "SIN", "SQRT", "TAN", "PI", "RAND", "DEGREES", "LOG10", "POWER", "RADIANS", "ROUND", "TRUNCATE" });
      }
   }

   /**
    * Unlike getExportedKeys, a null table is not rejected here: buildWhere drops the filter and
    * every primary key in the view is returned, sorted by column name rather than by KEY_SEQ.
    */
   public java.sql.ResultSet getPrimaryKeys(String catalog_, String schema_, String table_) throws java.sql.SQLException {
      Object[][] searches = new Object[][] { { schema_, "table_owner", "=", new Boolean(true) }, { table_, "table_name", "=", new Boolean(false) } };
      java.sql.Statement stmt = this.connection.createStatement();
      this.requireFeature(289);
      return stmt.executeQuery(new StringBuffer().append("select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", \"TABLE_OWNER\" as \"TABLE_SCHEM\", \"TABLE_NAME\", \"COLUMN_NAME\", \"KEY_SEQ\", \"PK_NAME\" from \"SELNERIO\".\"ODBC_PRIMARYKEYS\" ").append(this.buildWhere(searches, this.connection.getServerVersion())).append("order by \"COLUMN_NAME\"").toString());
   }

   public java.sql.ResultSet getProcedureColumns(String catalog_, String schemaPattern_, String procedureNamePattern_, String columnNamePattern_) throws java.sql.SQLException {
      // All three filters use 'like', so a null or '%' argument is dropped, a pattern without
      // wildcards becomes '=', and a pattern such as 'NAME%' may become begins() on servers from
      // 45 on.
      String where = this.buildWhere(new Object[][] { { schemaPattern_, "procedure_schem", "like", new Boolean(true) }, { procedureNamePattern_, "procedure_name", "like", new Boolean(false) }, { columnNamePattern_, "column_name", "like", new Boolean(false) } }, this.connection.getServerVersion());
      String condition;
      // The version filter is appended after the name filters, with the connector chosen as in
      // getBestRowIdentifier.
      if (where.length() == 0) {
         condition = new StringBuffer().append(where).append("where ").toString();
      } else {
         condition = new StringBuffer().append(where).append("and ").toString();
      }

      condition = new StringBuffer().append(condition).append("(\"INTERNAL_VERSION\" in (2,3,6,7) or (\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4)) or (\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))) ").toString();
      // The same condition string is applied to both the result-column view and the parameter
      // view, combined with UNION, so both halves are filtered alike; REMARKS is qualified with
      // each view's name. Sorting is by schema and procedure name only, so this query fixes no
      // order among one procedure's columns.
      String query = new StringBuffer().append("select \"PROCEDURE_CAT\", \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\", \"COLUMN_NAME\", \"COLUMN_TYPE\", \"DATA_TYPE\", \"TYPE_NAME\", \"PRECISION\", \"BUFFER_LENGTH\" as \"LENGTH\", \"DECIMAL_DIGITS\" as \"SCALE\", \"NUM_PREC_RADIX\" as \"RADIX\", \"NULLABLE\", \"SELNERIO\".\"ODBC3_PROCRESCOLS\".\"REMARKS\" from \"SELNERIO\".\"ODBC3_PROCRESCOLS\" ").append(condition).append("union select \"PROCEDURE_CAT\", \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\", \"COLUMN_NAME\", \"COLUMN_TYPE\", \"DATA_TYPE\", \"TYPE_NAME\", \"PRECISION\", \"BUFFER_LENGTH\" as \"LENGTH\", \"DECIMAL_DIGITS\" as \"SCALE\", \"NUM_PREC_RADIX\" as \"RADIX\", \"NULLABLE\", \"SELNERIO\".\"ODBC3_PROCPARAMS\".\"REMARKS\" from \"SELNERIO\".\"ODBC3_PROCPARAMS\" ").append(condition).append("order by \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\"").toString();
      java.sql.Statement statement_ = this.connection.createStatement();
      this.requireFeature(290);
      return statement_.executeQuery(query);
   }

   public String getProcedureTerm() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return "";
      } else {
         return this.connection.getMetaDataHelper().getStringInfo(116);
      }
   }

   public java.sql.ResultSet getProcedures(String catalog_, String schemaPattern_, String procedureNamePattern_) throws java.sql.SQLException {
      Object[][] searches = new Object[][] { { schemaPattern_, "procedure_schem", "like", new Boolean(true) }, { procedureNamePattern_, "procedure_name", "like", new Boolean(false) } };
      java.sql.Statement statement_ = this.connection.createStatement();
      this.requireFeature(291);
      // Here requireFeature runs before buildWhere, but as elsewhere it still precedes
      // executeQuery.
      String where = this.buildWhere(searches, this.connection.getServerVersion());
      // remarksColumn picks REMARKS or REMARKS_U by server version and turns null remarks into
      // empty strings.
      return statement_.executeQuery(new StringBuffer().append("select \"PROCEDURE_CAT\", \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\", \"NUM_INPUT_PARAMS\", \"NUM_OUTPUT_PARAMS\", \"NUM_RESULT_SETS\", ").append(this.remarksColumn()).append(", \"PROCEDURE_TYPE\" from \"SELNERIO\".\"ODBC3_PROCEDURES\" ").append(where).append("order by \"PROCEDURE_SCHEM\",\"PROCEDURE_NAME\"").toString());
   }

   public String getSQLKeywords() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return "";
      } else {
         return this.connection.getMetaDataHelper().getStringInfo(161);
      }
   }

   public String getSchemaTerm() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return "";
      } else {
         return this.connection.getMetaDataHelper().getStringInfo(114);
      }
   }

   public java.sql.ResultSet getSchemas() throws java.sql.SQLException {
      java.sql.Statement statement_ = this.connection.createStatement();
      String query;
      // Below 35 schema names are derived from object usage, taking OBJECT_NAME for schema objects
      // and OBJECT_SCHEMA for the rest; from 35 to 39 they come from EXT_SCHEMAS; both forms also
      // add 'SYSTEM' when the TABLES view lists a table in that schema. From 40 on EXT_SCHEMAS is
      // used alone, and distinct removes repeated names.
      if (this.connection.getServerVersion() < 35) {
         query = "select distinct case when \"OBJECT_TYPE\" = \'SCHEMA\' then \"OBJECT_NAME\" else \"OBJECT_SCHEMA\" end as \"TABLE_SCHEM\" from \"INFORMATION_SCHEMA\".\"EXT_OBJECT_IDENT_USAGE\" where \"OBJECT_SCHEMA\" is not null union select \'SYSTEM\' from \"SYSTEM\".\"ONEROW\" where exists (select * from \"INFORMATION_SCHEMA\".\"TABLES\" where \"TABLE_SCHEMA\"=\'SYSTEM\') order by \"TABLE_SCHEM\"";
      } else if (this.connection.getServerVersion() < 40) {
         query = "select distinct \"SCHEMA_NAME\" as \"TABLE_SCHEM\" from \"INFORMATION_SCHEMA\".\"EXT_SCHEMAS\" union select \'SYSTEM\' from \"SYSTEM\".\"ONEROW\" where exists (select * from \"INFORMATION_SCHEMA\".\"TABLES\" where \"TABLE_SCHEMA\"=\'SYSTEM\') order by \"TABLE_SCHEM\"";
      } else {
         query = "select distinct \"SCHEMA_NAME\" as \"TABLE_SCHEM\" from \"INFORMATION_SCHEMA\".\"EXT_SCHEMAS\" order by \"TABLE_SCHEM\"";
      }

      this.requireFeature(292);
      return statement_.executeQuery(query);
   }

   public String getSearchStringEscape() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return "";
      } else {
         return this.connection.getMetaDataHelper().getStringInfo(110);
      }
   }

   public String getStringFunctions() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return "";
      } else {
         // Info item 74 is read as a mask over the 24 string function names, in order.
         return this.listFunctions(this.connection.getMetaDataHelper().getIntInfo(74), new String[] { "CONCAT", "INSERT", "LEFT", "LTRIM", "LENGTH", "LOCATE", "LCASE", "REPEAT", "REPLACE", "RIGHT", "RTRIM", "SUBSTRING", "UCASE", "ASCII", "CHAR", "DIFFERENCE", "LOCATE_2", "SOUNDEX", "SPACE", "BIT_LENGTH", "CHAR_LENGTH", "CHARACTER_LENGTH", "OCTET_LENGTH", "POSITION" });
      }
   }

   public String getSystemFunctions() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return "";
      } else {
         // Only the lowest three bits of info item 76 can matter, since the list has three names;
         // a mask of 4 yields 'IFNULL'.
         return this.listFunctions(this.connection.getMetaDataHelper().getIntInfo(76), new String[] { "USER", "DATABASE", "IFNULL" });
      }
   }

   public java.sql.ResultSet getTablePrivileges(String catalog_, String schemaPattern_, String tableNamePattern_) throws java.sql.SQLException {
      // Both schema and table name are patterns here, unlike getIndexInfo and getPrimaryKeys,
      // which compare with '='.
      Object[][] searches = new Object[][] { { schemaPattern_, "table_owner", "like", new Boolean(true) }, { tableNamePattern_, "table_name", "like", new Boolean(false) } };
      java.sql.Statement statement_ = this.connection.createStatement();
      this.requireFeature(293);
      return statement_.executeQuery(new StringBuffer().append("select \"TABLE_QUALIFIER\" as \"TABLE_CAT\", \"TABLE_OWNER\" as \"TABLE_SCHEM\", \"TABLE_NAME\", \"GRANTOR\", \"GRANTEE\", \"PRIVILEGE\", \"IS_GRANTABLE\" from \"SELNERIO\".\"ODBC_TABLEPRIVS\" ").append(this.buildWhere(searches, this.connection.getServerVersion())).append("order by \"TABLE_SCHEM\", \"TABLE_NAME\", \"PRIVILEGE\"").toString());
   }

   public java.sql.ResultSet getTableTypes() throws java.sql.SQLException {
      java.sql.Statement statement_ = this.connection.createStatement();
      this.requireFeature(294);
      return statement_.executeQuery("select \"TABLE_TYPE\" from \"SELNERIO\".\"ODBC_TABLE_TYPES\" order by \"TABLE_TYPE\"");
   }

   public java.sql.ResultSet getTables(String catalog_, String schemaPattern_, String tableNamePattern_, String[] types_) throws java.sql.SQLException {
      Object[][] searches = new Object[][] { { schemaPattern_, "table_owner", "like", new Boolean(true) }, { tableNamePattern_, "table_name", "like", new Boolean(false) } };
      String select = new StringBuffer().append("select \"TABLE_QUALIFIER\" as \"TABLE_CAT\",\"TABLE_OWNER\" as \"TABLE_SCHEM\", \"TABLE_NAME\",\"TABLE_TYPE\", ").append(this.remarksColumn()).append(",cast(null as varchar(128)) as \"TYPE_CAT\" ,cast(null as varchar(128)) as \"TYPE_SCHEM\" ,cast(null as varchar(128)) as \"TYPE_NAME\" ,cast(null as varchar(128)) as \"SELF_REFERENCING_COL_NAME\" ,cast(null as varchar(128)) as \"REF_GENERATION\" from \"SELNERIO\".\"ODBC_TABLES\" ").toString();
      String where = this.buildWhere(searches, this.connection.getServerVersion());
      String query = new StringBuffer().append(select).append(where).toString();
      // types_ null means no type filter; otherwise each non-null entry is quoted through
      // escapeQuotes and added to an IN list.
      if (types_ != null) {
         boolean first = true;

         for (int i = 0; i < types_.length; ++i) {
            if (types_[i] != null) {
               // first stays true until the first non-null type, which opens the list with the
               // right connector; later entries add a comma and a quoted name. For {"TABLE", null,
               // "VIEW"} with a table pattern the text becomes "and table_type in('TABLE','VIEW')
               // ".
               if (first) {
                  String connector;
                  if (where.length() == 0) {
                     connector = "where ";
                  } else {
                     connector = "and ";
                  }

                  query = new StringBuffer().append(query).append(connector).toString();
                  query = new StringBuffer().append(query).append("table_type in('").append(this.escapeQuotes(types_[i])).append("'").toString();
                  first = false;
               } else {
                  query = new StringBuffer().append(query).append(",'").append(this.escapeQuotes(types_[i])).append("'").toString();
               }
            }
         }

         // Closes the IN list only if one was opened; an empty array, or one holding only nulls,
         // leaves the query without a type filter.
         if (!first) {
            query = new StringBuffer().append(query).append(") ").toString();
         }
      }

      query = new StringBuffer().append(query).append("order by table_type, table_schem, table_name").toString();
      java.sql.Statement statement = this.connection.createStatement();
      this.requireFeature(295);
      return statement.executeQuery(query);
   }

   public String getTimeDateFunctions() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return "";
      } else {
         // Only bits 0 through 20 of info item 148 select names, since the list holds 21 entries.
         return this.listFunctions(this.connection.getMetaDataHelper().getIntInfo(148), new String[] { "NOW", "CURDATE", "DAYOFMONTH", "DAYOFWEEK", "DAYOFYEAR", "MONTH", "QUARTER", "WEEK", "YEAR", "CURTIME", "HOUR", "MINUTE", "SECOND", "TIMESTAMPADD", "TIMESTAMPDIFF", "DAYNAME", "MONTHNAME", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "EXTRACT" });
      }
   }

   public java.sql.ResultSet getTypeInfo() throws java.sql.SQLException {
      java.sql.Statement stmt = this.connection.createStatement();
      // Codes 101 to 113 and -92 to -80 are treated as interval types and get the prefix INTERVAL
      // followed by an opening quote; any other code keeps the view's LITERAL_PREFIX.
      String str_literal_prefix = "case when data_type>=101 and data_type<=113 or data_type>=-92 and data_type<=-80 then \'INTERVAL \'\'\' else \"LITERAL_PREFIX\" end \"LITERAL_PREFIX\"";
      // Each interval code pair maps to a closing quote plus a qualifier; for example code 104 or
      // -84 yields the suffix ' HOUR(8), and 110 or -89 yields ' DAY(7) TO SECOND(9). Other codes
      // keep the view's LITERAL_SUFFIX.
      String str_literal_suffix = "case when data_type=-92 or data_type=113 then \'\'\' MINUTE(10) TO SECOND(9)\'when data_type=-91 or data_type=112 then \'\'\' HOUR(8) TO SECOND(9)\'when data_type=-90 or data_type=111 then \'\'\' HOUR(8) TO MINUTE\'when data_type=-89 or data_type=110 then \'\'\' DAY(7) TO SECOND(9)\'when data_type=-88 or data_type=109 then \'\'\' DAY(7) TO MINUTE\'when data_type=-87 or data_type=108 then \'\'\' DAY(7) TO HOUR\'when data_type=-82 or data_type=107 then \'\'\' YEAR(7) TO MONTH\'when data_type=-86 or data_type=106 then \'\'\' SECOND(12,9)\'when data_type=-85 or data_type=105 then \'\'\' MINUTE(10)\'when data_type=-84 or data_type=104 then \'\'\' HOUR(8)\'when data_type=-83 or data_type=103 then \'\'\' DAY(7)\'when data_type=-81 or data_type=102 then \'\'\' MONTH(7)\'when data_type=-80 or data_type=101 then \'\'\' YEAR(7)\'else \"LITERAL_SUFFIX\" end \"LITERAL_SUFFIX\"";
      this.requireFeature(296);
      // From version 40 the view's own literal columns are selected and below 40 the computed
      // ones; COLUMN_SIZE appears as PRECISION and AUTO_UNIQUE_VALUE as AUTO_INCREMENT, and rows
      // are sorted by DATA_TYPE, INTERNAL_TYPEORDER and name, with INTERNAL_TYPEORDER left in the
      // result as an extra column.
      return stmt.executeQuery(new StringBuffer().append("select \"TYPE_NAME\", \"DATA_TYPE\", \"COLUMN_SIZE\" as \"PRECISION\", ").append(this.connection.getServerVersion() >= 40 ? "\"LITERAL_PREFIX\"" : str_literal_prefix).append(", ").append(this.connection.getServerVersion() >= 40 ? "\"LITERAL_SUFFIX\"" : str_literal_suffix).append(", \"CREATE_PARAMS\", \"NULLABLE\", \"CASE_SENSITIVE\", \"SEARCHABLE\", \"UNSIGNED_ATTRIBUTE\", \"FIXED_PREC_SCALE\", \"AUTO_UNIQUE_VALUE\" as \"AUTO_INCREMENT\", \"LOCAL_TYPE_NAME\", \"MINIMUM_SCALE\", \"MAXIMUM_SCALE\", \"SQL_DATA_TYPE\", \"SQL_DATETIME_SUB\", \"NUM_PREC_RADIX\", \"INTERNAL_TYPEORDER\" from \"SELNERIO\".\"ODBC3_GETTYPEINFO\" where ").append("(\"INTERNAL_VERSION\" in (2,3,6,7) or (\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4)) or (\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))) ").append(" order by \"DATA_TYPE\",\"INTERNAL_TYPEORDER\",\"TYPE_NAME\"").toString());
   }

   /**
    * The URL and, below, the user name come straight from the connection with no readiness test.
    */
   public String getURL() throws java.sql.SQLException {
      return this.connection.getUrl();
   }

   public String getUserName() throws java.sql.SQLException {
      return this.connection.getUserName();
   }

   public java.sql.ResultSet getVersionColumns(String catalog_, String schema_, String table_) throws java.sql.SQLException {
      // Always an empty result with the eight special-column names, because 'where 1 = 2' matches
      // nothing; the catalog, schema and table arguments are not used.
      String query = "select \"SCOPE\", \"COLUMN_NAME\", \"DATA_TYPE\", \"TYPE_NAME\", \"COLUMN_SIZE\", \"BUFFER_LENGTH\", \"DECIMAL_DIGITS\", \"PSEUDO_COLUMN\" from \"SELNERIO\".\"ODBC3_SPECCOLUMNS\" where 1 = 2";
      java.sql.Statement statement_ = this.connection.createStatement();
      this.requireFeature(297);
      return statement_.executeQuery(query);
   }

   /**
    * Defaults to true when not ready; when ready, info item 10 must equal 1.
    */
   public boolean isCatalogAtStart() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return true;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(10) == 1;
      }
   }

   public boolean isReadOnly() throws java.sql.SQLException {
      return this.connection.isReadOnly();
   }

   /**
    * True only when info item 12 equals 0; any other value gives false.
    */
   public boolean nullPlusNonNullIsNull() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(12) == 0;
      }
   }

   /**
    * Info item 58 is shared by the four null-ordering methods, with values 4, 2, 0 and 1 answering
    * at end, at start, high and low, so when ready at most one of them is true; when not ready
    * only this method returns true.
    */
   public boolean nullsAreSortedAtEnd() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return true;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(58) == 4;
      }
   }

   public boolean nullsAreSortedAtStart() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(58) == 2;
      }
   }

   public boolean nullsAreSortedHigh() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(58) == 0;
      }
   }

   public boolean nullsAreSortedLow() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(58) == 1;
      }
   }

   /**
    * Info item 155 serves the unquoted-identifier methods and item 61 the quoted ones; in both, 1
    * answers upper case, 2 lower case, and 3 or 4 mixed case.
    */
   public boolean storesLowerCaseIdentifiers() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(155) == 2;
      }
   }

   public boolean storesLowerCaseQuotedIdentifiers() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(61) == 2;
      }
   }

   public boolean storesMixedCaseIdentifiers() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         int i = this.connection.getMetaDataHelper().getIntInfo(155);
         return i == 4 || i == 3;
      }
   }

   public boolean storesMixedCaseQuotedIdentifiers() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         int i = this.connection.getMetaDataHelper().getIntInfo(61);
         return i == 4 || i == 3;
      }
   }

   public boolean storesUpperCaseIdentifiers() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(155) == 1;
      }
   }

   public boolean storesUpperCaseQuotedIdentifiers() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(61) == 1;
      }
   }

   /**
    * Info item 62 is compared against rising thresholds 1, 4 and 8, so a value that answers full
    * also answers intermediate and entry level; a value of 5 gives entry and intermediate but not
    * full.
    */
   public boolean supportsANSI92EntryLevelSQL() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(62) >= 1;
      }
   }

   public boolean supportsANSI92FullSQL() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(62) >= 8;
      }
   }

   public boolean supportsANSI92IntermediateSQL() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(62) >= 4;
      }
   }

   public boolean supportsAlterTableWithAddColumn() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         // Info item 6 is a bit mask: bit 32 answers add column, and either bit of 3072, that is
         // 1024 or 2048, answers drop column.
         return (this.connection.getMetaDataHelper().getIntInfo(6) & 32) != 0;
      }
   }

   public boolean supportsAlterTableWithDropColumn() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return (this.connection.getMetaDataHelper().getIntInfo(6) & 3072) != 0;
      }
   }

   public boolean supportsCatalogsInDataManipulation() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         // The five catalog-usage methods test bits 1, 2, 4, 8 and 16 of info item 11, and the
         // five schema-usage methods further down test the same bits of item 120.
         return (this.connection.getMetaDataHelper().getIntInfo(11) & 1) != 0;
      }
   }

   public boolean supportsCatalogsInIndexDefinitions() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return (this.connection.getMetaDataHelper().getIntInfo(11) & 8) != 0;
      }
   }

   public boolean supportsCatalogsInPrivilegeDefinitions() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return (this.connection.getMetaDataHelper().getIntInfo(11) & 16) != 0;
      }
   }

   public boolean supportsCatalogsInProcedureCalls() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return (this.connection.getMetaDataHelper().getIntInfo(11) & 2) != 0;
      }
   }

   public boolean supportsCatalogsInTableDefinitions() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return (this.connection.getMetaDataHelper().getIntInfo(11) & 4) != 0;
      }
   }

   public boolean supportsColumnAliasing() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return (this.connection.getMetaDataHelper().getIntInfo(92) & 1) != 0;
      }
   }

   public boolean supportsConvert() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         // The no-argument form only tests bit 1 of info item 130, independent of the per-type
         // masks used by supportsConvert(int, int).
         return (this.connection.getMetaDataHelper().getIntInfo(130) & 1) != 0;
      }
   }

   // Bit that marks a target type in the server's conversion masks.
   private int convertMask(int type_) {
      // Each recognised java.sql.Types code maps to its own single bit, all below bit 31, so one
      // int mask can hold every target; any other code maps to 0 and can never match.
      switch (type_) {
      case Types.BIT:
         return 4096;
      case Types.TINYINT:
         return 8192;
      case Types.BIGINT:
         return 16384;
      case Types.LONGVARBINARY:
         return 262144;
      case Types.VARBINARY:
         return 2048;
      case Types.BINARY:
         return 1024;
      case Types.LONGVARCHAR:
         return 512;
      case Types.CHAR:
         return 1;
      case Types.NUMERIC:
         return 2;
      case Types.DECIMAL:
         return 4;
      case Types.INTEGER:
         return 8;
      case Types.SMALLINT:
         return 16;
      case Types.FLOAT:
         return 32;
      case Types.REAL:
         return 64;
      case Types.DOUBLE:
         return 128;
      case Types.VARCHAR:
         return 256;
      case Types.DATE:
         return 32768;
      case Types.TIME:
         return 65536;
      case Types.TIMESTAMP:
         return 131072;
      default:
         return 0;
      }
   }

   // Info item that holds the conversion mask for a source type.
   private int convertInfoType(int dataType_) {
      // Every listed source type has a non-zero item id, so 0 from the default branch is what
      // supportsConvert reads as an unknown source.
      switch (dataType_) {
      case Types.BIT:
         return 121;
      case Types.TINYINT:
         return 129;
      case Types.BIGINT:
         return 138;
      case Types.LONGVARBINARY:
         return 122;
      case Types.VARBINARY:
         return 128;
      case Types.BINARY:
         return 127;
      case Types.LONGVARCHAR:
         return 123;
      case Types.CHAR:
         return 146;
      case Types.NUMERIC:
         return 143;
      case Types.DECIMAL:
         return 139;
      case Types.INTEGER:
         return 142;
      case Types.SMALLINT:
         return 145;
      case Types.FLOAT:
         return 141;
      case Types.REAL:
         return 144;
      case Types.DOUBLE:
         return 140;
      case Types.VARCHAR:
         return 147;
      case Types.DATE:
         return 135;
      case Types.TIME:
         return 136;
      case Types.TIMESTAMP:
         return 137;
      default:
         return 0;
      }
   }

   public boolean supportsConvert(int fromType_, int toType_) throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         // Tracing supportsConvert(Types.INTEGER, Types.VARCHAR): the source maps to info item
         // 142, the target to bit 256, and the answer is true only if item 142 has that bit set.
         boolean fromSupported = false;
         boolean toSupported = false;
         int mask = 0;
         // A NULL source skips the lookup and uses Integer.MAX_VALUE, which has every bit below 31
         // set, so any mapped target passes; an unmapped source leaves fromSupported false and the
         // mask at 0, so the answer is false.
         if (fromType_ == Types.NULL || this.convertInfoType(fromType_) > 0) {
            fromSupported = true;
            if (fromType_ != Types.NULL) {
               mask = this.connection.getMetaDataHelper().getIntInfo(this.convertInfoType(fromType_));
            } else {
               mask = Integer.MAX_VALUE;
            }
         }

         // A NULL target is always accepted, while an unmapped target's bit of 0 never matches any
         // mask.
         if (toType_ == Types.NULL || (mask & this.convertMask(toType_)) != 0) {
            toSupported = true;
         }

         return fromSupported && toSupported;
      }
   }

   /**
    * Returns true whenever the connection is ready, without consulting any info item.
    */
   public boolean supportsCoreSQLGrammar() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return true;
      }
   }

   public boolean supportsCorrelatedSubqueries() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return (this.connection.getMetaDataHelper().getIntInfo(75) & 16) != 0;
      }
   }

   public boolean supportsDataDefinitionAndDataManipulationTransactions() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(77) == 2;
      }
   }

   public boolean supportsDataManipulationTransactionsOnly() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(77) == 1;
      }
   }

   public boolean supportsDifferentTableCorrelationNames() throws java.sql.SQLException {
      return false;
   }

   public boolean supportsExpressionsInOrderBy() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(96) == 1;
      }
   }

   public boolean supportsExtendedSQLGrammar() throws java.sql.SQLException {
      return true;
   }

   /**
    * Info item 60 serves three methods: any non-zero value answers supportsLimitedOuterJoins and
    * supportsOuterJoins, and bit 4 alone answers full outer joins.
    */
   public boolean supportsFullOuterJoins() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return (this.connection.getMetaDataHelper().getIntInfo(60) & 4) != 0;
      }
   }

   /**
    * Info item 33: any non-zero value means group by is supported, 2 answers beyond-select and 3
    * unrelated, so those two are never both true.
    */
   public boolean supportsGroupBy() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(33) != 0;
      }
   }

   public boolean supportsGroupByBeyondSelect() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(33) == 2;
      }
   }

   public boolean supportsGroupByUnrelated() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(33) == 3;
      }
   }

   public boolean supportsIntegrityEnhancementFacility() throws java.sql.SQLException {
      return true;
   }

   public boolean supportsLikeEscapeClause() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         // Any non-zero value of info item 100 reports support.
         return this.connection.getMetaDataHelper().getIntInfo(100) != 0;
      }
   }

   public boolean supportsLimitedOuterJoins() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(60) != 0;
      }
   }

   public boolean supportsMinimumSQLGrammar() throws java.sql.SQLException {
      return true;
   }

   /**
    * These answers are constants, independent of connection readiness and of the info items that
    * the stores...Identifiers methods read.
    */
   public boolean supportsMixedCaseIdentifiers() throws java.sql.SQLException {
      return false;
   }

   public boolean supportsMixedCaseQuotedIdentifiers() throws java.sql.SQLException {
      return true;
   }

   public boolean supportsMultipleResultSets() throws java.sql.SQLException {
      return false;
   }

   public boolean supportsMultipleTransactions() throws java.sql.SQLException {
      return true;
   }

   public boolean supportsNonNullableColumns() throws java.sql.SQLException {
      return true;
   }

   /**
    * Cursors are reported closed across commit and rollback while statements stay open, in line
    * with the CLOSE_CURSORS_AT_COMMIT holdability reported further down.
    */
   public boolean supportsOpenCursorsAcrossCommit() throws java.sql.SQLException {
      return false;
   }

   public boolean supportsOpenCursorsAcrossRollback() throws java.sql.SQLException {
      return false;
   }

   public boolean supportsOpenStatementsAcrossCommit() throws java.sql.SQLException {
      return true;
   }

   public boolean supportsOpenStatementsAcrossRollback() throws java.sql.SQLException {
      return true;
   }

   public boolean supportsOrderByUnrelated() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(106) != 0;
      }
   }

   public boolean supportsOuterJoins() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return this.connection.getMetaDataHelper().getIntInfo(60) != 0;
      }
   }

   public boolean supportsPositionedDelete() throws java.sql.SQLException {
      return true;
   }

   public boolean supportsPositionedUpdate() throws java.sql.SQLException {
      return true;
   }

   public boolean supportsSchemasInDataManipulation() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return (this.connection.getMetaDataHelper().getIntInfo(120) & 1) != 0;
      }
   }

   public boolean supportsSchemasInIndexDefinitions() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return (this.connection.getMetaDataHelper().getIntInfo(120) & 8) != 0;
      }
   }

   public boolean supportsSchemasInPrivilegeDefinitions() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return (this.connection.getMetaDataHelper().getIntInfo(120) & 16) != 0;
      }
   }

   public boolean supportsSchemasInProcedureCalls() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return (this.connection.getMetaDataHelper().getIntInfo(120) & 2) != 0;
      }
   }

   public boolean supportsSchemasInTableDefinitions() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         return (this.connection.getMetaDataHelper().getIntInfo(120) & 4) != 0;
      }
   }

   public boolean supportsSelectForUpdate() throws java.sql.SQLException {
      return true;
   }

   public boolean supportsStoredProcedures() throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         // Info item 108 must equal exactly 1.
         return this.connection.getMetaDataHelper().getIntInfo(108) == 1;
      }
   }

   public boolean supportsSubqueriesInComparisons() throws java.sql.SQLException {
      return true;
   }

   public boolean supportsSubqueriesInExists() throws java.sql.SQLException {
      return true;
   }

   public boolean supportsSubqueriesInIns() throws java.sql.SQLException {
      return true;
   }

   public boolean supportsSubqueriesInQuantifieds() throws java.sql.SQLException {
      return true;
   }

   public boolean supportsTableCorrelationNames() throws java.sql.SQLException {
      return true;
   }

   public boolean supportsTransactionIsolationLevel(int level_) throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         return false;
      } else {
         // level_ is accepted only if it is positive and every bit it sets is also set in info
         // item 78. With a mask of 10, levels 2 and 8 are true, 4 is false, 6 is false because bit
         // 4 is missing, and 0 is false through the positivity test.
         return (level_ & this.connection.getMetaDataHelper().getIntInfo(78)) != level_ ? false : level_ > 0;
      }
   }

   public boolean supportsTransactions() throws java.sql.SQLException {
      return true;
   }

   public boolean supportsUnion() throws java.sql.SQLException {
      return true;
   }

   public boolean supportsUnionAll() throws java.sql.SQLException {
      return true;
   }

   public boolean usesLocalFilePerTable() throws java.sql.SQLException {
      return false;
   }

   public boolean usesLocalFiles() throws java.sql.SQLException {
      return false;
   }

   /**
    * Accepts the three JDBC result-set type constants and rejects any other value with error
    * -22059 carrying that value.
    */
   private void checkResultSetType(int type_) throws java.sql.SQLException {
      switch (type_) {
      case ResultSet.TYPE_FORWARD_ONLY:
      case ResultSet.TYPE_SCROLL_INSENSITIVE:
      case ResultSet.TYPE_SCROLL_SENSITIVE:
         break;
      default:
         throw Util.error(-22059, type_);
      }

   }

   /**
    * Every detection and visibility question for inserts, updates and deletes returns false after
    * checkResultSetType, so an invalid type throws instead of answering.
    */
   public boolean deletesAreDetected(int type_) throws java.sql.SQLException {
      this.checkResultSetType(type_);
      return false;
   }

   public java.sql.Connection getConnection() throws java.sql.SQLException {
      return this.connection;
   }

   public java.sql.ResultSet getUDTs(String catalog_, String schemaPattern_, String typeNamePattern_, int[] types_) throws java.sql.SQLException {
      // Working copies of the patterns, because a qualified type name rewrites both before the
      // query is built.
      String schema = schemaPattern_;
      String typeName = typeNamePattern_;
      // A qualified type name overrides the schema pattern; a null name, like every null pattern,
      // filters nothing
      int dot = typeName == null ? -1 : typeName.lastIndexOf(46);
      // Everything before the last dot becomes the schema and then only its part after its own
      // last dot is kept, so "CAT.SCH.T" gives schema "SCH" and type "T", and "SCH.T" gives "SCH"
      // and "T".
      if (dot >= 0) {
         schema = typeName.substring(0, dot);
         typeName = typeName.substring(dot + 1);
         dot = schema.lastIndexOf(46);
         if (dot >= 0) {
            schema = schema.substring(dot + 1);
         }
      }

      String query;
      // Servers below 40 get an empty result shaped with the seven UDT columns from the one-row
      // table.
      if (this.connection.getServerVersion() < 40) {
         query = new StringBuffer().append("select cast(null as varchar(128)) as \"TYPE_CAT\",cast(null as varchar(128)) as \"TYPE_SCHEM\",cast(null as varchar(128)) as \"TYPE_NAME\",cast(null as varchar(128)) as \"CLASS_NAME\",cast(null as varchar(128)) as \"DATA_TYPE\",cast(null as varchar(128)) as \"REMARKS\",cast(null as smallint) as \"BASE_TYPE\" from ").append(this.oneRowTable).append(" where 1=2 ").toString();
      } else {
         String select;
         // From 40 to 64 rows come from USER_DEFINED_TYPES: the category becomes DATA_TYPE 2001
         // for DISTINCT, 2002 for STRUCTURED and 2000 otherwise, matching Types.DISTINCT,
         // Types.STRUCT and Types.JAVA_OBJECT, and BASE_TYPE is looked up only for distinct types
         // by matching the type name, or the interval name, in the type-info view.
         if (this.connection.getServerVersion() < 65) {
            Object[][] searches = new Object[][] { { schema, "user_defined_type_schema", "like", new Boolean(true) }, { typeName, "user_defined_type_name", "like", new Boolean(false) } };
            String where = this.buildWhere(searches, this.connection.getServerVersion());
            select = new StringBuffer().append("select \"USER_DEFINED_TYPE_CATALOG\" as \"TYPE_CAT\", \"USER_DEFINED_TYPE_SCHEMA\" as \"TYPE_SCHEM\", \"USER_DEFINED_TYPE_NAME\" as \"TYPE_NAME\", cast(null as varchar(128)) as \"CLASS_NAME\", case \"USER_DEFINED_TYPE_CATEGORY\" when \'DISTINCT\' then 2001 when \'STRUCTURED\' then 2002 else 2000 end as \"DATA_TYPE\", \'\' as \"REMARKS\", cast(case \"USER_DEFINED_TYPE_CATEGORY\" when \'DISTINCT\' then (select \"GTI\".\"DATA_TYPE\" from \"SELNERIO\".\"ODBC3_GETTYPEINFO\" \"GTI\" where \"GTI\".\"TYPE_NAME\"=\"UDT\".\"DATA_TYPE\" or \"UDT\".\"DATA_TYPE\"=\'INTERVAL\' and \'INTERVAL \'||\"UDT\".\"INTERVAL_TYPE\"=replace(\"GTI\".\"TYPE_NAME\",\'()\',\'\')) end as smallint) as \"BASE_TYPE\" from \"INFORMATION_SCHEMA\".\"USER_DEFINED_TYPES\" \"UDT\" ").append(where).toString();
            query = select;
            // types_ null leaves the query unfiltered; otherwise a category IN list follows a
            // connector chosen by whether buildWhere produced a clause.
            if (types_ != null) {
               String typeFilter;
               if (where.length() == 0) {
                  typeFilter = new StringBuffer().append(select).append("where ").toString();
               } else {
                  typeFilter = new StringBuffer().append(select).append("and ").toString();
               }

               typeFilter = new StringBuffer().append(typeFilter).append("\"USER_DEFINED_TYPE_CATEGORY\" in (").toString();

               for (int j = 0; j < types_.length; ++j) {
                  if (j > 0) {
                     typeFilter = new StringBuffer().append(typeFilter).append(",").toString();
                  }

                  // The type codes are turned back into the category names stored in the view.
                  switch (types_[j]) {
                  case Types.JAVA_OBJECT:
                     typeFilter = new StringBuffer().append(typeFilter).append("'JAVA_OBJECT'").toString();
                     break;
                  case Types.DISTINCT:
                     typeFilter = new StringBuffer().append(typeFilter).append("'DISTINCT'").toString();
                     break;
                  case Types.STRUCT:
                     typeFilter = new StringBuffer().append(typeFilter).append("'STRUCTURED'").toString();
                  }
               }

               query = new StringBuffer().append(typeFilter).append(") ").toString();
            }
         } else {
            // From version 65 a dedicated UDT view is used whose DATA_TYPE already holds numeric
            // codes, so types_ entries go into the IN list as numbers; {2001, 2002} gives
            // "DATA_TYPE" in (2001,2002).
            Object[][] searches = new Object[][] { { schema, "type_schem", "like", new Boolean(true) }, { typeName, "type_name", "like", new Boolean(false) } };
            // coalesce turns null remarks into empty strings, as remarksColumn does for the other
            // views.
            select = "select \"TYPE_CAT\",\"TYPE_SCHEM\",\"TYPE_NAME\",\"CLASS_NAME\",\"DATA_TYPE\",coalesce(\"REMARKS\",\'\'),\"BASE_TYPE\" from \"SELNERIO\".\"JDBC2_UDTS\" ";
            String where = this.buildWhere(searches, this.connection.getServerVersion());
            select = new StringBuffer().append(select).append(where).toString();
            query = select;
            if (types_ != null) {
               String typeFilter;
               if (where.length() == 0) {
                  typeFilter = new StringBuffer().append(select).append("where ").toString();
               } else {
                  typeFilter = new StringBuffer().append(select).append("and ").toString();
               }

               typeFilter = new StringBuffer().append(typeFilter).append("\"DATA_TYPE\" in (").toString();

               for (int j = 0; j < types_.length; ++j) {
                  if (j > 0) {
                     typeFilter = new StringBuffer().append(typeFilter).append(",").toString();
                  }

                  typeFilter = new StringBuffer().append(typeFilter).append(types_[j]).toString();
               }

               query = new StringBuffer().append(typeFilter).append(") ").toString();
            }
         }

         // Only the view-backed forms get an order by; the placeholder for servers below 40 has
         // none.
         query = new StringBuffer().append(query).append("order by \"DATA_TYPE\", \"TYPE_SCHEM\", \"TYPE_NAME\"").toString();
      }

      // Here the readiness check comes before createStatement, unlike most of the other query
      // methods.
      this.requireFeature(298);
      return this.connection.createStatement().executeQuery(query);
   }

   public boolean insertsAreDetected(int type_) throws java.sql.SQLException {
      this.checkResultSetType(type_);
      return false;
   }

   public boolean othersDeletesAreVisible(int type_) throws java.sql.SQLException {
      this.checkResultSetType(type_);
      return false;
   }

   public boolean othersInsertsAreVisible(int type_) throws java.sql.SQLException {
      this.checkResultSetType(type_);
      return false;
   }

   public boolean othersUpdatesAreVisible(int type_) throws java.sql.SQLException {
      this.checkResultSetType(type_);
      return false;
   }

   public boolean ownDeletesAreVisible(int type_) throws java.sql.SQLException {
      this.checkResultSetType(type_);
      return false;
   }

   public boolean ownInsertsAreVisible(int type_) throws java.sql.SQLException {
      this.checkResultSetType(type_);
      return false;
   }

   public boolean ownUpdatesAreVisible(int type_) throws java.sql.SQLException {
      this.checkResultSetType(type_);
      return false;
   }

   public boolean supportsBatchUpdates() throws java.sql.SQLException {
      return true;
   }

   /**
    * Both concurrency constants give the same answer as supportsResultSetType for type_; any other
    * concurrency raises -22060 before the type is looked at.
    */
   public boolean supportsResultSetConcurrency(int type_, int concurrency_) throws java.sql.SQLException {
      switch (concurrency_) {
      case ResultSet.CONCUR_READ_ONLY:
      case ResultSet.CONCUR_UPDATABLE:
         return this.supportsResultSetType(type_);

      default:
         throw Util.error(-22060, concurrency_);
      }
   }

   /**
    * Forward-only and scroll-insensitive are supported and scroll-sensitive is not; an unknown
    * type throws -22059, the same error checkResultSetType raises.
    */
   public boolean supportsResultSetType(int type_) throws java.sql.SQLException {
      switch (type_) {
      case ResultSet.TYPE_FORWARD_ONLY:
         return true;
      case ResultSet.TYPE_SCROLL_INSENSITIVE:
         return true;
      case ResultSet.TYPE_SCROLL_SENSITIVE:
         return false;
      default:
         throw Util.error(-22059, type_);
      }
   }

   public boolean updatesAreDetected(int type_) throws java.sql.SQLException {
      this.checkResultSetType(type_);
      return false;
   }

   // Builds a where clause from {value, column, operator, matchesUser} rows; "like" patterns without
   // wildcards become "=", and a single trailing '%' becomes begins() on newer servers.
   private String buildWhere(Object[][] searches_, int serverVersion_) {
      int count = searches_.length;
      String clause = "";
      boolean first = true;

      // Rows are handled in array order, so the predicates appear in the order callers list them.
      for (int i = 0; i < count; ++i) {
         // Each row must hold a String value, column and operator and a Boolean flag; the casts
         // throw ClassCastException for other types.
         String value = (String)searches_[i][0];
         String column = (String)searches_[i][1];
         String operator = (String)searches_[i][2];
         // A null value drops its row entirely, which is how every caller turns a null argument
         // into no filter.
         if (value != null) {
            if (operator.equals("like")) {
               // A bare '%' matches everything, so it is dropped like a null.
               if (value.equals("%")) {
                  continue;
               }

               // A value with no '!', '%' or '_' (codes 33, 37 and 95) holds no pattern syntax and
               // is compared with '=' as written.
               if (value.indexOf(33) == -1 && value.indexOf(37) == -1 && value.indexOf(95) == -1) {
                  operator = "=";
               } else {
                  // Otherwise the value is unescaped in place, g being the write position and h
                  // the read position, with g never passing h; '!' before '_', '!' or '%' copies
                  // only the second character. For "MY!_TAB" the scan reaches the end and yields
                  // "MY_TAB" compared with '='.
                  char[] caFrom = value.toCharArray();
                  int h = 0;

                  int g;
                  for (g = 0; h < caFrom.length; ++h) {
                     assert h >= g;

                     // '!' before any other character, or an unescaped '_' or '%', stops the scan
                     // and leaves a like pattern; a final '!' fails the length test and is copied
                     // as an ordinary character, so "AB!" becomes "= 'AB!'".
                     if (caFrom[h] == 33 && h + 1 < caFrom.length) {
                        if (caFrom[h + 1] != 95 && caFrom[h + 1] != 33 && caFrom[h + 1] != 37) {
                           break;
                        }

                        ++h;
                     } else if (caFrom[h] == 95 || caFrom[h] == 37) {
                        break;
                     }

                     caFrom[g++] = caFrom[h];
                  }

                  // Only a scan that consumed the whole value switches to '='; an early break
                  // keeps the original, still-escaped value for 'like'.
                  if (h == caFrom.length) {
                     operator = "=";
                     value = String.valueOf(caFrom, 0, g);
                  }
               }

               // A pattern whose only wildcard is one '%' at the end, with no '_' or '!', becomes
               // begins() on servers from 45; "EMP%" gives begins(column,'EMP'), while "A%B%"
               // fails because its first '%' is not last and stays a like pattern.
               if (value.length() > 0 && operator.equals("like") && value.indexOf(37) == value.length() - 1 && value.indexOf(95) == -1 && value.indexOf(33) == -1 && serverVersion_ >= 45) {
                  operator = "begins";
                  value = value.substring(0, value.length() - 1);
               }
            }

            // The first emitted predicate opens with 'where ' and the rest with 'and '; if every
            // row was dropped the result is the empty string that callers test for.
            if (first) {
               clause = new StringBuffer().append(clause).append("where ").toString();
               first = false;
            } else {
               clause = new StringBuffer().append(clause).append("and ").toString();
            }

            // An empty value on a row flagged matchesUser is compared with the SQL user instead of
            // ''; an empty schema with '=' gives "table_owner = user". Without the flag an empty
            // value is compared with ''.
            if (value.length() == 0 && (Boolean)searches_[i][3]) {
               clause = new StringBuffer().append(clause).append(column).append(" ").append(operator).append(" user ").toString();
            } else if (!operator.equals("begins")) {
               // Literals are quoted through escapeQuotes, and every like predicate declares '!'
               // as its escape character, matching the unescaping above; each predicate ends in a
               // space so callers can append text directly.
               clause = new StringBuffer().append(clause).append(column).append(" ").append(operator).append(" '").append(this.escapeQuotes(value)).append("' ").toString();
               if (operator.equals("like")) {
                  clause = new StringBuffer().append(clause).append("escape '!' ").toString();
               }
            } else {
               // begins() receives the prefix without its trailing '%'.
               clause = new StringBuffer().append(clause).append("begins(").append(column).append(",'").append(this.escapeQuotes(value)).append("') ").toString();
            }
         }
      }

      return clause;
   }

   private String escapeQuotes(String s_) {
      // Doubles every single quote so the value stays inside one SQL string literal; "O'Hara"
      // becomes "O''Hara".
      StringBuffer buffer = new StringBuffer(s_);
      int length = s_.length();

      for (int i = 0; i < length; ++i) {
         if (buffer.charAt(i) == '\'') {
            // After the insert, the original quote sits at i+1; length grows by one and i moves
            // onto that quote, so the loop's own increment steps past it and it is not doubled
            // again.
            buffer.insert(i, '\'');
            ++length;
            ++i;
         }
      }

      return buffer.toString();
   }

   private int toIsolationLevel(int value_) throws java.sql.SQLException {
      // The accepted values 1, 2, 4 and 8 equal java.sql.Connection's
      // TRANSACTION_READ_UNCOMMITTED, READ_COMMITTED, REPEATABLE_READ and SERIALIZABLE and pass
      // through unchanged; any other value, including 0, raises -22036 carrying that value.
      switch (value_) {
      case 1:
         return 1;
      case 2:
         return 2;
      case 4:
         return 4;
      case 8:
         return 8;
      default:
         throw Util.error(-22036, value_);
      }
   }

   private String remarksColumn() {
      // Below version 30 plain REMARKS is read; from 30 REMARKS_U is read and aliased to REMARKS,
      // and either way null remarks become empty strings.
      return this.connection.getServerVersion() < 30 ? "coalesce(\"REMARKS\",'')" : "coalesce(\"REMARKS_U\",\'\') as \"REMARKS\"";
   }

   public boolean supportsSavepoints() throws java.sql.SQLException {
      return false;
   }

   public boolean supportsNamedParameters() throws java.sql.SQLException {
      return false;
   }

   public boolean supportsMultipleOpenResults() throws java.sql.SQLException {
      return false;
   }

   public boolean supportsGetGeneratedKeys() throws java.sql.SQLException {
      return false;
   }

   /**
    * CLOSE_CURSORS_AT_COMMIT is the only holdability reported. Keep it in step with
    * getResultSetHoldability.
    */
   public boolean supportsResultSetHoldability(int holdability_) throws java.sql.SQLException {
      return holdability_ == ResultSet.CLOSE_CURSORS_AT_COMMIT;
   }

   public int getResultSetHoldability() throws java.sql.SQLException {
      return ResultSet.CLOSE_CURSORS_AT_COMMIT;
   }

   public java.sql.ResultSet getSuperTypes(String catalog_, String schemaPattern_, String typeNamePattern_) throws java.sql.SQLException {
      String query;
      // Servers below 65 return an empty result with the six supertype columns; from 65
      // DIRECT_SUPERTYPES is filtered by schema and type-name patterns, with UDT columns renamed
      // to the JDBC TYPE names and no order by.
      if (this.connection.getServerVersion() < 65) {
         query = new StringBuffer().append("select cast(null as varchar(128)) as \"TYPE_CAT\", cast(null as varchar(128)) as \"TYPE_SCHEM\", cast(null as varchar(128)) as \"TYPE_NAME\", cast(null as varchar(128)) as \"SUPERTYPE_CAT\", cast(null as varchar(128)) as \"SUPERTYPE_SCHEM\", cast(null as varchar(128)) as \"SUPERTYPE_NAME\" from ").append(this.oneRowTable).append(" where 1 = 2").toString();
      } else {
         Object[][] searches = new Object[][] { { schemaPattern_, "udt_schema", "like", new Boolean(true) }, { typeNamePattern_, "udt_name", "like", new Boolean(false) } };
         query = new StringBuffer().append("select \"UDT_CATALOG\" as \"TYPE_CAT\", \"UDT_SCHEMA\" as \"TYPE_SCHEM\", \"UDT_NAME\" as \"TYPE_NAME\", \"SUPERTYPE_CATALOG\", \"SUPERTYPE_SCHEMA\", \"SUPERTYPE_NAME\" from \"INFORMATION_SCHEMA\".\"DIRECT_SUPERTYPES\" ").append(this.buildWhere(searches, this.connection.getServerVersion())).toString();
      }

      java.sql.Statement statement = this.connection.createStatement();
      this.requireFeature(299);
      return statement.executeQuery(query);
   }

   public java.sql.ResultSet getSuperTables(String catalog_, String schemaPattern_, String tableNamePattern_) throws java.sql.SQLException {
      String query;
      // Same version split as getSuperTypes: below 65 an empty four-column result, from 65
      // DIRECT_SUPERTABLES filtered by schema and table-name patterns.
      if (this.connection.getServerVersion() < 65) {
         query = new StringBuffer().append("select cast(null as varchar(128)) as \"TABLE_CAT\", cast(null as varchar(128)) as \"TABLE_SCHEM\", cast(null as varchar(128)) as \"TABLE_NAME\", cast(null as varchar(128)) as \"SUPERTABLE_NAME\" from ").append(this.oneRowTable).append(" where 1 = 2 ").toString();
      } else {
         Object[][] searches = new Object[][] { { schemaPattern_, "table_schema", "like", new Boolean(true) }, { tableNamePattern_, "table_name", "like", new Boolean(false) } };
         query = new StringBuffer().append("select \"TABLE_CATALOG\" as \"TABLE_CAT\" ,\"TABLE_SCHEMA\" as \"TABLE_SCHEM\" ,\"TABLE_NAME\" ,\"SUPERTABLE_NAME\" from \"INFORMATION_SCHEMA\".\"DIRECT_SUPERTABLES\" ").append(this.buildWhere(searches, this.connection.getServerVersion())).toString();
      }

      java.sql.Statement statement = this.connection.createStatement();
      this.requireFeature(300);
      return statement.executeQuery(query);
   }

   public java.sql.ResultSet getAttributes(String catalog_, String schemaPattern_, String typeNamePattern_, String attributeNamePattern_) throws java.sql.SQLException {
      String query;
      // The cut-off is 'at most 45', so version 45 itself still gets the 21-column empty result.
      if (this.connection.getServerVersion() <= 45) {
         query = new StringBuffer().append("select cast(null as varchar(128)) as \"TYPE_CAT\", cast(null as varchar(128)) as \"TYPE_SCHEM\", cast(null as varchar(128)) as \"TYPE_NAME\", cast(null as varchar(128)) as \"ATTR_NAME\", cast(null as smallint) as \"DATA_TYPE\", cast(null as varchar(128)) as \"ATTR_TYPE_NAME\", cast(null as integer) as \"ATTR_SIZE\", cast(null as integer) as \"DECIMAL_DIGITS\", cast(null as integer) as \"NUM_PREC_RADIX\", cast(null as integer) as \"NULLABLE\", cast(null as varchar(128)) as \"REMARKS\", cast(null as varchar(128)) as \"ATTR_DEF\", cast(null as integer) as \"SQL_DATA_TYPE\", cast(null as integer) as \"SQL_DATETIME_SUB\", cast(null as integer) as \"CHAR_OCTET_LENGTH\", cast(null as integer) as \"ORDINAL_POSITION\", cast(null as varchar(128)) as \"IS_NULLABLE\", cast(null as varchar(128)) as \"SCOPE_CATALOG\", cast(null as varchar(128)) as \"SCOPE_SCHEMA\", cast(null as varchar(128)) as \"SCOPE_TABLE\", cast(null as smallint) as \"SOURCE_DATA_TYPE\" from ").append(this.oneRowTable).append(" where 1 = 2").toString();
      } else {
         Object[][] searches = new Object[][] { { schemaPattern_, "type_schem", "like", new Boolean(true) }, { typeNamePattern_, "type_name", "like", new Boolean(false) }, { attributeNamePattern_, "attr_name", "like", new Boolean(false) } };
         // DATA_TYPE codes 101 through 113 are reported as 12; all other codes pass through
         // unchanged.
         String select = "select \"TYPE_CAT\",\"TYPE_SCHEM\",\"TYPE_NAME\",\"ATTR_NAME\",case when \"DATA_TYPE\">=101 and \"DATA_TYPE\"<=113 then 12 else \"DATA_TYPE\" end as \"DATA_TYPE\",\"ATTR_TYPE_NAME\",\"ATTR_SIZE\",\"DECIMAL_DIGITS\",\"NUM_PREC_RADIX\", \"NULLABLE\",\"REMARKS\",\"ATTR_DEF\",\"SQL_DATA_TYPE\",\"SQL_DATETIME_SUB\", \"CHAR_OCTET_LENGTH\",\"ORDINAL_POSITION\",\"IS_NULLABLE\", \"SCOPE_CATALOG\",\"SCOPE_SCHEMA\",\"SCOPE_TABLE\",\"SOURCE_DATA_TYPE\" from \"SELNERIO\".\"JDBC3_ATTRIBUTES\" ";
         String condition = this.buildWhere(searches, this.connection.getServerVersion());
         if (condition.length() == 0) {
            condition = new StringBuffer().append(condition).append("where ").toString();
         } else {
            condition = new StringBuffer().append(condition).append("and ").toString();
         }

         // The version filter is reused with TYPE_NAME replaced by ATTR_TYPE_NAME, so it tests
         // each attribute's type name rather than the owning type's name.
         condition = new StringBuffer().append(condition).append(Util.replace("(\"INTERNAL_VERSION\" in (2,3,6,7) or (\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4)) or (\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))) ", "\"TYPE_NAME\"", "\"ATTR_TYPE_NAME\"")).toString();
         select = new StringBuffer().append(select).append(condition).toString();
         query = select;
      }

      // The order by is appended to both forms, including the empty placeholder.
      query = new StringBuffer().append(query).append(" order by \"TYPE_CAT\",\"TYPE_SCHEM\",\"TYPE_NAME\",\"ORDINAL_POSITION\" ").toString();
      java.sql.Statement statement = this.connection.createStatement();
      this.requireFeature(301);
      return statement.executeQuery(query);
   }

   /**
    * The same connection values that getDatabaseProductVersion formats, returned as plain
    * integers.
    */
   public int getDatabaseMajorVersion() throws java.sql.SQLException {
      return this.connection.getMajorVersion();
   }

   public int getDatabaseMinorVersion() throws java.sql.SQLException {
      return this.connection.getMinorVersion();
   }

   /**
    * The JDBC version reported, 3.0, is a constant independent of the driver version numbers
    * above.
    */
   public int getJDBCMajorVersion() throws java.sql.SQLException {
      return 3;
   }

   public int getJDBCMinorVersion() throws java.sql.SQLException {
      return 0;
   }

   /**
    * sqlStateSQL99 is the constant inherited from java.sql.DatabaseMetaData.
    */
   public int getSQLStateType() throws java.sql.SQLException {
      return sqlStateSQL99;
   }

   public boolean locatorsUpdateCopy() throws java.sql.SQLException {
      // Answered with error -22000 rather than a boolean; the same error code, carrying the
      // method's name, is raised by each unsupported call below.
      throw Util.error(-22000, "positioned Blob updates");
   }

   public boolean supportsStatementPooling() throws java.sql.SQLException {
      return true;
   }

   /**
    * The driver never returns generated keys, as supportsGetGeneratedKeys reports.
    */
   public boolean generatedKeyAlwaysReturned() throws java.sql.SQLException {
      return this.supportsGetGeneratedKeys();
   }

   public boolean autoCommitFailureClosesAllResultSets() throws java.sql.SQLException {
      throw Util.error(-22000, "DatabaseMetaData.autoCommitFailureClosesAllResultSets");
   }

   public boolean supportsStoredFunctionsUsingCallSyntax() throws java.sql.SQLException {
      throw Util.error(-22000, "DatabaseMetaData.supportsStoredFunctionsUsingCallSyntax");
   }

   public java.sql.RowIdLifetime getRowIdLifetime() throws java.sql.SQLException {
      throw Util.error(-22000, "DatabaseMetaData.getRowIdLifetime");
   }

   public java.sql.ResultSet getSchemas(String catalog_, String schemaPattern_) throws java.sql.SQLException {
      throw Util.error(-22000, "DatabaseMetaData.getSchemas(String, String)");
   }

   public java.sql.ResultSet getClientInfoProperties() throws java.sql.SQLException {
      throw Util.error(-22000, "DatabaseMetaData.getClientInfoProperties");
   }

   public java.sql.ResultSet getFunctions(String catalog_, String schemaPattern_, String functionNamePattern_) throws java.sql.SQLException {
      throw Util.error(-22000, "DatabaseMetaData.getFunctions");
   }

   public java.sql.ResultSet getFunctionColumns(String catalog_, String schemaPattern_, String functionNamePattern_, String columnNamePattern_) throws java.sql.SQLException {
      throw Util.error(-22000, "DatabaseMetaData.getFunctionColumns");
   }

   public java.sql.ResultSet getPseudoColumns(String catalog_, String schemaPattern_, String tableNamePattern_, String columnNamePattern_) throws java.sql.SQLException {
      throw Util.error(-22000, "DatabaseMetaData.getPseudoColumns");
   }

   public <T> T unwrap(Class<T> iface_) throws java.sql.SQLException {
      throw Util.error(-22000, "DatabaseMetaData.unwrap");
   }

   public boolean isWrapperFor(Class<?> iface_) throws java.sql.SQLException {
      throw Util.error(-22000, "DatabaseMetaData.isWrapperFor");
   }

   /**
    * Each query method passes its own id from 281 to 301, which only selects the message text
    * naming that method; a ready connection makes this a no-op, and an unready one raises -22078
    * naming the server type.
    */
   void requireFeature(int featureId_) throws java.sql.SQLException {
      if (!this.connection.isReady()) {
         throw Util.error(-22078, new StringBuffer().append("DatabaseMetaData.").append(MessageText.getText(featureId_)).toString(), new StringBuffer().append("Selnerio SQL ").append(this.connection.getServerTypeName()).append(" servers").toString());
      }
   }
}
