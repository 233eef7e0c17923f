/*
 * Builds binary protocol requests in a shared byte buffer and sends them over the connection, with
 * one method per server operation. Each request method takes IntMap or PackedColumn views over the
 * buffer, from obtainMap, intMap or the cached column buffers. It writes numbered rows, calls
 * connection.executeRequest with a byte size and a message id, then reads the server's status and
 * results back from the same views. The server version picks message ids, string encodings and
 * layouts, and isNewProtocol treats 80 and above as the new protocol. Several fetch methods handle
 * status -19053 by growing the buffer, and the retrying ones rebuild their views and send again.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Pairs a Connection with byte storage that every view made by this class points at. A clone
 * shares both the storage and the connection until withBuffer replaces the storage.
 */
public class MimBuf implements Cloneable
{
	/**
	 * Holds the bytes and the cached column buffers (indexMap, rowMap, rowReader,
	 * secondaryReader), which several request methods reuse between calls.
	 */
	protected ByteArrayBuf streams;

	Connection connection;
	final int mode = 1;

	/**
	 * Twelve zero bytes that sendLobWrite puts in the 12-byte locator area of the first chunk,
	 * when streamOffset is 0.
	 */
	static final byte[] zeroBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	MimBuf(Connection connection, int newSize)
	{
		this(connection, newSize, connection.isBigEndian());
	}
	/**
	 * The delegated constructor first installs default storage, and this one then replaces it with
	 * sized storage. initColumnBuffers is called again so the cached views bind to the new
	 * storage.
	 */
	MimBuf(Connection connection, int newSize, boolean bigEndian)
	{
		this(connection, bigEndian);
		streams = new ByteArrayBuf(newSize, bigEndian);
		streams.initColumnBuffers(this);
	}
	/**
	 * Shares the source's storage object by reference through copyFrom, so writes through either
	 * buffer are seen by both.
	 */
	MimBuf(MimBuf buf)
	{
		copyFrom(buf);
	}
	byte[] getPayload()
	{
		return streams.getData();
	}

	protected void copyFrom(MimBuf buf)
	{
		connection = buf.getConnection();
		streams = buf.streams;
	}

	MimBuf(Connection connection, boolean bigEndian)
	{
		this.connection = connection;
		this.streams = new ByteArrayBuf(bigEndian);
		streams.initColumnBuffers(this);
	}

	void ensureCapacity(int size)
	{
		streams.ensureCapacity(size);
	}


	void setRange(int offset, int size)
	{
		streams.growCopy(offset, size);
	}

	/**
	 * Used after a -19053 status to enlarge the buffer before a retry.
	 */
	void grow(int size)
	{
		streams.ensureCapacityKeep(size);
	}

	/**
	 * Also points each cached view that exists at the new connection, so none keeps sending
	 * through the old one. Views are created lazily, hence the null checks.
	 */
	void setConnection(Connection con)
	{
		connection = con;
		if(streams != null)
		{
			if(streams.columnBuffers.indexMap != null)
				streams.columnBuffers.indexMap.connection = con;
			if(streams.columnBuffers.rowMap != null)
				streams.columnBuffers.rowMap.connection = con;
			if(streams.columnBuffers.rowReader != null)
				streams.columnBuffers.rowReader.connection = con;
			if(streams.columnBuffers.secondaryReader != null)
				streams.columnBuffers.secondaryReader.connection = con;
		}
	}

	void setBigEndian(boolean bigEndian)
	{
		streams.setBigEndian(bigEndian);
	}

	Connection getConnection()
	{
		return connection;
	}

	/**
	 * Uses the shared indexMap and switches it to big-endian, and that byte order stays on the map
	 * afterwards. The short form zeroes row 11 and writes the uppercased name as NCHAR from row
	 * 12. The long form writes a plain string from row 11. In both forms the written length goes
	 * to row 10. The map is returned so the caller can read the reply.
	 */
	IntMap buildNameRequest(int id3, String s, boolean isShort) throws SQLException
	{
		IntMap out = getSharedMap();
		out.setBigEndian(true);
		out.setInt(4, 35);
		if(isShort)
			out.setInt(5, 83);
		else
			out.setInt(5, 55);
		// With min(42,127)=42 and 42<<4=672, this is 1073747968+672+3 = 1073748643.
		out.setInt(6, 1073747968 + (Math.min(42, 127) << 4) + 3);
		out.setInt(8, id3);
		if(isShort)
		{
			out.setInt(11, 0);
			out.seekRow(12);
			out.setInt(10, out.writeNcharString(s.toUpperCase()));
		}
		else
		{
			out.seekRow(11);
			out.setInt(10, out.writeString(s.toUpperCase()));
		}
		connection.executeRequest(this, null, out.bytesUsed(), -32);
		return out;
	}

	/**
	 * Fills rows 4 to 7 and writes the name at the map's current position, so the caller must seek
	 * to the data area first. Servers below version 65 get single-byte text, newer ones get NCHAR,
	 * and row 7 receives the written length.
	 */
	private void putNameParam(IntMap out, int id3, int extraFlags, String userNameDisplay) throws SQLException {
		out.setInt(4, id3);
		out.setInt(5, 0);
		out.setInt(6, extraFlags);
		int nameLength = (connection.getServerVersion() < 65 ? out.writeString(userNameDisplay) : out.writeNcharString(userNameDisplay));
		out.setInt(7, nameLength);
	}

	/**
	 * A null password sends a length of 0 and no bytes. Encoding error -22052 is reported
	 * as -14006.
	 */
	private void putPasswordParam(IntMap out, String userUpper, String password) throws SQLException {
		int passwordLength = 0;
		if(password != null)
		{
			// The uppercased user name, padded to 18, is the key mixed into the padded and encoded
			// password. Only the mixed bytes are appended.
			byte[] userUpperBuf = SqlErrors.encodeKey(SqlErrors.pad(userUpper, 18));
			byte[] passwordBuf;
			try
			{
				passwordBuf = SqlErrors.encodePassword(SqlErrors.pad(password, 18));
			}
			catch(SQLException e)
			{
				if(e.getErrorCode() == -22052)
					throw SqlErrors.error(-14006);
				else
					throw e;
			}
			xorKeyBlock(passwordBuf, userUpperBuf);
			passwordLength = out.appendBytes(passwordBuf);
		}
		out.setInt(8, passwordLength);
	}

