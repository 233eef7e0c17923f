/*
 * Column metadata for a large-object column. It reads the declared length from the row description
 * and sorts the column into binary (type 0) or character (types 1 and 3). By that type it routes
 * getters to BLOB or CLOB locators and rejects setters of the other kind with error -22006.
 * Getters fetch the length through lobHelper and a 12-byte locator through PackedColumn, stream
 * setters hand the value to the inherited WithLength methods, and checkLength bounds writes by
 * getMaxLength.
 */
package com.selnerio.jdbc;

abstract class LobValue extends ColumnMeta
{
	protected final int unitSize = 1;
	protected int lobType;
	protected long length;
	protected LobAccessorBase lobHelper;
	
	long getLength() { return length; }
	long getMaxLength() {
	    // Type 3 allows three units per declared unit: a declared length of 100 gives 300 for type
	    // 3 and 100 for types 0 and 1.
	    return length * Math.max(1, getLobType());
	}

    LobValue(IntMap data, int dataPos, int offset, int fieldCount,
	     boolean nullable, int index, int lobType)
    {
	super(data, dataPos, offset, fieldCount, nullable, index);
	assert fieldCount >= 2
            && fieldCount >= 3
            && fieldCount >= 1;
	// The 64-bit length is built from the ints at offset+3 and offset+2 of data, passed in that
	// order.
	long l = ErrorFactory.combineToLong(data.getInt(offset+1+2), data.getInt(offset+1+1));
	ErrorFactory.precisionOf(l);
	this.length = l;

        // Only binary (0) and character (1) are kept; anything else becomes 3.
        switch (lobType) {
        case 0: case 1:
        case 3:
            this.lobType = lobType;
            break;
        // Any other code, say 2, is stored as 3, so getTypeName reports NCLOB and getClobLocator
        // passes true as its last argument.
        default:
            this.lobType = 3;
            break;
        }
	    
    }

    public int getDataLength() {
        // The 12-byte locator and the length field that lobHelper reads (flag byte and 8-byte
        // integer), whatever the declared length.
        return 12
            + lobHelper.getDataLength();
    }

