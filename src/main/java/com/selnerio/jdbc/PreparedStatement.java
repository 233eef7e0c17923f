package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Executes parameterized SQL statements. Parameter values are kept in a
 * parameter descriptor, and batched parameter sets are collected in a
 * batch buffer until the batch is executed.
 */
public class PreparedStatement extends Statement
        implements java.sql.PreparedStatement {
   /**
    * Created by the first setter call, rebuilt after each addBatch, and dropped on close; null
    * before the first setter.
    */
   protected PackedColumn paramDescriptor = null;
   /**
    * Non-null only while a batch is pending.
    */
   protected MimBuf         batchBuffer = null;
   protected PackedColumn   batchDescriptor = null;
   protected int            batchCount = 0;
   /**
    * Set in executeChars from the statement kind. It enlarges the parameter descriptor and, for
    * kind 5, the execution buffer.
    */
   protected int            paramDataOffset = 0;
   /**
    * One flag per parameter, indexed from 0; true once a value has been assigned.
    */
   protected boolean[]      paramSet;
   final int                paramBase = 1;

   /**
    * Records the SQL text, sends it, then sets per-kind state from the reply's metadata. Kind 4
    * keeps the text so processResult can send it again on each execution. Kinds 1, 2, 3 and 5
    * reserve parameter room of the widest parameter row plus 100, kind 7 a fixed 550, and kind 8
    * nothing. Any other kind throws here, so the statement cannot be constructed.
    */
   private void executeChars(char[] charsIn, int lengthIn, int optsIn)
    throws SQLException
   {
      stateCode = 214;
      sqlText = charsIn;
      sqlTextLength = lengthIn;

      sendQuery(charsIn, lengthIn, true, optsIn);

      switch (ResultSetMetaData.typeToKind(currentMetaData().typeCode)) {
        case 4 :
           chars = charsIn;
           bufferLength = lengthIn;
           break;
        case 1 :
           // A parameter row of at most 40 bytes gives 140, and the parameter descriptor is later
           // sized 12 + 140 = 152.
           paramDataOffset = currentMetaData().countKeyColumns() + 100;
           break;
        case 8 :
           break;
        case 2 :
        case 3 :
        case 5 :
           paramDataOffset = currentMetaData().countKeyColumns() + 100;
           break;
        case 7 :
           paramDataOffset = 550;
           break;
        default:
           // For type codes 1 to 126 the message text number is typeCode + 94: code 1 picks text
           // 95 and code 126 picks text 220. Other codes are reported by number.
           if (currentMetaData().typeCode >= 1 &&
                    currentMetaData().typeCode <= 126)
              throw ErrorFactory.create(-22054
                     , MessageText.getErrorText(
                          currentMetaData().typeCode - 1 + 95));
           else
              throw ErrorFactory.create(-22054
                , "Type " + currentMetaData().typeCode);
       }
   }

   PreparedStatement(Connection connectIn,
                     char[]     charsIn,
                     int        lengthIn,
                     int        optsIn,
                     int        resultSetTypeIn, 
                     int        resultSetConcurrencyIn, 
                     int        resultSetHoldabilityIn)
    throws SQLException
   {
      super(connectIn, resultSetTypeIn, resultSetConcurrencyIn, resultSetHoldabilityIn);
      // The statement is sent to the server here, so an unsupported statement fails in the
      // constructor rather than at execution.
      executeChars(charsIn, lengthIn, optsIn);
   }

   /**
    * Clears the current parameter values immediately.
    * <p>
    * In general, parameter values remain in force for repeated use of a
    * statement.  Setting a parameter value automatically clears its
    * previous value.  However, in some cases it is useful to immediately
    * release the resources used by the current parameter values; this can
    * be done by calling clearParameters.
    *
    * @exception SQLException thrown on failure.
    */
   public void clearParameters()
    throws SQLException
   {
      // Only the flags are reset and old values stay in the descriptor. Execution is still refused
      // until every parameter is set again.
      synchronized (connection) {
         checkOpen();
         if (paramSet != null)
            for (int i = 0; i < paramSet.length; i++)
               paramSet[i] = false;
      }
   }

   /**
    * Close the statement.
    *
    * @exception SQLException thrown on failure.
    */
   public void close()
    throws SQLException
   {
      synchronized (connection) {
         // Parameter state is dropped before the base close runs.
         paramDescriptor = null;
         paramSet = null;
         super.close();
      }
   }

   /**
    * This method is used within statements but not within a
    * prepared statements since, instead, the parameterized
    * SQL text can be processed directly by using the execute() method.
    *
    * @see #execute()
    *
    * @exception SQLException thrown on failure.
    */
   public boolean execute(String stringIn)
    throws SQLException
   {
      throw ErrorFactory.create(-22001, "PreparedStatement.execute");
   }

   /**
    * Executes the parameterized SQL statement.
    *
    * @return true if the statement produced a result set.
    *
    * @exception SQLException thrown on failure.
    */
   public boolean execute()
    throws SQLException
   {
      synchronized (connection) {
         // A pending batch has to be executed or cleared first.
         if (batchBuffer != null)
            throw ErrorFactory.fromCode(-22066);
         checkOpen();
         // Refuses to execute if any parameter has no value.
         checkParametersSet();
         clearStatement();
         return processResult();
      }
   }


   /**
    * Determines the result type, in order to place the results
    * correctly, according to the specific type.
    *
    * @return true if the statement produced a result set.
    *
    * @exception SQLException thrown on failure.
    */
   protected boolean processResult()
    throws SQLException
   {
      boolean haveRowCount = false;

      // Kinds that never assign updateCount report 0.
      updateCount = 0;
      switch (ResultSetMetaData.typeToKind(currentMetaData().typeCode)) {
        case 1:
        {
           // Kind 1 is the only kind for which this method returns true. The buffer taken is 100
           // larger than the computed size.
           int pipeSize = computeBufferSize(0);
           MimBuf buffer = connection.takeBuffer(pipeSize + 100);

           buffer.prepareSized(pipeSize);

           plan = buffer.getTransientBatch();
           plan.appendRows(paramDescriptor);
           this.resultSet = createResultSet(buffer, plan);

           haveRowCount = true;
           break;
        }
        case 2:
        {
           // A positioned statement needs the cursor it names to be in the connection's statement
           // cache. A missing name fails with -22050 carrying that name.
           ResultSet hit = 
             (ResultSet)connection.statementCache.get(currentMetaData().resultName);

           if (null != hit)
              hit.checkCursor();
           else
              throw ErrorFactory.create(-22050, 
                                   currentMetaData().resultName);

           MimBuf buf = connection.takeDefaultBuffer();
           try {
              PackedColumn batch;

              if (paramDescriptor == null)
                 batch = buf.newBatch(0);
              else {
                 // Any exception raised while binding is rethrown as an SQLException whose text
                 // carries the original message.
                 try {
                       batch = buf.newBatch(0);
                       batch.appendRows(paramDescriptor);
                 } catch (Exception e) {
                      throw ErrorFactory.create(-22046,
                                           "PreparedStatement.execute " + e.getMessage());
                 }
              }
              updateCount =
                     batch.executeBatchCount(this, batch, hit.currentRow, this.statementId, 
                             hit.statement.getStatementId(), 1);
           }
           finally {
              connection.returnBuffer(buf);
           }
           break;
        }
        case 3:
        {
           // The buffer has to hold the wider of the parameter row and the result row, plus 100.
           // Widths of 40 and 120 give 220.
           int    batchWidth = Math.max(ColumnList.maximumWidth(currentMetaData().keyColumns), 
                                        ColumnList.maximumWidth(currentMetaData().columns));
           MimBuf buffer = connection.ensureBuffer(null, 100 + batchWidth);
           try {
              plan = buffer.prepareBatch(plan);
              plan.appendRows(paramDescriptor);

              updateCount = plan.executeBatchRows(this, plan, 0, statementId, 1);
              updateCount = -1;
           }
           finally {
              connection.returnBuffer(buffer);
           }
           break;
        }
        case 5:
        {
           // Sized as 100 + paramDataOffset + 1000; with a parameter room of 140 that is 100 + 140 +
           // 1000 = 1240.
           MimBuf buffer = connection.ensureBuffer(null, 100 + paramDataOffset + 1000);

           try {
              buffer.prepareScratch();
              plan = buffer.getTransientBatch();
              plan.appendRows(paramDescriptor);

              // Pipelining is requested only when the connection supports it.
              boolean preparing = connection.canPipeline();

              // The update count is read only when executeRows returns 1; otherwise it stays 0. It
              // is the count the server put in the reply block, not the block's capacity.
              if (buffer.executeRows(this,
                                     (preparing ? 1 : 0),
                                     statementId,
                                     1,
                                     false) == 1) {
                 updateCount = plan.readRowCount();
              }
           }
           finally {
              connection.returnBuffer(buffer);
           }
           break;
          }
        case 4:
        {
           // Sends again the SQL text kept by executeChars.
           sendQuery(chars, bufferLength, false, 0);
           break;
        }
        case 7:
        {
           // The ident name and password come from the metadata's schema and catalog names when
           // these are present; otherwise each one takes the next parameter value in order. With
           // neither name given, the ident name is parameter 1 and the password parameter 2. With
           // only a schema name, the password is parameter 1. Without a parameter descriptor, a
           // missing value stays empty.
           String identName = "";
           String identPassword = "";
           int    index = 0;

           if (currentMetaData().schemaName != null)
              identName = currentMetaData().schemaName;
           else
              if (paramDescriptor != null)
                 identName = currentMetaData().keyColumns.getColumn(index++).getString(paramDescriptor);

           if (currentMetaData().catalogName != null)
              identPassword = currentMetaData().catalogName;
           else
              if (paramDescriptor != null)
                 identPassword = currentMetaData().keyColumns.getColumn(index++).getString(paramDescriptor);

           MimBuf buf = connection.takeDefaultBuffer();
           try {
              buf.sendLogin(
                 this,
                 currentMetaData().typeCode == 43,
                 identName, identPassword);
           }
           finally {
              connection.returnBuffer(buf);
           }
           break;
        }
        default:
        {
           // All other kinds are handled by Statement.
           haveRowCount = super.processResult();
           break;
        }
      }
      return haveRowCount;
   }


   /**
    * This method is used within statements but not within a
    * prepared statements since, instead, the parameterized
    * SQL text can be processed directly by using the executeQuery()
    * method.
    *
    * @see #executeQuery
    *
    * @exception SQLException thrown on failure.
    */
   public java.sql.ResultSet executeQuery(String sqlText) throws SQLException 
   {
      throw ErrorFactory.create(-22001, "PreparedStatement.executeQuery");
   }



   /**
    * Executes a query statement.
    *
    * @return a result set holding the data returned by the query.
    *
    * @exception SQLException thrown on failure.
    */
   public java.sql.ResultSet executeQuery()
    throws SQLException
   {
      synchronized (connection) {
         checkOpen();
         // executeQuery accepts only kind 1 and executeUpdate every other kind, so each kind can
         // run through exactly one of the two.
         if (ResultSetMetaData.typeToKind(currentMetaData().typeCode) != 1)
            throw ErrorFactory.fromCode(-22004);
         execute();
         return this.resultSet;
      }
   }

   /**
    * This method is used within statements but not within a
    * prepared statements since, instead, the parameterized
    * SQL text can be processed directly by using the executeUpdate()
    * method.
    *
    * @see #executeUpdate
    *
    * @exception SQLException thrown on failure.
    */
   public int executeUpdate(String stringIn)
    throws SQLException
   {
      throw ErrorFactory.create(-22001, "PreparedStatement.executeUpdate");
   }

   /**
    * Executes an update statement, ignoring any data results.
    * <p>
    * This can be used to execute a statement without data, such as DELETE,
    * INSERT or the various data definition commands, such as CREATE TABLE,
    * ALTER TABLE, and DROP TABLE.
    *
    * @return the update count of the statement.
    *
    * @exception SQLException thrown on failure.
    */
   public int executeUpdate()
    throws SQLException
   {
      synchronized (connection) {
         checkOpen();
         if (ResultSetMetaData.typeToKind(currentMetaData().typeCode) == 1)
            throw ErrorFactory.fromCode(-22003);
         execute();
         return this.updateCount;
      }
   }


   /**
    * Assigns parameter data to the current statement.
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xStreamIn an ASCII character stream of length lengthIn.
    * @param lengthIn is the number of bytes to be read from the stream.
    *
    * @exception SQLException thrown on failure.
    */
   public void setAsciiStream(int parameterIndexIn,
                              InputStream xStreamIn,
                              int lengthIn)
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setAsciiStreamWithLength(this,
                                                   paramDescriptor,
                                                   xStreamIn,
                                                   lengthIn);

         // Parameter indexes are 1-based while the flags are 0-based. The flag is set only after
         // the column setter returns.
         paramSet[parameterIndexIn - 1] = true;
      }
   }

   /**
    * Assigns a BigDecimal value to a parameter marker.
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in the SQL statement.
    * @param decimalIn contains the value to be assigned to the parameter.
    */
   public void setBigDecimal(int parameterIndexIn,
                             BigDecimal decimalIn) 
    throws SQLException 
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setBigDecimal(paramDescriptor,
                                        decimalIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns parameter data to the current statement.
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in the SQL statement.
    * @param xStreamIn a binary stream of length lengthIn.
    * @param lengthIn is the number of bytes to be read from the stream.
    *
    * @exception SQLException thrown on failure.
    */
   public void setBinaryStream(int parameterIndexIn,
                               InputStream xStreamIn,
                               int lengthIn)
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setBinaryStream(this,
                                          paramDescriptor,
                                          xStreamIn,
                                          lengthIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns a Boolean SQL parameter.
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in the SQL statement.
    * @param xBooleanIn contains the value to be assigned to the
    * parameter.
    *
    * @exception SQLException thrown on failure.
    */
   public void setBoolean(int parameterIndexIn,
                          boolean xBooleanIn) 
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setBoolean(paramDescriptor, xBooleanIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns a Byte SQL parameter, in binary format.
    *
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xByteIn contains the value to be assigned to the
    * parameter.
    *
    * @exception SQLException thrown on failure.
    */
   public void setByte(int parameterIndexIn,
                       byte xByteIn) 
    throws SQLException 
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setByte(paramDescriptor, xByteIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns a byte array SQL parameter, in binary format.
    *
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xArrayIn contains the value to be assigned to the
    * parameter.
    *
    * @exception SQLException thrown on failure.
    */
   public void setBytes(int parameterIndexIn,
                        byte[] xArrayIn) 
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setBytes(this, paramDescriptor, xArrayIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns a DATE SQL parameter.
    *
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xDateIn contains the value to be assigned to the parameter.
    *
    * @exception SQLException thrown on failure.
    */
   public void setDate(int parameterIndexIn,
                       Date xDateIn)
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setDate(this,
                                  paramDescriptor,
                                  xDateIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns a 64-bit Floating Point SQL parameter to
    * the specified value.
    *
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xReal64In contains the value to be assigned to the parameter.
    *
    * @exception SQLException thrown on failure.
    */
   public void setDouble(int parameterIndexIn,
                         double xReal64In)
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setDouble(paramDescriptor, xReal64In);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns a 32-bit Floating Point SQL parameter to the specified
    * value.
    *
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xReal32In contains the value to be assigned to the parameter.
    *
    * @exception SQLException thrown on failure.
    */
   public void setFloat(int parameterIndexIn,
                        float xReal32In)
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setFloat(paramDescriptor, xReal32In);

         this.paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns an INTEGER SQL parameter to a value specified by
    * <code>xIntegerIn.</code>
    *
    * @param parameterIndexIn
    *          an index between 1 and the total number of
    *          parameters in this statement.
    * @param xIntegerIn
    *          contains the value to be assigned to the parameter.
    *
    * @exception SQLException thrown on failure.
    */
   public void setInt(int parameterIndexIn, int xIntegerIn) throws SQLException {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         // The int value goes through the long-valued column setter.
         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1).
                            setIntAsLong(paramDescriptor, xIntegerIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns a 64-bit Integer SQL parameter to a value
    * specified by <code>xInteger64In.</code>
    *
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xInteger64In contains the value to be assigned to the
    * parameter.
    *
    * @exception SQLException thrown on failure.
    */
   public void setLong(int parameterIndexIn,
                       long xInteger64In)
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setLong(paramDescriptor, xInteger64In);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Sets a parameter to SQL NULL.
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param sqlTypeIn is the SQL type of the parameter.
    *
    * @exception SQLException thrown on failure.
    */
   public void setNull(int parameterIndexIn, int sqlTypeIn)
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setNull(paramDescriptor, sqlTypeIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns a generic SQL parameter to the current statement.
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in the SQL statement.
    * @param xObjectIn contains the value to be assigned to the parameter.
    *
    * @exception SQLException thrown on failure.
    */
   public void setObject(int parameterIndexIn,
                         Object xObjectIn) 
    throws SQLException 
   {
      synchronized (this.connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setObjectValue(this, paramDescriptor, xObjectIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns a generic SQL parameter to the current statement,
    * converted to the given SQL type.
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xObjectIn contains the value to be assigned to the parameter.
    * @param targetSqlTypeIn is the SQL type to which the value is to be
    * converted.
    *
    * @exception SQLException thrown on failure.
    */
   public void setObject(int parameterIndexIn,
                         Object xObjectIn,
                         int targetSqlTypeIn) 
    throws SQLException 
   {
      synchronized (this.connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setObjectWithScale(this,
                                             paramDescriptor,
                                             xObjectIn,
                                             targetSqlTypeIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns a generic SQL parameter to the current statement,
    * converted to the given SQL type.
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xObjectIn contains the value to be assigned to the parameter.
    * @param targetSqlTypeIn is the SQL type to which the value is to be
    * converted.
    * @param scaleIn is the scale or length of the value.
    *
    * @exception SQLException thrown on failure.
    */
   public void setObject(
                 int parameterIndexIn,
                 Object xObjectIn,
                 int targetSqlTypeIn, 
                 int scaleIn)
    throws SQLException
   {
      synchronized (this.connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setObjectWithScaleAndType(this,
                                                    paramDescriptor,
                                                    xObjectIn,
                                                    targetSqlTypeIn,
                                                    scaleIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns a 16-bit Integer SQL parameter to a value specified
    * by <code>xInteger16In</code>.
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xInteger16In contains the value to be assigned to the
    * parameter.
    *
    * @exception SQLException thrown on failure.
    */
   public void setShort(int parameterIndexIn,
                        short xInteger16In) 
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setShort(paramDescriptor, xInteger16In);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns a CHAR/VARCHAR SQL parameter to a value specified
    * by <code>xStringIn</code>.
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xStringIn contains the String value to be assigned to the parameter.
    *
    * @exception SQLException thrown on failure.
    */
   public void setString(int parameterIndexIn,
                         String xStringIn) 
    throws SQLException
   {
      synchronized (connection) {
         // Open is checked directly so that the error names the state and, when closeReason is
         // positive, adds a "because" clause with the close reason.
         if (!open) {
            throw ErrorFactory.create(-22088
                   , MessageText.getErrorText(stateCode)
                   , closeReason > 0
                     ? "because " + MessageText.getErrorText(closeReason)
                     : ""
                   );
         }

         selectParameter(parameterIndexIn);
  
         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setString(this, paramDescriptor, xStringIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns a TIME SQL parameter.
    *
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xTimeIn contains the value to be assigned to the parameter.
    *
    * @exception SQLException thrown on failure.
    */
   public void setTime(int parameterIndexIn,
                       Time xTimeIn) 
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setTime(this,
                                  paramDescriptor,
                                  xTimeIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns a TIMESTAMP SQL parameter.
    *
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xTimestampIn contains the value to be assigned to the parameter.
    *
    * @exception SQLException thrown on failure.
    */
   public void setTimestamp(int parameterIndexIn,
                            Timestamp xTimestampIn) 
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setTimestamp(this,
                                       paramDescriptor,
                                       xTimestampIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns a parameter from a Unicode stream of length lengthIn.
    */
   public void setUnicodeStream(int parameterIndexIn,
                                InputStream xStreamIn,
                                int lengthIn) 
    throws SQLException 
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         // A Unicode stream is passed to the column's Unicode stream setter.
         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setUnicodeStream(this,
                                        paramDescriptor,
                                        xStreamIn,
                                        lengthIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Leaves the program ident. On failure the statement is reset and
    * closed instead.
    *
    * @param success true if the program ident completed successfully.
    */
   public void leaveProgramIdent(boolean success)
    throws SQLException
   {
      // On failure, the statement is reset and then closed with the same reason code 308.
      if (success)
         super.leaveProgramIdent(success);
      else {
         resetWithReason(308);
         closeWithReason(308);
      }
   }


   /**
    * Check whether the statement and connection are validly open and
    * the statement is not inside a program ident.
    *
    * @exception SQLException thrown if either object is closed.
    */
   protected void checkOpen() throws SQLException {
      super.checkOpen();

      // Inside a program ident, every operation that calls checkOpen is refused.
      if (inProgramIdent)
         throw ErrorFactory.create(-22071, MessageText.getErrorText(stateCode));
   }

   /**
    * This method is used within statements but not within a
    * prepared statements since, instead, the parameterized
    * SQL text can only be evaluated when the statement is actually
    * executed.
    *
    * @see #execute()
    *
    * @exception SQLException thrown on failure.
    */
   public void addBatch(String stringIn)
    throws SQLException
   {
      throw ErrorFactory.create(-22001, "PreparedStatement.addBatch");
   }

   /**
    * Appends the current parameter set to the batch descriptor.
    */
   protected final void appendParameterSet() throws SQLException 
   {
      // Moves the current parameter row into the batch: the first call starts the row list and
      // later calls append to it. The descriptor is then rebuilt with a fresh header and layout,
      // and every flag is cleared, so each batched set has to supply all of its parameters again.
      if (paramDescriptor != null) {
         if (batchDescriptor.getHeaderLength() > IntMap.headerInts) 
            batchDescriptor.appendRows(paramDescriptor);
         else
            batchDescriptor.copyContentsFrom(paramDescriptor);

         paramDescriptor.initDefault();
         paramDescriptor.seekRow(IntMap.headerInts + 1);
         ColumnList.writeLayout(currentMetaData().keyColumns, paramDescriptor);

         for (int i = 0; i < paramSet.length; i++)
            paramSet[i] = false;
      }
         else
            if (batchDescriptor.getHeaderLength() > IntMap.headerInts) {
               // With no parameter descriptor nothing is copied. Once rows exist, the value 4 is
               // written at the current row position and the position moves on by one.
               int pCount = batchDescriptor.currentRowNumber();

               batchDescriptor.setRowInt(pCount, 4);
               batchDescriptor.seekRow(pCount + 1);
      }

      // Every call, whichever branch ran, grows the descriptor's row end by 3 and counts one more
      // set. Five addBatch calls add 15 to the row end and leave batchCount at 5.
      batchDescriptor.setInt(2, batchDescriptor.getRowEnd() + 3);
      batchCount++;
   }

   /**
    * Adds the current set of parameters to the batch.
    *
    * @exception SQLException thrown on failure.
    */
   public void addBatch()
    throws SQLException
   {
      synchronized (connection) {
         checkOpen();
         // Only kinds 3 and 5 can be batched, and executeBatch accepts the same two.
         if (ResultSetMetaData.typeToKind(currentMetaData().typeCode) != 5 &&
             ResultSetMetaData.typeToKind(currentMetaData().typeCode) != 3)
            throw ErrorFactory.fromCode(-22067);

         // A set with any parameter lacking a value is rejected before anything is appended.
         checkParametersSet();
         // The batch buffer is taken on the first addBatch only. It is kept until executeBatch or
         // clearBatch, and execute refuses to run while it is held.
         if (batchBuffer == null) {
            /*
             *  Start a new batch buffer.
             */
            batchBuffer = connection.takeDefaultBuffer();
            batchBuffer.prepareScratch();
            batchDescriptor = batchBuffer.getTransientBatch();
            batchCount = 0;
            // Row positions in a new batch start at 3.
            batchDescriptor.seekRow(3);
         }
         appendParameterSet();
      }
   }

   /**
    * Executes all statements added to the batch. 
    *
    * @return an array of update counts, one for each parameter set
    *         in the batch.
    * @exception SQLException thrown on failure.
    */
   public int[] executeBatch()
    throws SQLException
   {
      synchronized (connection) {
         checkOpen();

         // Without a prior addBatch this returns an empty array, sends nothing, and leaves
         // updateCount unchanged.
         if (batchBuffer == null)
            return new int[0];

         int  update_count[] = null;

         try {
            int    compCount = 0;
            // Only kind 3 asks for filled row results.
            boolean doFill = 
                    ResultSetMetaData.typeToKind(currentMetaData().typeCode) == 3;

            switch (ResultSetMetaData.typeToKind(currentMetaData().typeCode)) {
              case 3:
              case 5:
              {
                 compCount = batchBuffer.executeRows(this,
                                                  0,
                                                  statementId,
                                                  batchCount,
                                                  doFill);

                 update_count = batchDescriptor.readRowCounts(compCount, doFill);
                 break;
               }
               default:
                 throw ErrorFactory.fromCode(-22067);
            }
         }
         finally {
            // The buffer is handed back and the field cleared even when execution throws. A failed
            // batch is therefore discarded, and the next addBatch starts a new one.
            connection.returnBuffer(batchBuffer);
            batchBuffer = null;
         }

         updateCount = 0;

         // The aggregate update count is the sum of the positive per-set counts; zero and other
         // negative entries add nothing. The first SUCCESS_NO_INFO entry makes the aggregate
         // SUCCESS_NO_INFO and ends the scan. For example, {2, 0, 3} gives 5, while {2,
         // SUCCESS_NO_INFO, 3} gives SUCCESS_NO_INFO.
         for (int i = 0; i < update_count.length; i++) {
            if (update_count [i] == SUCCESS_NO_INFO) {
               updateCount = SUCCESS_NO_INFO;
               break;
            }
            if (update_count [i] > 0)
               updateCount += update_count [i];
         }

         return update_count;
      }
   }

   /**
    * Set an SQL ARRAY parameter to the value.
    *
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xArrayIn is the array to be read from.
    *
    * @exception SQLException thrown on failure.
    */
   public void setArray (int parameterIndexIn,
                         java.sql.Array xArrayIn) 
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setArray(paramDescriptor,
                                   xArrayIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Set an SQL BLOB parameter to the value.
    *
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xBlobIn is the BLOB to be read from.
    *
    * @exception SQLException thrown on failure.
    */
   public void setBlob (int parameterIndexIn,
                        java.sql.Blob xBlobIn) 
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setBlob(this,
                                  paramDescriptor,
                                  xBlobIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Assigns an parameter to a Reader object.
    *
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param inputReaderIn is a Reader class used to obtain the
    * content data.
    * @param lengthIn specifies the number of characters to read from
    * <code>inputReaderIn</code>.
    *
    * @exception SQLException thrown on failure.
    */
   public void setCharacterStream (int parameterIndexIn,
                                   java.io.Reader inputReaderIn,
                                   int lengthIn) 
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setCharacterStream(this,
                                             paramDescriptor,
                                             inputReaderIn,
                                             lengthIn);
         paramSet[parameterIndexIn - 1] = true;
      }
   }


    /**
     * Gets the meta data of the result set this statement produces.
     *
     * @return the result set meta data, or null for prepared statements
     *         that do not produce a result set.
     *
     * @exception SQLException thrown on failure.
     */
   public java.sql.ResultSetMetaData getMetaData()
    throws SQLException
   {
      checkOpen();

      // Only kind 1 exposes result metadata; the other kinds return null.
      if (ResultSetMetaData.typeToKind(currentMetaData().typeCode) != 1)
         return null;

      return currentMetaData();
   }



   /**
    * Set an SQL Clob parameter to specified data.
    *
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xClobIn is the Clob to be read from.
    *
    * @exception SQLException thrown on failure.
    */
   public void setClob (int parameterIndexIn,
                        java.sql.Clob xClobIn) 
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setClob(this,
                                  paramDescriptor,
                                  xClobIn);
         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Set an SQL Date parameter to specified data.
    *
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xDateIn contains the value to be assigned to the parameter.
    * @param xCalendarIn is the Calendar object representing the
    * timezone of the Date representation.
    *
    * @exception SQLException thrown on failure.
    */
   public void setDate(int parameterIndexIn,
                       Date xDateIn,
                       java.util.Calendar xCalendarIn) 
    throws SQLException 
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setDateWithCalendar(this,
                                              paramDescriptor,
                                              xDateIn,
                                              xCalendarIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }

    /**
     * Sets the designated parameter to SQL NULL.
     * 
     * @param parameterIndexIn The first parameter is 1, the second is 2, ...
     * @param sqlTypeIn the SQL type of the parameter.
     * @param xSqlTypeNameIn the name of the SQL type.
     *
     * @exception SQLException thrown on failure.
     */
   public void setNull (int parameterIndexIn,
                        int sqlTypeIn,
                        String xSqlTypeNameIn) 
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setNullWithName(paramDescriptor, sqlTypeIn, xSqlTypeNameIn);
         paramSet[parameterIndexIn - 1] = true;
      }
   }


    /**
     * Sets a REF(&lt;structured-type&gt;) parameter to the value in the
     * Ref object passed in.
     * 
     * @param parameterIndexIn The first parameter is 1, the second is 2, ...
     * @param xRefIn A Ref object containing a REF reference
     * to an SQL object
     * @exception SQLException thrown on failure.
     * @see java.sql.Types#REF
     */
   public void setRef (int parameterIndexIn,
                       Ref xRefIn)
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setRef(paramDescriptor, xRefIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Set an SQL Time parameter to specified data.
    *
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xTimeIn contains the value to be assigned to the parameter.
    * @param xCalendarIn is the Calendar object representing the timezone
    * of the Time representation.
    *
    * @exception SQLException thrown on failure.
    */
   public void setTime(int parameterIndexIn,
                       Time xTimeIn,
                       java.util.Calendar xCalendarIn) 
    throws SQLException 
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setTimeWithCalendar(this,
                                              paramDescriptor,
                                              xTimeIn,
                                              xCalendarIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


   /**
    * Set an SQL TimeStamp parameter to specified data.
    *
    * @param parameterIndexIn an index between 1 and the total number of
    * parameters in this statement.
    * @param xTimestampIn contains the value to be assigned to the parameter.
    * @param xCalendarIn is the Calendar object representing the timezone
    * of the TimeStamp representation.
    *
    * @exception SQLException thrown on failure.
    */
   public void setTimestamp(int parameterIndexIn,
                            Timestamp xTimestampIn,
                            Calendar xCalendarIn) 
    throws SQLException 
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setTimestampWithCalendar(this,
                                                   paramDescriptor,
                                                   xTimestampIn,
                                                   xCalendarIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }


    /**
     * Remove all statements from the batch of statements on this <code>PreparedStatement</code>.
     *
     * @exception SQLException thrown on failure.
     */
   public void clearBatch()
    throws SQLException 
   {
      // Returns the batch buffer and clears the parameter flags, so every parameter needs a new
      // value before the next execution.
      checkOpen();
      connection.returnBuffer(batchBuffer);
      batchBuffer = null;
      clearParameters();
   }


/**
 * Confirm that every parameter of this query has been given a value.
 *
 * @exception SQLException thrown when a parameter value is missing.
 */
   protected void checkParametersSet()
    throws SQLException
   {
      checkOpen();
      final int count = currentMetaData().keyCount;

      // A null flag array means no setter has run, so every parameter counts as unset. Parameters
      // whose column entry is null are exempt. The error carries the 1-based index, so a missing
      // second parameter reports 2.
      for (int i = 0; i < count; i++)
         if (((paramSet == null) || 
              (!paramSet[i])) && 
             currentMetaData().keyColumns != null &&
             currentMetaData().keyColumns.getColumn(i) != null)
            throw ErrorFactory.create(-22031, i + 1);
   }

/**
 *  Checks the parameter index and creates the parameter descriptor
 *  on first use.
 */
   protected void selectParameter(int parameterIndexIn)
    throws SQLException
   {
      // Performs the same checks as this class's checkOpen, written out inline.
      super.checkOpen();

      if (inProgramIdent)
         throw ErrorFactory.create(-22071, MessageText.getErrorText(stateCode));

      // An out-of-range index fails here, before the descriptor is created and before paramSet is
      // indexed.
      currentMetaData().checkKeyColumnIndex(parameterIndexIn);

      // The descriptor and flag array are created on the first setter call, not when the statement
      // is prepared. The descriptor size is 12 + paramDataOffset, so an offset of 550 gives 562.
      if (paramDescriptor == null) {
         paramDescriptor = new PackedColumn(connection,
                                           1,
                                           12 + paramDataOffset,
                                           true);

         paramSet = new boolean[currentMetaData().keyCount];
         // An empty row list; the layout and the values are written from the row after the header.
         paramDescriptor.initDefault();
         paramDescriptor.seekRow(IntMap.headerInts + 1);
         ColumnList.writeLayout(currentMetaData().keyColumns, paramDescriptor);
      }

      // The flag is cleared before the value is written and set again only after the column setter
      // returns. A setter that throws therefore leaves the parameter unset, and execution is
      // refused until it is given a value.
      paramSet[parameterIndexIn - 1] = false;
   }


/**
 * Sends a setting for this statement to the server when requested.
 *
 * @param waitIn true if the setting is to be sent.
 */
   protected void closeAndMark(boolean waitIn)
    throws SQLException
   {
      // Nothing is sent when waitIn is false. The buffer is returned even if the send fails.
      if (waitIn) {
         MimBuf buf = connection.takeDefaultBuffer();

         try {
            buf.sendSetting(statementId, 1);
         }
         finally {
            connection.returnBuffer(buf);
         }
      }
   }

/**
 * Nothing to reset for prepared statements.
 */
   protected void reset()
    throws SQLException
   {
   }


    /**
     * Gets the number, types and properties of a preparedStatement's
     * parameters.
     *
     * @return the parameter meta data for this PreparedStatement object.
     *
     * @exception SQLException thrown on failure.
     */
   public java.sql.ParameterMetaData getParameterMetaData()
    throws SQLException
   {
      checkOpen();
      return new ParameterMetaData(currentMetaData());
   }



    /**
     * Not supported; the SQL <code>DATALINK</code> type is not available.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param xValueIn the parameter value
     *
     * @exception SQLException always thrown.
     */
   public void setURL(int parameterIndex,
                      java.net.URL xValueIn) 
    throws SQLException
   {
      throw ErrorFactory.create(-22000, "SQL DATALINK type");
   }


    /**
     * Not supported for prepared statements; always throws.
     *  
     * @param sqlText An update string.
     * @param autoGeneratedKeys A flag for auto generated keys.
     * @exception SQLException always thrown.
     */
  public int executeUpdate(String sqlText, int autoGeneratedKeys) 
   throws SQLException {
      throw ErrorFactory.create(-22001, "PreparedStatement.executeUpdate");
  }

     /**
      * Not supported for prepared statements; always throws.
      * @param sqlText   An update string.
      * @param columnIndexes Array of column indexes.
      */
  public int executeUpdate(String sqlText, 
                           int[] columnIndexes) 
   throws SQLException {
      throw ErrorFactory.create(-22001, "PreparedStatement.executeUpdate");
  }

     /**
      * Not supported for prepared statements; always throws.
      * @param sqlText   An update string.
      * @param columnNames Array of column names.
      */
  public int  executeUpdate ( String   sqlText, 
                              String [] columnNames ) 
    throws SQLException 
  {
     throw ErrorFactory.create( -22001, "PreparedStatement.executeUpdate" );
  }

     /**
      * Not supported for prepared statements; always throws.
      * @param sqlText   An SQL string.
      * @param autoGeneratedKeys A flag for auto generated keys.
      */
  public boolean execute ( String   sqlText, 
                           int autoGeneratedKeys )
    throws SQLException 
  {
      throw ErrorFactory.create( -22001, "PreparedStatement.execute");
  }

     /**
      * Not supported for prepared statements; always throws.
      * @param sqlText   An SQL string.
      * @param columnIndexes Array of column indexes.
      */
  public boolean execute ( String   sqlText, 
                           int [] columnIndexes)
    throws SQLException 
  {
      throw ErrorFactory.create( -22001, "PreparedStatement.execute" );
  }

     /**
      * Not supported for prepared statements; always throws.
      * @param sqlText   An SQL string.
      * @param columnNames Array of column names.
      */
  public boolean execute ( String sqlText, 
                           String[] columnNames )
    throws SQLException 
  {
      throw ErrorFactory.create( -22001, "PreparedStatement.execute" );
  }

   /**
    * Set the result set type. A change of type is only allowed between
    * the types 1003, -1009 and -1010.
    * @param type the new result set type
    * @throws SQLException
    */
    public void setResultSetType(int type) throws SQLException {
        validateType(this,type);
        // Setting the current type again always passes once validateType accepts it. A change
        // requires both the old and the new type to be among ResultSet.TYPE_FORWARD_ONLY, -1009
        // and -1010. For example, forward-only to -1009 is allowed, while forward-only to
        // TYPE_SCROLL_INSENSITIVE fails with -22083.
        if(resultSetType != type) {
            if(resultSetType != ResultSet.TYPE_FORWARD_ONLY && resultSetType != -1009 && resultSetType != -1010 ||
               type != ResultSet.TYPE_FORWARD_ONLY && type != -1009 && type != -1010)
               throw ErrorFactory.create(-22083, String.valueOf(type));
        }
        resultSetType = type;
    }

   /**
    * The stream setters take an int length; a longer one is refused.
    */
   private int streamLength(long lengthIn)
    throws SQLException
   {
      if (lengthIn != (int) lengthIn)
         throw ErrorFactory.create(-22000, "stream lengths beyond 2147483647");
      return (int) lengthIn;
   }

   public void setAsciiStream(int parameterIndexIn,
                              InputStream xStreamIn,
                              long lengthIn)
    throws SQLException
   {
      setAsciiStream(parameterIndexIn, xStreamIn, streamLength(lengthIn));
   }

   /**
    * Assigns an ASCII stream that is read to its end.
    */
   public void setAsciiStream(int parameterIndexIn,
                              InputStream xStreamIn)
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setAsciiStream(this,
                                         paramDescriptor,
                                         xStreamIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }

   public void setBinaryStream(int parameterIndexIn,
                               InputStream xStreamIn,
                               long lengthIn)
    throws SQLException
   {
      setBinaryStream(parameterIndexIn, xStreamIn, streamLength(lengthIn));
   }

   /**
    * Assigns a binary stream that is read to its end.
    */
   public void setBinaryStream(int parameterIndexIn,
                               InputStream xStreamIn)
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setBinaryStreamNoLength(this,
                                                  paramDescriptor,
                                                  xStreamIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }

   public void setCharacterStream(int parameterIndexIn,
                                  java.io.Reader inputReaderIn,
                                  long lengthIn)
    throws SQLException
   {
      setCharacterStream(parameterIndexIn, inputReaderIn, streamLength(lengthIn));
   }

   /**
    * Assigns a character stream that is read to its end.
    */
   public void setCharacterStream(int parameterIndexIn,
                                  java.io.Reader inputReaderIn)
    throws SQLException
   {
      synchronized (connection) {
         selectParameter(parameterIndexIn);

         currentMetaData().keyColumns.getColumn(parameterIndexIn - 1)
                         .setCharacterStreamNoLength(this,
                                                     paramDescriptor,
                                                     inputReaderIn);

         paramSet[parameterIndexIn - 1] = true;
      }
   }

   /**
    * A BLOB parameter given as a stream is written as a binary stream.
    */
   public void setBlob(int parameterIndexIn,
                       InputStream xStreamIn,
                       long lengthIn)
    throws SQLException
   {
      setBinaryStream(parameterIndexIn, xStreamIn, lengthIn);
   }

   public void setBlob(int parameterIndexIn,
                       InputStream xStreamIn)
    throws SQLException
   {
      setBinaryStream(parameterIndexIn, xStreamIn);
   }

   /**
    * A CLOB parameter given as a reader is written as a character stream.
    */
   public void setClob(int parameterIndexIn,
                       java.io.Reader inputReaderIn,
                       long lengthIn)
    throws SQLException
   {
      setCharacterStream(parameterIndexIn, inputReaderIn, lengthIn);
   }

   public void setClob(int parameterIndexIn,
                       java.io.Reader inputReaderIn)
    throws SQLException
   {
      setCharacterStream(parameterIndexIn, inputReaderIn);
   }

   public void setNCharacterStream(int parameterIndexIn,
                                   java.io.Reader inputReaderIn,
                                   long lengthIn)
    throws SQLException
   {
      throw ErrorFactory.create(-22000, "PreparedStatement.setNCharacterStream");
   }

   public void setNCharacterStream(int parameterIndexIn,
                                   java.io.Reader inputReaderIn)
    throws SQLException
   {
      throw ErrorFactory.create(-22000, "PreparedStatement.setNCharacterStream");
   }

   public void setNClob(int parameterIndexIn,
                        java.sql.NClob xClobIn)
    throws SQLException
   {
      throw ErrorFactory.create(-22000, "PreparedStatement.setNClob");
   }

   public void setNClob(int parameterIndexIn,
                        java.io.Reader inputReaderIn,
                        long lengthIn)
    throws SQLException
   {
      throw ErrorFactory.create(-22000, "PreparedStatement.setNClob");
   }

   public void setNClob(int parameterIndexIn,
                        java.io.Reader inputReaderIn)
    throws SQLException
   {
      throw ErrorFactory.create(-22000, "PreparedStatement.setNClob");
   }

   public void setNString(int parameterIndexIn,
                          String xStringIn)
    throws SQLException
   {
      throw ErrorFactory.create(-22000, "PreparedStatement.setNString");
   }

   public void setRowId(int parameterIndexIn,
                        java.sql.RowId xRowIdIn)
    throws SQLException
   {
      throw ErrorFactory.create(-22000, "SQL ROWID type");
   }

   public void setSQLXML(int parameterIndexIn,
                         java.sql.SQLXML xXmlIn)
    throws SQLException
   {
      throw ErrorFactory.create(-22000, "SQL XML type");
   }

  public byte[] getNamingDescriptor() throws SQLException {
    // Each descriptor accessor marks the connection's transaction as active before returning.
    connection.txActive = true;
    return resultMap.getPayload();
  }

  public int getNamingDescriptorOffset() throws SQLException {
    connection.txActive = true;
    return resultMap.base;
  }

  public byte[] getParamDescriptor() throws SQLException {
    // The descriptor is handed out only when every parameter has a value.
    checkParametersSet();
    connection.txActive = true;
    return paramDescriptor.getPayload();
  }

  public int getParamDescriptorOffset() throws SQLException {
    connection.txActive = true;
    return paramDescriptor.base;
  }

}