	/**
	 * The header view (base 6) carries ticket, key and timestamp, and the body view (base 9)
	 * carries the login fields. Above version 65 one more fixed row is used, and row 10 is set to
	 * 1. For example bufNeeded becomes 10 and the data starts at row 11. Rows 1 and 3 get the body
	 * size in words and row 2 the fixed row count. Message 95 is sent below 65, otherwise 127. A
	 * fresh base-3 map is returned to read the reply.
	 */
	IntMap buildLoginRequest(int ticket, int ticketKey, int timeStamp, int id3, int extraFlags, String user, String password, String dateTime) throws SQLException
	{
		IntMap header = intMap(6);
		IntMap passBufMap = intMap(9);
		header.setInt(1, ticket);
		header.setInt(2, ticketKey);
		header.setInt(3, timeStamp);
		int bufNeeded = 9;
		String userUpper = user.toUpperCase();
		if(connection.isVersionAbove65())
		{
			bufNeeded++;
			passBufMap.setInt(10, 1);
		}
		passBufMap.seekRow(bufNeeded + 1);
		putNameParam(passBufMap, id3, extraFlags, userUpper);
		putPasswordParam(passBufMap, userUpper, password);
		passBufMap.setInt(9, passBufMap.writeString(dateTime));

		int bufSize = passBufMap.bytesUsed();
		passBufMap.setInt(1, SqlErrors.bytesToWords(bufSize));
		passBufMap.setInt(2, bufNeeded);
		passBufMap.setInt(3, SqlErrors.bytesToWords(bufSize));
		bufSize += 36;
		if(connection.getServerVersion() < 65)
			connection.executeRequest(this, null, bufSize, 95);
		else
			connection.executeRequest(this, null, bufSize, 127);
		return intMap(3);
	}

	/**
	 * Rows 1 to 3 of the base-3 map carry render, user id and id. The base-6 body has header 4,4,4
	 * and -4 in row 4. The status comes back in row 1.
	 */
	void sendPing(int render, int id) throws SQLException
	{
		IntMap map = obtainMap(null, 3);
		IntMap x = intMap(6);
		map.setInt(1, render);
		map.setInt(2, connection.getUserId());
		map.setInt(3, id);
		
		x.setHeader( 4, 4, 4);
		x.setInt(4, -4);
		
		connection.executeRequest(this, null, x.getEndPos(), 56);
		connection.checkServerError(map.getInt(1));
	}
	
	/**
	 * The name is uppercased, padded to 128 and encoded as the key for the 18-byte encoded
	 * password. Below version 65 the encoded name bytes are sent and row 4 holds their count.
	 * Newer servers get the name as NCHAR and row 4 holds its character count.
	 */
	void sendLogin(Session session, boolean useHoldableCursors, String username, String password) throws SQLException
	{
		IntMap map = obtainMap(null, 3);
		IntMap x = intMap(6);
		byte[] buf;
		username = username.toUpperCase();

		buf = SqlErrors.encodeKey(SqlErrors.pad(username, 128));
		byte[] passBuf = SqlErrors.encodePassword(SqlErrors.pad(password, 18));
		xorKeyBlock(passBuf, buf);

		if(connection.getServerVersion() < 65)
		{
			x.setInt(1, SqlErrors.bytesToWords(20 + buf.length + passBuf.length));
			x.setInt(4, buf.length);
		}
		else
		{
			// Budgets three bytes per character. For "ABC" the byte count is 20 + 9 +
			// passBuf.length, converted to words.
			x.setInt(1, SqlErrors.bytesToWords(20 + username.length() * 3 + passBuf.length));
			x.setInt(4, username.length());
		}
		x.setInt(2, 5);
		x.setInt(5, passBuf.length);
		
		// The name and password start at byte 20, after the fixed area that the 20 in row 1's size
		// counts.
		x.seekByte(20);

		if(connection.getServerVersion() < 65)
			x.appendBytes(buf);
		else
			x.writeNcharString(username);

		x.appendBytes(passBuf);

		map.setInt( 1, 1);
		map.setInt( 2, connection.getUserId());

		if(connection.getServerVersion() < 65)
			connection.executeRequest( this, session, x.getEndPos(), 99);
		else
			connection.executeRequest( this, session, x.getEndPos(), 128);
		// The error check comes first, so the holdable cursor from reply row 3 is registered only
		// after a successful login.
		connection.throwIfError(map.getInt(1), session);
			
		connection.addHoldableCursor(useHoldableCursors, map.getInt(3));
	}


	/**
	 * Row 1 carries 1 or 0 for on. The fixed 16-byte request goes out as message 51, and reply row
	 * 3 then goes to removeHoldableCursor once the status has been checked.
	 */
	void leaveIdent(Session session, boolean on) throws SQLException
	{
		IntMap header = obtainMap(null, 3);

		header.setInt(1, on ? 1 : 0);
		header.setInt(2, connection.getUserId());
		connection.executeRequest(this, session, 16, 51);
		connection.throwIfError(header.getInt(1), session);

		connection.removeHoldableCursor(header.getInt(3), on);
	}

	/**
	 * Only prepares a base-5 view with block 3,3, positioned at row 4 for the caller to append to.
	 * Nothing is sent.
	 */
	IntMap newRequest()
	{
		IntMap t = intMap(5);
		t.initBlock(3, 3);
		t.seekRow(4);
		return t;
	}

	/**
	 * On -19053 the buffer is grown by row 3 of the reply times 4 plus 100 bytes, and the status
	 * still goes to checkServerError. The request is not sent again.
	 */
	IntMap fetchInfo(int infoCode) throws java.sql.SQLException
	{
		IntMap get = obtainMap(null, 3);
		IntMap t   = intMap(5);

		int selectFailCause = 0;
		get.setInt( 1, infoCode);
		get.setInt( 2, connection.getUserId());
		connection.executeRequest(this, null, t.getEndPos(), 112);
		selectFailCause = get.getInt(1);
		if(selectFailCause == -19053)
		{
			int countReads = t.getInt(3);
			grow(countReads*4 + 100);
		}
		connection.checkServerError(selectFailCause);
		return t;
	}