    int getDisplaySize() {
        // Lengths past the int range are clamped, so 3000000000 is reported as 2147483647.
        if (length > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        else return (int)length;
    }
    
    int getTypeId() {
        // Every non-zero type, including 3, reports CLOB; only getTypeName tells 1 and 3 apart.
        if (lobType != 0) {
            return java.sql.Types.CLOB;
        } else {
            return java.sql.Types.BLOB;
        }
    }

    String getTypeName() {
        switch (lobType) {
        case 0:
            return "BLOB(" + length + ")";
        case 1:
            return "CLOB(" + length + ")";
        default:
            return "NCLOB(" + length + ")";
        }
    }

    String getClassName() throws java.sql.SQLException {
        if (lobType == 0) {
            // This is the Class.getName() form of byte[].
            return "[B";
        } else {
            return "java.lang.String";
        }
    }

    boolean isCaseSensitive() { return lobType != 0; }
    boolean isSigned() {
	return false;
    }

    abstract int getPosition(PackedColumn pc);

    void setBinaryStream(Session stmt, PackedColumn pc,
			 java.io.InputStream stream, int length)
        throws java.sql.SQLException
    {
        // Binary setters accept only type 0 and the character setters below make the opposite
        // check; each failure is -22006, wrapped by wrapSetException.
        if (lobType != 0) {
            throw wrapSetException(ErrorFactory.createSimpleException(-22006));
        }
	setBinaryStreamWithLength(stmt, pc, stream, length);
    }

    AbstractBlob getBlob(Session stmt, PackedColumn pc)
        throws java.sql.SQLException
    {
        if (lobType != 0) {
            throw wrapException(false,ErrorFactory.createSimpleException(-22006));
        } else {
            long length = lobHelper.getLobLength(pc);
            byte[] lobId = new byte[12];
	
            // No Blob is built when getLobLocator returns false, and the length read above is then
            // discarded.
            if (!pc.getLobLocator(this, lobId, 0))
                return null;
            return new BlobLocator(pc.getConnection(), stmt,
                                        index, lobId, length);
        }
    }

    void setBlob(Session stmt, PackedColumn pc,
		 java.sql.Blob blob) throws java.sql.SQLException {
        if (lobType != 0) {
            throw wrapSetException(ErrorFactory.createSimpleException(-22006));
        }
	if (blob == null) {
	    pc.setNull(this);
    	} else {
            java.io.InputStream s = blob.getBinaryStream();
	    // The stream is closed only after setBinaryStreamWithLength returns; a failure to close is
	    // reported as -22077 with the IOException message.
	    setBinaryStreamWithLength(stmt, pc, s, blob.length());
            try {
                s.close();
            } catch (java.io.IOException ex) {
                throw wrapSetException
                    (ErrorFactory.createException(-22077, ex.getMessage()));
            }
	}
    }

    void setAsciiStreamWithLength(Session stmt, PackedColumn pc,
				  java.io.InputStream ascii, int length)
	throws java.sql.SQLException
    {
        if (lobType == 0) {
            throw wrapSetException(ErrorFactory.createSimpleException(-22006));
        }
	// The cast selects the long overload; without it the call would resolve to this method again
	// and recurse.
	setAsciiStreamWithLength(stmt, pc, ascii, (long) length);
    }

    void setUnicodeStream(Session stmt, PackedColumn pc,
		       java.io.InputStream stream, int len)
        throws java.sql.SQLException
    {
        if (lobType == 0) {
            throw wrapSetException(ErrorFactory.createSimpleException(-22006));
        }
        setUnicodeStreamWithLength(stmt, pc, stream, len);
    }


    void setCharacterStream(Session stmt, PackedColumn pc,
			    java.io.Reader reader, int length)
	throws java.sql.SQLException
    {
        if (lobType == 0) {
            throw wrapSetException(ErrorFactory.createSimpleException(-22006));
        }
	setCharacterStreamWithLength(stmt, pc, reader, length);
    }

    void setString(Session stmt, PackedColumn pc, String str)
        throws java.sql.SQLException {
        if (lobType == 0) {
            throw wrapSetException(ErrorFactory.createSimpleException(-22006));
        }
	if (str != null) {
	    // This goes through setCharacterStream, so the type check runs again, and it passes -1 in
	    // place of a length.
	    setCharacterStream(stmt, pc, new StringReader(str), -1);
	} else {
            pc.setNull(this);
        }
    }

    AbstractClob getClobLocator(Session stmt, PackedColumn pc)
        throws java.sql.SQLException {
	if (lobType == 0) {
	    throw wrapException(false, ErrorFactory.createSimpleException(-22006));
	}
	long length = lobHelper.getLobLength(pc);
	byte[] lobId = new byte[12];
	
	if (!pc.getLobLocator(this, lobId, 0)) {
	    return null;
	}

	// The length is scaled by the type: 50 stays 50 for type 1 and becomes 150 for type 3, and the
	// last flag is true only for type 3.
	return new ClobLocator(pc.getConnection(), stmt, index, lobId,
                               length * lobType,
                               lobType == 3);
    }

    void setClob(Session stmt, PackedColumn pc,
		 java.sql.Clob clob) throws java.sql.SQLException {
        if (lobType == 0) {
            throw wrapSetException(ErrorFactory.createSimpleException(-22006));
        }
	if (clob == null) {
	    pc.setNull(this);
    	} else {
            java.io.Reader r = clob.getCharacterStream();
	    setCharacterStreamWithLength(stmt, pc, r, clob.length());
            try {
                r.close();
            } catch (java.io.IOException ex) {
                throw wrapSetException
                    (ErrorFactory.createException(-22077, ex.getMessage()));
            }
	}
    }

    Object getObject(Session stmt, PackedColumn pc)
        throws java.sql.SQLException
    {
        // The result is a ClobLocator or a BlobLocator, or null when the row yields no locator.
        if (lobType != 0)
            return getClobLocator(stmt,pc);
        else
            return getBlob(stmt,pc);
    }

    protected void throwUnsupported() throws java.sql.SQLException {
        // Binary columns report -22110 and character columns -22048.
        throw ErrorFactory.createSimpleException(lobType == 0 ? -22110 : -22048);
    }

    /** Check if a write with the given length is supported. */
    void checkLength(long length) throws java.sql.SQLException {
	if (length > getMaxLength()) {
	    throwUnsupported();
	}
    }

    /** Check if a write of the given data is supported. */
    void checkWriteLength(byte[] data, int offset, int len)
        throws java.sql.SQLException
    {
        // Only len is compared; data and offset do not affect the outcome.
        checkLength(len);
    }

    int getLobType() {
        return lobType;
    }

} /* class LobValue */
