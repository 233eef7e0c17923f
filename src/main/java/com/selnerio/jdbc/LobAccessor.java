package com.selnerio.jdbc;

/**
 * A LOB column of type code 57 (binary), 58 (character) or 59 (national character), read and
 * written like the LOB columns of codes 37, 38 and 41.
 */
class LobAccessor extends LargeObjectColumn {

    LobAccessor(IntMap list, int field, int idx, int length,
                boolean valueDescriptor, int maxDataLength, int lobType) {
        super(list, field, idx, length, valueDescriptor, maxDataLength, lobType);
    }
}