	/**
	 * Tries at most twice. On -19053 it grows the buffer by row 3 times 4 plus 500 bytes, so 100
	 * gives 900, and rebuilds both views over the grown buffer before resending. If the second try
	 * also returns -19053, that status reaches checkServerError.
	 */
	IntMap fetchWithRetry(int tableId) throws java.sql.SQLException
	{
		IntMap get = obtainMap(null, 3);
		IntMap t   = intMap(5);
		int selectFailCause = 0;
		for(int i=0; i < 2; i++)
		{
			get.setInt( 1, tableId);
			get.setInt( 2, connection.getUserId());
			// Resets the body for each attempt, so a retry does not send the previous attempt's
			// reply rows.
			t.initDefault();

			connection.executeRequest(this, null, t.getEndPos(), 70);
			selectFailCause = get.getInt(1);
			if(selectFailCause == -19053)
			{
			int countReads = t.getInt(3);
			grow(countReads * 4 + 500);
			get = intMap(3);
			t = intMap(5);
			}
			else
				break;
		}
		connection.checkServerError(selectFailCause);
		return t;
	}

	/**
	 * Tries up to five times with message 100. countReads is read from row 3 after initBlock and
	 * before sending, and the growth on -19053 is countReads*16 bytes. Any remaining nonzero
	 * status is thrown as an SQLException with SQLState HY000, an empty message and the status as
	 * error code.
	 */
	IntMap fetchErrorEntries() throws SQLException
	{
		IntMap info = obtainMap(null, 3);
		IntMap s0 = intMap(5);

		int selectFailCause = 0;
		for(int i=0; i<5; i++)
		{
			info.setInt( 2, connection.getUserId());
			s0.initBlock(5, 5);

			int countReads = s0.getInt(3);
			s0.setInt(4, 0);
			s0.setInt(5, 0);

			info.setInt(1, 0);
			connection.executeRequest(this, null, s0.getEndPos(), 100);
			selectFailCause = info.getInt(1);
			if(selectFailCause == -19053)
			{
				grow(countReads*4*4);
				info = intMap(3);
				s0 = intMap(5);
			}
			else
				break;
		}
		if(selectFailCause != 0)
			throw new SQLException("", "HY000", selectFailCause);
		return s0;
	}

	/**
	 * The transaction flags are cleared only after checkServerError returns. A positive status
	 * then still throws with SQLState 0A000, but the flags are already false.
	 */
	void endTransaction(int rollback) throws java.sql.SQLException
	{
		streams.columnBuffers.ensureRowMap(3);
		IntMap out = streams.columnBuffers.rowMap;
		out.setInt( 1, rollback);
		out.setInt( 2, connection.getUserId());
		connection.executeRequest(this, null, 16, 47);
		int status = out.getInt(1);
		connection.checkServerError(status);
		connection.txActive = connection.txStarted = false;
		if(status>0)
		{
			throw new SQLException("Aborted by other user", "0A000");
		}
	}

	/**
	 * For sqlLength=10, servers at version 30 or later get 200+30 = 230. Older servers get
	 * (200+10)*3 = 630.
	 */
	void ensureSqlCapacity(int sqlLength)
	{
		int capacity = 200+(sqlLength*(connection.getServerVersion()< 30 ? 1 : 3));
		if(connection.getServerVersion() < 30)
		{
			capacity *= 3;
		}
		ensureCapacity(capacity);
	}

	/**
	 * Makes sure the secondary reader exists with sizes 3, 10 and 7, and returns rowMap, the
	 * status view that sendQuery reads.
	 */
	IntMap getScratchMap()
	{
		streams.columnBuffers.ensureSecondaryReader(3, 10, 7);
		return streams.columnBuffers.rowMap;
	}

	/**
	 * Expects rowMap (status and ids), rowReader (request body) and secondaryReader (reply) to
	 * exist already, because it does not create them. It sends at most twice: a -19053 status
	 * grows the buffer by reply row 3 times 4 plus 100 bytes and repeats the request.
	 */
	IntMap sendQuery(Session session, int statementId, boolean describeOnly, boolean updatable, boolean scrollable, boolean holdable,
					 int maxRows, int maxFieldSize, boolean batch, boolean escapeProcessing, int flags, char[] sqlText,
					 int length) throws java.sql.SQLException
	{
		IntMap d = streams.columnBuffers.rowMap;
		IntMap l = streams.columnBuffers.rowReader;
		IntMap r = streams.columnBuffers.secondaryReader;
		int CMD = 1;
		int selectFailCause = 0;
		// 139 stays for version 80 and up. Below that, 65 to 79 use 126, 30 to 64 use 118 and
		// older servers use 85. For example version 70 sends 126.
		int messageId = 139;

		for(int i=0; i<2; i++)
		{
			d.setInt( 1, CMD);
			d.setInt( 2, connection.getUserId());
			d.setInt( 3, statementId);
			// Only servers at version 65 or later get row 4, which combines explainOn with bit
			// 0x40 of flags.
			if(connection.getServerVersion() >= 65)
				d.setInt( 4, (connection.explainOn | (flags & 0x00000040)));

			r.initDefault();

			l.setInt(4, 7);
			// Bits 0-2 hold 2 or 7, bits 8-9 hold the low two bits of flags, and bit 7 holds the
			// escape processing flag.
			l.setInt(5, (describeOnly?2:7) | (flags&3)<<8 | (escapeProcessing ? 128 : 0));
			l.setInt(6, (holdable?-4:-1));

			l.setInt( 7, (updatable?0:1));
			l.setInt( 8, (scrollable ? 1 : 0));

			l.setInt( 9, maxRows);

			l.setInt(10, maxFieldSize);
			l.setInt(11, batch?2:1);

			l.setInt(12, -1);
			l.seekRow(13);
			int offset3;
			// The SQL text is single-byte below version 30 and NCHAR from 30 on. The value
			// returned by the write goes into row 3.
			if(connection.getServerVersion() < 30)
			{
				offset3 = l.writeChars(sqlText, length);
			}
			else
			{
				offset3 = l.writeNcharChars(sqlText, length);
			}
			l.reserveRows(12);
			l.setInt(3, offset3);
			if(connection.getServerVersion() < 80)
			{
				messageId = 85;
				if(connection.getServerVersion() >= 65)
					messageId = 126;
				else if(connection.getServerVersion() >= 30)
					messageId = 118;
			}
			connection.executeRequest(this, session, l.getEndPos(), messageId);
			selectFailCause = d.getInt(1);
			if(selectFailCause == -19053)
			{
				int countReads = r.getInt(3);
				grow(countReads*4 + 100);
			}
			else
				break;
		}
		// Checks the final status whether or not the retry happened, so a second -19053 is
		// reported here.
		connection.throwIfError(d.getInt(1), session);
		return r;
	}

