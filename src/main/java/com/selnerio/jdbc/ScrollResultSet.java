/*
 * Implements a scroll-insensitive cursor that holds one block of rows at a time and fetches
 * further blocks from the server as the position moves. Every public move locks the statement's
 * connection, most first restore the current row with moveToRow(max(1, currentRow)), then hand the
 * target row to moveToRow, which either steps inside the loaded block or picks a new block start
 * from the fetch direction and calls fetchBlock. fetchBlock records blockStart and, once a reply
 * reports it, the total row count in lastRowNumber, which the bounds checks and position tests
 * read. Row 0 is before the first row and lastRowNumber + 1 after the last, and the moves call the
 * empty hook onOutOfRange when they leave the cursor on either.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

public final class ScrollResultSet extends ResultSet {

	/**
	 * One of FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN, copied from the statement in
	 * initialize; moveToRow uses it only to choose where a newly fetched block starts.
	 */
	protected int fetchDirection;
	/**
	 * This is -1 until a reply reports the total row count; the count is capped at maxRows.
	 */
	protected int lastRowNumber;

	ScrollResultSet(Statement statement) {
		super(statement);
		this.kindName = "scrollable";
		this.stateCode = 217;
		this.resultSetType = TYPE_SCROLL_INSENSITIVE;
	}

	/**
	 * Must run before any move, since it resets the row count to unknown.
	 */
	void initialize(final ResultSetMetaData meta, final int concurrency, final int fetchSize, final int maxRows,
			final MimBuf buffer, final PackedColumn reader) throws SQLException {
		super.initialize(meta, concurrency, fetchSize, maxRows, buffer, reader);
		this.fetchDirection = this.statement.getFetchDirection();
		this.lastRowNumber = -1;
	}

	public final void setFetchDirection(final int direction) throws SQLException {
		if (direction != FETCH_FORWARD && direction != FETCH_REVERSE && direction != FETCH_UNKNOWN) {
			throw SqlErrors.newException(-22081, String.valueOf(direction));
		}
		this.fetchDirection = direction;
	}

	public final int getFetchDirection() throws SQLException {
		return this.fetchDirection;
	}

	protected void onOutOfRange() throws SQLException {
	}

	/**
	 * Tries the base class step first and only falls back to a block fetch through moveToRow when
	 * that step fails.
	 */
	public boolean next() throws SQLException {
		synchronized (this.statement.connection) {
			boolean moved = super.next();
			if (!moved) {
				moved = this.moveToRow(this.currentRow + 1);
			}
			return moved;
		}
	}

	public boolean previous() throws SQLException {
		synchronized (this.statement.connection) {
			// Each move first restores the current row; before the first row that loads row 1.
			this.moveToRow(Math.max(1, this.currentRow));
			// From row 1 there is nothing earlier, so the cursor goes to position 0 and the call
			// returns false.
			if (this.currentRow - 1 < 1) {
				this.currentRow = 0;
				this.onOutOfRange();
				return false;
			}
			return this.moveToRow(this.currentRow - 1);
		}
	}

	public boolean absolute(final int row) throws SQLException {
		synchronized (this.statement.connection) {
			this.moveToRow(Math.max(1, this.currentRow));
			// A negative row counts back from the end once the count is known: with 10 rows, -1
			// maps to 10 and -11 maps to 0, which is before the first row; with the count unknown,
			// moveToRow resolves the negative row itself.
			if (row < 0 && this.lastRowNumber >= 0) {
				if (this.lastRowNumber + row + 1 < 1) {
					this.currentRow = 0;
					this.onOutOfRange();
					return false;
				}
				return this.moveToRow(this.lastRowNumber + row + 1);
			} else {
				if (row == 0) {
					this.beforeFirst();
					return false;
				}
				return this.moveToRow(row);
			}
		}
	}

	public boolean relative(final int rows) throws SQLException {
		synchronized (this.statement.connection) {
			// The target is taken before the restore, because restoring from position 0 loads row
			// 1 and would shift the base of the offset.
			final int target = this.currentRow + rows;
			this.moveToRow(Math.max(1, this.currentRow));
			if (target < 1) {
				this.currentRow = 0;
				this.onOutOfRange();
				return false;
			}
			if (this.lastRowNumber < 0) {
				return this.moveToRow(target);
			}
			if (target > this.lastRowNumber) {
				// Past a known last row the cursor is placed after the last row, except on an
				// empty result, where it stays at 0.
				this.reader.seekRow(this.reader.getHeaderLength() + 1);
				this.currentRow = this.lastRowNumber + ((this.lastRowNumber > 0) ? 1 : 0);
				this.onOutOfRange();
				return false;
			}
			return this.moveToRow(target);
		}
	}

	public void afterLast() throws SQLException {
		synchronized (this.statement.connection) {
			this.moveToRow(Math.max(1, this.currentRow));
			// Fetching from row -1 makes the server send the tail block and report the row count,
			// which the position after the last row needs.
			if (this.lastRowNumber < 0) {
				this.moveToRow(-1);
			}
			this.reader.seekRow(this.reader.getHeaderLength() + 1);
			this.currentRow = this.lastRowNumber + 1;
			this.onOutOfRange();
		}
	}

	public void beforeFirst() throws SQLException {
		synchronized (this.statement.connection) {
			this.moveToRow(Math.max(1, this.currentRow));
			this.currentRow = 0;
			this.reader.seekRow(4);
			this.onOutOfRange();
		}
	}

	public boolean first() throws SQLException {
		synchronized (this.statement.connection) {
			this.moveToRow(Math.max(1, this.currentRow));
			if (this.lastRowNumber < 0) {
				return this.moveToRow(1);
			}
			if (this.lastRowNumber == 0) {
				this.currentRow = 0;
				this.onOutOfRange();
				return false;
			}
			return this.moveToRow(1);
		}
	}

	public boolean last() throws SQLException {
		// With the count unknown, absolute(-1) fetches from the end and locks the connection
		// itself.
		if (this.lastRowNumber < 0) {
			return this.absolute(-1);
		}
		synchronized (this.statement.connection) {
			this.moveToRow(Math.max(1, this.currentRow));
			return this.moveToRow(this.lastRowNumber);
		}
	}

	protected boolean moveToRow(int row) throws SQLException {
		this.checkOpen();
		this.clearWarnings();
		// Any row beyond a known count ends the move at once, without a fetch.
		if (this.lastRowNumber >= 0 && row > this.lastRowNumber) {
			this.reader.seekRow(this.reader.getHeaderLength() + 1);
			this.currentRow = this.lastRowNumber + ((this.lastRowNumber > 0) ? 1 : 0);
			this.onOutOfRange();
			return false;
		}
		if (this.maxRows > 0 && row < 0) {
			// With maxRows set, negative rows count back from maxRows: maxRows 100 turns -1 into
			// 100 and -101 into 0, which ends before the first row.
			row = Math.max(0, this.maxRows + 1 + row);
			if (row < 1) {
				this.reader.seekRow(4);
				this.currentRow = 0;
				this.onOutOfRange();
				// Before the first row, like every other move off the result.
				return false;
			}
		}
		// Moving backwards inside the block, or from a position before it, rewinds to the block
		// start so the forward stepping below can reach the row.
		if (this.initialized && row >= this.blockStart && (row < this.currentRow || this.currentRow < this.blockStart)) {
			this.reader.seekRow(4);
			this.currentRow = this.blockStart;
		}
		// If every advanceRow succeeds the row is reached without a fetch; a failed step falls
		// through to the fetch below.
		if (this.initialized && row >= this.blockStart && row > this.currentRow) {
			boolean advanced = true;
			while (row > this.currentRow && (advanced = this.advanceRow())) {
			}
			if (advanced) {
				return true;
			}
		}
		int startRow = row;
		if (row > this.getLastRowIndex() || row < this.blockStart) {
			// A block holds as many rows of the widest row length as fit in fetchSize bytes.
			int rowsToFetch = this.fetchSize / Math.max(1, ColumnList.maximumWidth(this.resultMeta.columns));
			if (this.maxRows > 0) {
				// For example fetchSize 8000 with a widest row of 40 gives 200 rows, and maxRows
				// 150 at row 100 cuts that to 51.
				rowsToFetch = Math.min(rowsToFetch, this.maxRows - Math.abs(startRow) + 1);
			}
			// Pick the first row of the block to fetch according to the fetch direction
			if (this.lastRowNumber > 0 && row >= this.lastRowNumber - rowsToFetch + 1 && this.fetchDirection != FETCH_REVERSE) {
				startRow = Math.max(1, this.lastRowNumber - rowsToFetch + 1);
			} else if (row > 0 && row <= rowsToFetch && this.fetchDirection == FETCH_REVERSE) {
				startRow = 1;
			} else if (row > 0 && this.fetchDirection == FETCH_REVERSE) {
				startRow = row - rowsToFetch + 1;
			} else if (row > 0 && this.fetchDirection == FETCH_UNKNOWN) {
				// With unknown direction, the block is centred on the row: row 50 with 20 rows
				// starts at 40, while row 5 starts at 1.
				startRow = Math.max(1, row - rowsToFetch / 2);
			}
			// A negative start asks for that many rows from the end; otherwise a known count trims
			// the block, so start 950 of 1000 rows fetches 51.
			if (startRow < 0) {
				rowsToFetch = Math.min(this.fetchSize, -startRow);
			} else if (this.lastRowNumber > 0) {
				rowsToFetch = Math.min(rowsToFetch, this.lastRowNumber - startRow + 1);
			}
			if (rowsToFetch > 0) {
				if (this.initialized) {
					this.buffer.prepareSized(this.fetchSize);
					this.reader = this.buffer.getTransientBatch();
					ColumnList.writeLayout(this.resultMeta.keyColumns, this.reader);
				}
				this.fetchBlock(this.reader, startRow);
				this.reader.seekRow(4);
				// The reply to a negative start must carry the count, so that the row can become
				// positive: with 1000 rows, -1 becomes 1000.
				if (startRow < 0) {
					if (this.lastRowNumber < 0) {
						throw SqlErrors.newException(-22046, "moveCursor");
					}
					row = this.lastRowNumber + 1 + row;
				}
				// After the first fetch with maxRows set, the count is taken as maxRows whenever
				// it is unknown or larger.
				if (this.maxRows > 0 && (this.lastRowNumber == -1 || this.lastRowNumber > this.maxRows)) {
					this.lastRowNumber = this.maxRows;
					this.maxRowSeen = this.maxRows;
				}
			}
		}
		if (row <= this.getLastRowIndex() && row >= this.blockStart) {
			// Rows of fixed length are reached by offset: with a row length of 40, row 805 in a
			// block starting at 801 sits at 4 + 160 = 164; otherwise the reader steps row by row.
			if (!this.reader.isNewProtocol()) {
				this.reader.seekRow(4 + (row - this.blockStart) * SqlErrors.getRowLength(this.resultMeta.columns));
			} else {
				if (row < this.currentRow) {
					this.currentRow = this.blockStart;
					this.reader.seekRow(4);
				}
				while (row != this.currentRow) {
					this.advanceRow();
				}
			}
			this.currentRow = row;
			return true;
		}
		// A row that is still not loaded leaves the cursor after the last row, or before the first
		// row on an empty result or for a row below 1.
		if (row > 0 && this.lastRowNumber != 0) {
			this.currentRow = this.lastRowNumber + 1;
		} else {
			this.currentRow = 0;
		}
		this.onOutOfRange();
		return false;
	}

	void reloadFirstRow() throws SQLException {
		this.resetPosition();
	}

	public boolean isAfterLast() throws SQLException {
		// This is false while the count is unknown, even after the rows run out.
		return this.lastRowNumber != -1 && this.currentRow == this.lastRowNumber + 1;
	}

	public boolean isBeforeFirst() throws SQLException {
		if (this.maxRowSeen > 0) {
			return this.currentRow == 0;
		}
		// With no rows seen and nothing loaded, the first block is fetched so the base class can
		// tell whether any row exists, and the position is then put back to 0.
		if (!this.initialized) {
			this.fetchBlock(this.reader, 1);
			this.currentRow = 0;
		}
		return super.isBeforeFirst();
	}

	public boolean isFirst() throws SQLException {
		return this.lastRowNumber != 0 && this.currentRow == 1;
	}

	public boolean isLast() throws SQLException {
		return this.lastRowNumber > 0 && this.currentRow == this.lastRowNumber;
	}

	public int getRow() throws SQLException {
		// Positions past a known end report 0, not lastRowNumber + 1.
		if (this.lastRowNumber != -1 && this.currentRow > this.lastRowNumber) {
			return 0;
		}
		return this.currentRow;
	}

	/**
	 * Returns -1 while no reply has reported the count.
	 */
	public int getRowCount() throws SQLException {
		return this.lastRowNumber;
	}

	protected IntMap fetchBlock(final PackedColumn packedColumn, final int blockStart) throws SQLException {
		this.requestRows(packedColumn, blockStart);
		this.blockStart = blockStart;
		this.blockSize = 0;
		if (!packedColumn.isNewProtocol()) {
			final int freeOffset = packedColumn.getFreeOffset();
			final int rowLength = SqlErrors.getRowLength(this.resultMeta.columns);
			final int rowsLeft = this.lastRowNumber - blockStart + 1;
			// Do not request more rows than remain in the result
			if (this.lastRowNumber >= 0 && freeOffset > rowsLeft * rowLength) {
				packedColumn.setFreeOffset(rowLength * rowsLeft + 3);
			}
		}
		final IntMap reply = this.readBatch(packedColumn);
		// The reply value at index 5 is -1 when this batch carries no row count.
		final int totalRows = reply.getInt(5);
		if (totalRows != -1) {
			this.maxRowSeen = (this.lastRowNumber = totalRows);
			if (this.maxRows > 0 && this.lastRowNumber > this.maxRows) {
				this.maxRowSeen = (this.lastRowNumber = this.maxRows);
			}
		}
		// A negative start that returned rows is turned into a row number: start -20 of 1000 rows
		// becomes 981; a start past the known end becomes lastRowNumber + 1.
		if (blockStart < 0 && this.blockStart < 1 && this.blockSize > 0) {
			this.blockStart = this.lastRowNumber + blockStart + 1;
		} else if (this.lastRowNumber > -1 && blockStart > this.lastRowNumber) {
			this.blockStart = this.lastRowNumber + 1;
		} else {
			this.blockStart = blockStart;
		}
		this.currentRow = this.blockStart;
		return reply;
	}
}
