package com.selnerio.jdbc;

/**
 * A LOB column of type code 57 (binary), 58 (character) or 59 (national character), read and
 * written like the LOB columns of codes 37, 38 and 41.
 */
class LobAccessor extends LargeObjectColumn {

    LobAccessor(IntMap data, int dataPos, int offset, int fieldCount,
                boolean nullable, int index, int lobType) {
        super(data, dataPos, offset, fieldCount, nullable, index, lobType);
    }
}