	/**
	 * The reader is sized 3,10 at version 80 or later and 3,8 otherwise. The new protocol gets
	 * block 4,3 with 4 in row 4, while older servers get the default block. rowMap is returned for
	 * the status.
	 */
	IntMap prepareScratch()
	{
		if(isNewProtocol())
		{
			streams.columnBuffers.ensureReader(3, 10);
		}
		else if(connection.canPipeline())
		{
			streams.columnBuffers.ensureReader(3, 8);
		}
		else
		{
			streams.columnBuffers.ensureReader(3, 8);
		}

		if(isNewProtocol())
		{
			streams.columnBuffers.rowReader.initBlock(4, 3);
			streams.columnBuffers.rowReader.setInt(4, 4);
		}
		else
		{
			streams.columnBuffers.rowReader.initDefault();
		}
		return streams.columnBuffers.rowMap;
	}

	PackedColumn getTransientBatch()
	{
		return streams.columnBuffers.prepareReader(true);
	}

	/**
	 * Picks message 138 on the new protocol, otherwise 136 when pipelining and 73 if not. If
	 * message 136 fails with -18551, timeouts are disabled and the loop sends once more. Row 5
	 * carries rowCount in and the processed row count out, and that count is returned.
	 */
	int executeRows(Session session, int render, int statementId, int rowCount, boolean checkWarnings) throws java.sql.SQLException
	{
		IntMap d = streams.columnBuffers.rowMap;
		PackedColumn out = streams.columnBuffers.rowReader;

		int attempt = 0;

		int failCause = 0;
		do
		{
			int messageId;
			if(isNewProtocol())
				messageId = 138;
			else {
				if(connection.canPipeline())
					messageId = 136;
				else
					messageId = 73;
			}

			d.setInt( 1, render);
			d.setInt( 2, connection.getUserId());
			d.setInt( 3, statementId);
			d.setInt( 4, 0);
			d.setInt( 5, rowCount);
			connection.txActive = true;
			connection.executeRequest(this, session, out.getEndPos(), messageId);
			failCause = d.getInt(1);
			if(messageId == 136 && failCause == -18551)
				connection.disableTimeouts();
			else
				break;
		}while(++attempt < 2);

		try
		{
			connection.throwIfError(failCause, session);
		}
		catch(SQLException e)
		{
			// For batches, reply row 5 is the zero-based failing row. A value of 2 gives "On row
			// number 3", along with the per-row counts read up to that row.
			if(rowCount > 1)
			{
				int row = d.getInt(5);
				throw SqlErrors.batchError(e, "On row number "+(row+1)+" in a batch",
						out.readRowCounts(row, checkWarnings));
			}
			else
			{
				throw e;
			}
		}

		// With pipelining the last sequence is read as a long from the reply. Otherwise servers
		// above 65 have it as two ints after the row counts.
		if(connection.canPipeline())
		{
			// Read sequence number (Last added row)
			session.setLastSequence( out.readLongField());
		}
		else if(connection.isVersionAbove65())
		{
			// For a row count of 3 this reads rows 10 and 11.
			int i = 4 + d.getInt(5)*2;
			session.setLastSequence(SqlErrors.toLong(out.getInt(i), out.getInt(i+1)));
		}
		
		// Each callback entry in the reply is passed to fireCallback in the order the reply lists
		// them.
		if(connection.canPipeline() && connection.hasCallbacks())
		{
			for(ColumnDescriptor element = out.firstCallback();
				element != null;
				element = out.nextCallback())
			{
				connection.fireCallback(element.label, element.parts);
			}
		}
		
		return d.getInt(5);
	}

	/**
	 * Reuses the given batch rebound to this buffer, or makes a new one. It resets the batch with
	 * 9 parameters, sets header 3,3 with its row count and positions it at row 4.
	 */
	PackedColumn prepareBatch(PackedColumn batch)
	{
		if(batch==null)
			batch = new PackedColumn(this);
		else
			batch.copyFrom(this);

		batch.initWithFlag(9, false);
		batch.setHeader(3, 3, batch.rowCount());
		batch.seekRow(4);
		return batch;
	}

	/**
	 * Row 4 is 1 on the new protocol and rowCount otherwise, and the message is 140 or 93. On a
	 * batch failure, row 5 is the failing zero-based row. For row=4 the error reads "On row number
	 * 5" and carries four SUCCESS_NO_INFO entries, one for each earlier row.
	 */
	int executeBatchRows(Session session, PackedColumn in, int render, int statementId, int rowCount) throws java.sql.SQLException
	{
		IntMap xbPrep = intMap(3);
		xbPrep.setInt( 1, render);
		xbPrep.setInt( 2, connection.getUserId());
		xbPrep.setInt( 3, statementId);
		xbPrep.setInt( 4, isNewProtocol() ? 1 : rowCount);

		int messageId = 140;
		if(!isNewProtocol())
			messageId = 93;
		connection.txActive = true;
		
		connection.executeRequest(this, session, in.getEndPos(), messageId);
		try
		{
			connection.throwIfError(xbPrep.getInt(1), session);
		}
		catch(SQLException e)
		{
			if(rowCount > 1)
			{
				int row = xbPrep.getInt( 5);
				int[] es = new int[row];
				java.util.Arrays.fill(es, java.sql.Statement.SUCCESS_NO_INFO);
				throw SqlErrors.batchError(e, "On row number "+(row+1)+" in a batch",
						es);
			}
			else
			{
				throw e;
			}
		}
		return xbPrep.getInt(5);
	}

	final boolean isNewProtocol()
	{
		return connection.getServerVersion() >= 80;
	}

	/**
	 * Both protocols size the reader 3,9 and start writing at row 4. Only the new protocol uses
	 * block 4,4 with 4 in row 4. rowMap is returned for the status.
	 */
	IntMap prepareSized(int length)
	{
		if(isNewProtocol())
		{
			streams.columnBuffers.ensureReader(3, 9);
			streams.columnBuffers.rowReader.initBlock(4, 4);
			streams.columnBuffers.rowReader.setInt(4, 4);
		}
		else
		{
			streams.columnBuffers.ensureReader(3, 9);
			streams.columnBuffers.rowReader.initDefault();
		}
		streams.columnBuffers.rowReader.seekRow(4);
		return streams.columnBuffers.rowMap;
	}

	/**
	 * Rows 1 to 5 carry statement, user, index, fetch size and 0, and row 6 is added on the new
	 * protocol. The message is 137 or 96. The status map is returned for the caller to read the
	 * reply. The assert only runs when assertions are enabled.
	 */
	IntMap fetchRows(Session session, PackedColumn in, int statementId, int index, int fetchSize) throws java.sql.SQLException
	{
		assert statementId>=0;
		IntMap d = streams.columnBuffers.rowMap;
		d.setInt( 1, statementId);
		d.setInt( 2, connection.getUserId());
		d.setInt( 3, index);
		d.setInt( 4, fetchSize);
		d.setInt( 5, 0);

		if(isNewProtocol())
			d.setInt( 6, 0);

		connection.txActive = true;
		int mid = 137;
		if(!isNewProtocol())
			mid = 96;
		
		connection.executeRequest(this, session, in.getEndPos(), mid);
		connection.throwIfError(d.getInt(1), session);
		
		connection.txActive = true;

		return d;
	}

	/**
	 * Writes option code and value pairs from row 4 on. A negative argument skips its option, and
	 * nothing is sent when all are skipped. With only readOnlyMode=100, rows 4 and 5 hold 12 and 100,
	 * and the end is row 5.
	 */
	void setSessionOptions(int isolationLevel, int readOnlyMode, int autoCommitMode, int xaTimeout) throws SQLException
	{
		streams.columnBuffers.ensureReader(3, 5);
		IntMap options = streams.columnBuffers.rowReader;

		int pos = 3;
		if (isolationLevel >= 0)
		{
			options.setInt(++pos, 11);
			options.setInt(++pos, isolationLevel);
		}
		if (readOnlyMode >= 0)
		{
			options.setInt(++pos, 12);
			options.setInt(++pos, readOnlyMode);
		}
		if (autoCommitMode >= 0)
		{
			options.setInt(++pos, 10);
			options.setInt(++pos, autoCommitMode);
		}
		if (xaTimeout >= 0)
		{
			options.setInt(++pos, 15);
			options.setInt(++pos, xaTimeout);
		}
		if (pos > 3)
		{
			// The same final row is used for all three header values. For example, setting
			// isolation and read-only only ends at row 7.
			options.setHeader(pos, pos, pos);
			IntMap s = streams.columnBuffers.rowMap;
			s.setInt( 1, 0);
			s.setInt( 2, connection.getUserId());
			connection.executeRequest(this, null, options.getEndPos(), 87);
			connection.checkServerError(s.getInt(1));
		}
	}

	/**
	 * Row 1 carries flags and row 3 the statement id. The size comes from messageSize(5) and the
	 * message is 119.
	 */
	void sendSetting(int statementId, int flags) throws java.sql.SQLException
	{
		IntMap map = obtainMap(null, 3);
		map.setInt( 1, flags);
		map.setInt( 2, connection.getUserId());
		map.setInt( 3, statementId);
		connection.executeRequest(this, null, SqlErrors.messageSize(5), 119);
		connection.checkServerError(map.getInt(1));
	}

	void sendEnd() throws java.sql.SQLException
	{
		IntMap get = obtainMap(null, 3);
		get.setInt( 1, 0);
		get.setInt( 2, connection.getUserId());
		connection.executeRequest(this, null, 16, 88);
		connection.checkServerError(get.getInt(1));
	}
	/**
	 * Sends 20 bytes, 4 more than the 16 of sendEnd, matching the statement id placed in row 3.
	 */
	void sendCheckpoint(int statementId) throws java.sql.SQLException
	{
		streams.columnBuffers.ensureRowMap(3);
		IntMap out = streams.columnBuffers.rowMap;
		out.setInt( 1, 0);
		out.setInt( 2, connection.getUserId());
		out.setInt( 3, statementId);
		connection.executeRequest(this, null, 20, 60);
		connection.checkServerError(out.getInt(1));
	}

	/**
	 * Creates indexMap once, at row base 1, and returns the same object from then on, so its
	 * settings carry over between callers.
	 */
	IntMap getSharedMap()
	{
		if(streams.columnBuffers.indexMap == null)
			streams.columnBuffers.indexMap = intMap(1);
		return streams.columnBuffers.indexMap;
	}

	/**
	 * A null argument yields a new view over this buffer. An existing view is rebound with
	 * copyFrom(this). Both get the given row base, which fixes where row 1 lies.
	 */
	IntMap obtainMap(IntMap attribute, int rowBase)
	{
		IntMap map = attribute==null ? new IntMap(this) : attribute;
		if(attribute!=null)
			map.copyFrom(this);
		map.setRowBase(rowBase);
		return map;
	}

	public IntMap intMap(int position)
	{
		return obtainMap(null, position);
	}

	/**
	 * Like obtainMap, but for PackedColumn, and also takes over the state of t through copyState.
	 */
	PackedColumn obtainBatch(PackedColumn into, PackedColumn t)
	{
		if(into == null)
			into = new PackedColumn(this);
		else
			into.copyFrom(this);
		into.copyState(t);
		return into;
	}

	/**
	 * Cloneable is implemented, so super.clone is not expected to throw. The Error only covers
	 * that case.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new Error(e.getMessage());
		}
	}

	/**
	 * Clones this buffer with its data replaced by a prefix copy of the given length.
	 */
	MimBuf withBuffer(int newLength)
	{
		MimBuf clone = (MimBuf)this.clone();
		clone.streams = streams.copyPrefix(newLength);
		return clone;
	}

	/**
	 * Rows 1 to 6 carry current row, user, statement, cursor statement, row count and 0. The
	 * message is 145 on the new protocol and 72 otherwise. Row 5 of the reply is returned.
	 */
	int executeBatchCount(Session session, PackedColumn in, int currentRow, int statementId, int cursorStatementId, int rowCount) throws java.sql.SQLException
	{
		IntMap out = obtainMap(null, 3);
		out.setInt( 1, currentRow);
		out.setInt( 2, connection.getUserId());
		out.setInt( 3, statementId);
		out.setInt( 4, cursorStatementId);
		out.setInt( 5, rowCount);
		out.setInt( 6, 0);

		int messageId = 145;
		if(!isNewProtocol())
			messageId = 72;

		connection.txActive = true;
		connection.executeRequest(this, session, in.getEndPos(), messageId);
		connection.throwIfError(out.getInt(1), session);

		return out.getInt(5);
	}

	/**
	 * The new protocol uses 11 parameters, header 4,3,1005 and 4 in row 4. Older servers use 9
	 * parameters and header 3,3 with 5, or 7 above version 65. Version 70, for example, gives 7.
	 * Writing starts at row 4.
	 */
	PackedColumn newBatch(int maxSize)
	{
		PackedColumn out = new PackedColumn(this);
		int ownParams = 11;
		int setBytes = 1005;
		if(!isNewProtocol())
		{
			ownParams = 9;
			setBytes = 5 + (connection.isVersionAbove65() ? 2 : 0);
		}
		{
			out.initWithFlag(ownParams, false);
		}
		if(isNewProtocol())
		{
			out.setHeader(4, 3, setBytes);
			out.setInt(4, 4);
		}
		else
			out.setHeader(3, 3, setBytes);

		out.seekRow(4);
		return out;
	}

	/**
	 * Sends the savepoints from row 4 on, within a block of 3 plus their count. The reply is read
	 * in order: for each entry a size row, then that many values. Sizes 0, 1 and 3 give null, an
	 * Integer and an int[3]. The last slot gets a 16-character string from the row after the one
	 * named in row 2.
	 */
	Object[] fetchOutputs(int[] blobSavepoints) throws java.sql.SQLException
	{
		IntMap s = obtainMap(null, 3);
		int count = blobSavepoints.length;
		s.setInt( 1, 0);
		s.setInt( 2, connection.getUserId());
		IntMap t = intMap(5);
		t.initBlock(3 + count, 3 + count);

		int offset3 = 4;
		for(int i = 0; i < count; i++)
		{
			t.setInt(offset3++, blobSavepoints[i]);
		}
		connection.executeRequest( this, null, t.getEndPos(), 71);
		connection.checkServerError( s.getInt( 1));
		Object[] result = new Object[count+1];
		int size;
		offset3 = 4;
		for(int i = 0; i < count; i++)
		{
			size = t.getInt(offset3++);

			if(size <= 0)
				result[i] = null;
			else if(size == 1)
				result[i] = new Integer(t.getInt(offset3++));
			else
			{
				int[] ary = new int[size];
				for(int j=0; j<size; j++)
					ary[j] = t.getInt(offset3++);
				result[i] = ary;
			}
		}

		t.seekRow(t.getInt(2) + 1);
		result[count] = t.readStr(16);

		// Older servers: use the second timestamp when only its year looks plausible
		if(connection.getServerVersion() <= 45)
		{
			String t1 = (String)result[count];
			t.seekRow((t.getInt( 2)-1)+1);
			String t2 = t.readStr(16);
			int year = Calendar.getInstance().get(Calendar.YEAR);
			try
			{
				int y0 = Integer.parseInt(t1.substring(0, 4));
				try
				{
					int y1 = Integer.parseInt(t2.substring(0, 4));
					if((y1 == year-1 || y1 == year || y1 == year+1 || y1 == 1990) &&
							(y0 != year-1 && y0 != year && y0 != year+1))
						result[count] = t2;
				}
				catch(NumberFormatException e){}
			}
			catch(NumberFormatException e)
			{
				result[count] = t2;
			}
		}
		return result;
	}

	/**
	 * Row 1 carries the mode value. The fixed 16-byte request goes out as message 39.
	 */
	void sendMode(int continuous) throws java.sql.SQLException
	{
		IntMap s0 = obtainMap(null, 3);
		s0.setInt(1, continuous);
		s0.setInt(2, connection.getUserId());

		connection.executeRequest(this, null, 16, 39);
		connection.checkServerError(s0.getInt(1));
	}

	/**
	 * Sends and reads the request.
	 */
	IntMap sendAndRead(IntMap t) throws SQLException
	{
		// Sends the caller's prepared view as message 97. On -19053 the buffer grows by row 3
		// times 4 plus 100 bytes without a resend, and the status still goes to checkServerError.
		IntMap mapObj = obtainMap(null, 3);
		mapObj.setInt(1, 0);
		mapObj.setInt(2, connection.getUserId());

		int selectFailCause = 0;
		connection.executeRequest(this, null, t.getEndPos(), 97);
		selectFailCause = mapObj.getInt(1);
		if(selectFailCause == -19053)
		{
			int countReads = t.getInt( 3);
			grow(countReads*4 + 100);
		}
		connection.checkServerError(selectFailCause);

		return t;
	}
	/**
	 * The first 8 key bytes are XORed into bytes 7 down to 0, and key bytes 8 to 13 into bytes 13
	 * down to 8, both reversed. Bytes 16 and 17 then go into 14 and 15. ary1 must hold at least 18
	 * bytes and ary2 at least 14.
	 */
	private void xorKeyBlock(byte[] ary1, byte[] ary2)
	{
		for(int i=0; i<8; i++)
		{
			ary1[7-i] ^= ary2[i];
		}
		for(int i=8; i<14; i++)
		{
			ary1[21 - i] ^= ary2[i];
		}
		ary1[14] ^= ary1[16];
		ary1[15] ^= ary1[17];
	}

	/**
	 * Follows the five-attempt pattern of fetchErrorEntries with message 46 and a base-6 reply
	 * view. The final status goes through checkServerError instead of being thrown directly.
	 */
	IntMap fetchErrorTexts() throws SQLException
	{
		IntMap qu = obtainMap(null, 3);
		IntMap re = intMap(6);

		int selectFailCause = 0;
		for(int i=0; i<5; i++)
		{
			qu.setInt( 2, connection.getUserId());
			qu.setInt( 3, 0);

			re.initBlock(3, 3);
			int countReads = re.getInt(3);

			connection.executeRequest(this, null, re.getEndPos(), 46);
			selectFailCause = qu.getInt(1);
			if(selectFailCause == -19053)
			{
				grow(countReads*4*4);
				qu = intMap(3);
				re = intMap(6);
			}
			else
				break;
		}
		connection.checkServerError(selectFailCause);
		return re;
	}

	/**
	 * Rows 4 to 8 carry 3, flags, formatId and the two id lengths. The id bytes start at byte 32.
	 * The block spans the rows plus the bytes rounded up to words: 10+5 bytes give (15-1)/4+1 = 4,
	 * so 12 rows. Two empty ids give (-1)/4+1 = 1, so 9 rows. Reply row 3 is returned.
	 */
	int sendXaRequest(int opcode, int flags, int formatId, byte[] globalTransactionId, byte[] branchQualifier) throws SQLException
	{
		IntMap a = obtainMap(null, 3);
		IntMap o = intMap(7);
		int offset = 3;

		a.setInt( 1, opcode);
		a.setInt( 2, connection.getUserId());
		a.setInt( 3, 0);
		a.setInt( 4, 0);

		o.setInt(++offset, 3);
		o.setInt(++offset, flags);
		o.setInt(++offset, formatId);
		o.setInt(++offset, globalTransactionId.length);
		o.setInt(++offset, branchQualifier.length);

		o.seekByte(offset * 4);
		o.appendBytes(globalTransactionId);
		o.appendBytes(branchQualifier);
		
		o.initBlock(offset + (globalTransactionId.length + branchQualifier.length - 1)/4 + 1, offset);

		connection.txActive = true;
		connection.executeRequest(this, null, o.getEndPos(), 114);

		return a.getInt(3);
	}

	/**
	 * Sends header 3,3,365 as message 113 and returns the status and reply views for the caller to
	 * read.
	 */
	IntMap[] sendRequestPair(int scanPosition, int scanFlags) throws SQLException
	{
		IntMap a = obtainMap(null, 3);
		IntMap o = intMap(7);
		int offset = 3;

		a.setInt( 1, scanPosition);
		a.setInt( 2, connection.getUserId());
		a.setInt( 3, 0);
		a.setInt( 4, scanFlags);

		o.setHeader(offset, offset, 365);

		connection.txActive = true;
		connection.executeRequest(this, null, o.getEndPos(), 113);

		return new IntMap[] {a, o};
	}

	/**
	 * Reuses or creates a view at row base 6, sets header 14,14 with its row count and positions
	 * it at row 15.
	 */
	IntMap prepareRequest(IntMap buffer)
	{
		if(buffer == null)
			buffer = new IntMap(this);
		else
			buffer.copyFrom(this);
		buffer.setRowBase(6);
		buffer.setHeader(14, 14, buffer.rowCount());
		buffer.seekRow(15);
		return buffer;
	}

	/**
	 * The parameter streams shadows the field. Its payload at pos holds the 12-byte locator that
	 * later chunks send. The first chunk (offset 0) sends zeros, and afterwards the locator
	 * returned in reply row 12 is copied back into streams at pos. Message 144 is used when
	 * invoking a stored procedure, otherwise 115. Servers below version 30 are refused.
	 */
	void sendLobWrite(Session session, int columnIndex, IntMap streams, long totalLength, long streamOffset,
					  int chunkSize, boolean invokeStoredProcedure)
			throws SQLException
	{
		IntMap header = obtainMap(null, 3);
		IntMap request = intMap(6);
		int render = session.getStatementId();
		if(connection.getServerVersion() < 30)
		{
			throw SqlErrors.unsupported(-22075, "Large objects (BLOB and CLOB)", "8.2");
		}

		assert chunkSize>0;

		header.setInt( 1, 1);
		header.setInt( 2, connection.getUserId());
		header.setInt( 3, render);

		request.setInt( 6, invokeStoredProcedure ? 4 : 0);

		request.setInt(11, columnIndex);
		request.seekRow(12);
		if(streamOffset>0)
			request.writeBytes(streams.getPayload(), streams.pos, 12);
		else
			request.writeBytes(zeroBytes, 0, 12);

		// Each long fills two rows, so the total length takes rows 4 and 5 and the offset rows 7
		// and 8. The offset is sent 1-based.
		request.setLong(4, totalLength);
		request.setLong(7, streamOffset+1);
		request.setInt(9, 0);

		request.setInt(10, chunkSize);
		// The block covers the fixed 14 rows plus the chunk rounded up by bytesToWords.
		request.setHeader(14+SqlErrors.bytesToWords(chunkSize), 14, 14+SqlErrors.bytesToWords(chunkSize));

		int size = request.getEndPos();

		connection.txActive = true;
		int messageId = 115;
		if(invokeStoredProcedure)
			messageId = 144;

		connection.executeRequest(request, session, size, messageId);
		connection.throwIfError(header.getInt(1), session);

		request.seekRow(12);
		if(streamOffset==0)
			request.copyFromPos(12, streams.getPayload(), streams.pos);
	}

	/**
	 * Builds the request in a separate buffer from connection.newBuffer. A positive reply row 9
	 * ends the statement and throws -22046. Reply row 10 is returned, which readLobRange uses as
	 * the byte count to read.
	 */
	int readLob(Session session, int statementId, int columnIndex, byte[] serversBlobId, int serversBlobOffset, long totalLength, long position, long length, boolean streamed) throws SQLException
	{
		MimBuf bufMisc = connection.newBuffer();
		IntMap header = bufMisc.obtainMap(null, 3);
		IntMap request = bufMisc.intMap(6);

		if(connection.getServerVersion() < 30)
		{
			throw SqlErrors.unsupported(-22075, "Large objects (BLOB and CLOB)", "8.2");
		}

		header.setInt( 1, 1);
		header.setInt( 2, connection.getUserId());
		header.setInt( 3, statementId);

		request.setLong(4, totalLength);
		request.setInt(6, streamed ? 4 : 0);
		request.setLong(7, position);

		// Requests no more than remain from position to totalLength. For example, totalLength=1000,
		// position=901 and length=500 give 100.
		request.setLong(9, Math.min(length, totalLength - position + 1));

		request.setInt( 11, columnIndex);
		request.seekRow(12);
		request.writeBytes(serversBlobId, serversBlobOffset, 12);

		// The block size uses the requested length, not the clipped value in rows 9 and 10.
		request.setHeader(14, 14, 14+SqlErrors.bytesToWords((int)length));

		int size = request.getEndPos();

		int selectFailCause = 0;
		try
		{
			// Message 143 is used for streamed reads and 116 otherwise. endStatement runs before
			// the status check.
			connection.executeLobRequest(request, session, size, size, streamed ? 143 : 116);
			connection.endStatement(session);
			selectFailCause = header.getInt(1);
			connection.throwIfError(selectFailCause, session);
		}
		catch(SQLException e)
		{
			throw e;
		}
		if(request.getInt(9) > 0)
		{
			connection.endStatement(session);

			throw SqlErrors.error(-22046);
		}
		return request.getInt( 10);
	}

	/**
	 * Reads length bytes in rounds. Each round asks for at most 60000 bytes, and never more than
	 * remain of length or up to totalLength. With totalLength=100000, position=1 and
	 * length=100000, the rounds ask for 60000 and then 40000. The inner loop keeps reading chunks
	 * until the round's byte count is reached.
	 */
	protected void readLobRange(int statementId, int columnIndex, long totalLength, byte[] locator, byte[] value, int offset2, long position, int length, boolean invokeStoredProcedure)
			throws SQLException
	{
		int read = 0;
		while(read<length)
		{
			long maxInFrame = totalLength - (position-1) - read;
			long maxSize = Math.min(length - read, maxInFrame);
			maxSize = Math.min(maxSize, 60000L);
			int readLength = readLob(null, statementId, columnIndex, locator, 0, totalLength, position+read, maxSize, invokeStoredProcedure);
			int fullFrameRead = 0;
			while(fullFrameRead<maxSize)
			{
				// Each chunk lands at offset2+read and asks for what remains of readLength. Both
				// counters advance by the bytes actually read.
				int len = connection.readChunk(null, value, offset2+read, readLength-fullFrameRead);
				read += len;
				fullFrameRead += len;
			}
		}
	}

	/**
	 * Same retry rule as fetchErrorEntries, using message 120.
	 */
	IntMap fetchErrorChain() throws SQLException
	{
		IntMap qu = obtainMap(null, 3);
		IntMap re = intMap(5);

		int selectFailCause = 0;
		for(int i=0; i<5; i++)
		{
			qu.setInt( 1, 0);
			qu.setInt( 2, connection.getUserId());

			re.initBlock(3, 3);
			int countReads = re.getInt(3);
			connection.executeRequest( this, null, re.getEndPos(), 120);
			selectFailCause = qu.getInt(1);
			if(selectFailCause == -19053)
			{
				grow(countReads*4*4);
				qu = intMap(3);
				re = intMap(5);
			}
			else
				break;
		}
		if(selectFailCause != 0)
			throw new SQLException("", "HY000", selectFailCause);
		return re;
	}

	int getCapacity()
	{
		return streams.getCapacity();
	}


	/**
	 * Logs in with two round trips. The first sends message 141 with an empty password. Bits of
	 * reply row 11 pick the method in the order 4 (SRP), 2, 1: bits 6 choose SRP and 3 choose 2,
	 * while no known bit throws error 323. The second sends the proof, the mixed password or
	 * nothing as message 147. A fresh base-3 map is returned.
	 */
	IntMap buildPrepareRequest(int ticket, int ticketKey, int timeStamp, int id3, int isolationLevel, int autoCommitMode,
							   int loginFlags, String dateTime, String user, String password) throws SQLException
	{
		byte[] userBytes = SqlErrors.toBytes(user);
		byte[] passwordBytes = SqlErrors.toBytes(password);
		// The user name is refused above 384 encoded bytes.
		if(userBytes.length > 384) throw SqlErrors.error(-14006);
		IntMap outOb = intMap(4);

		outOb.seekRow(12+1);
		putNameParam(outOb, id3, loginFlags, user);
		putPasswordParam(outOb, null, null);
		outOb.setInt( 9, outOb.writeString(dateTime));
		outOb.setInt(10, isolationLevel);
		outOb.setInt(11, 7);
		outOb.setInt(12, autoCommitMode);
		// bytesUsed minus one is both the block size and, plus 16, the size sent.
		int bufSize = outOb.bytesUsed() - 1;
		outOb.initBlock(bufSize, 12);
		connection.executeRequest(this, null, bufSize + 16, 141);

		IntMap s = intMap(4);
		SrpHandshake srp = null;
		int authType;
		byte[] sessionKey = null;
		int authMethods = s.getInt(11);
		if((authMethods & 4) != 0)
		{
			authType = 4;
			// SRP
			s.seekRow(s.getRowEnd()+1);
			// The key length is three bytes per unit given in reply row 7. userBytes is reallocated
			// when its length differs, so the copy below always fits.
			int keyLen = s.getInt(7) * 3;
			if(keyLen != userBytes.length)
			{
				userBytes = new byte[keyLen];
			}
			s.copyFromPos(keyLen, userBytes, 0);
			
			try
			{
				srp = new SrpHandshake(getPayload(), s.pos, s.getInt(8), userBytes, passwordBytes);
			}
			catch(Exception e)
			{
				// Any failure while building the handshake is reported as an external error named
				// "SRPCli" with the cause's message.
				throw SqlErrors.externalError("SRPCli",e.getMessage());
			}
			sessionKey= srp.getSessionKey();
		}
		else if((authMethods & 2) != 0)
			authType = 2;
		else
		{
			if((authMethods & 1) == 0)
				throw SqlErrors.errorWithArg(323, String.valueOf(authMethods));
			authType = 1;
		}
		IntMap callOb = intMap(10);
		IntMap header = intMap(7);
		header.setInt(1, ticket);
		header.setInt(2, ticketKey);
		header.setInt(3, timeStamp);

		IntMap returnVal = intMap(3);
		returnVal.setInt( 1, 0);
		returnVal.setInt( 4, 1);

		callOb.seekRow(12+1);
		putNameParam(callOb, id3, loginFlags, user);

		if(srp!= null)
		{
			// The proof is written straight into the payload, so pos is advanced by hand. Row 8
			// gets its length, the row putPasswordParam uses for a password length.
			int proofLength = srp.writeProof(callOb.getPayload(), callOb.pos);
			callOb.pos += proofLength;
			callOb.setInt( 8, proofLength);
		}
		else if(authType==1)
		{
			putPasswordParam(callOb, user, password);
		}
		else
		{
			assert authType==2;
			callOb.setInt( 8, 0);
		}
		callOb.setInt( 9, callOb.writeString(dateTime));
		callOb.setInt(10, isolationLevel);
		callOb.setInt(11, authType);
		callOb.setInt(12, autoCommitMode);
		int rowCol = callOb.bytesUsed();

		callOb.initBlock(SqlErrors.bytesToWords(rowCol), 12);

		connection.executeRequest(this, null, rowCol + 36, 147);
		// Row 4 was set to 1 before sending. The channel is wrapped for encryption only when the
		// reply leaves 1 there and SRP produced a session key.
		int encryption = returnVal.getInt(4);
		if(sessionKey!=null && encryption==1)
		{
			connection.chan = new EncryptedChannel(sessionKey, connection.chan);
		}
		return intMap(3);
	}

	/**
	 * Sends a fixed body of rows 4 to 8 in block 8,8, with 2 in status row 1, as message 117, and
	 * then checks the returned status.
	 */
	void sendReset() throws java.sql.SQLException
	{
		streams.columnBuffers.ensureReader(3, 5);
		IntMap out = streams.columnBuffers.rowReader;
		out.initBlock(8, 8);
		out.setInt( 4, 2);
		out.setInt( 5, 2);
		out.setInt( 6, 90);
		out.setInt( 7, 3);
		out.setInt( 8, 1);
		IntMap s = streams.columnBuffers.rowMap;
		s.setInt( 1, 2);
		s.setInt( 2, connection.getUserId());
		connection.executeRequest( this, null, out.getEndPos(), 117);
		connection.checkServerError( s.getInt(1));
	}
	
}
