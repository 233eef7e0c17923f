/*
 * Holds a mutable index and offset bound to one IntMap. The copying constructor takes another
 * cursor's position but may bind it to a different map.
 */
package com.selnerio.jdbc;

/**
 * <P>A position (index and offset) within an IntMap.
 */
class IntMapCursor
{
    int index, offset;
    private final IntMap map;

    IntMapCursor(IntMap im, IntMapCursor cursor)
    {
        map = im;
        index = cursor.index;
        offset = cursor.offset;
    }

    IntMapCursor(IntMap im, int idx)
    {
        map = im;
        index = idx;
    }

    IntMapCursor(IntMap im, int idx, int offs)
    {
        map = im;
        index = idx;
        offset = offs;
    }

    void reset(int idx)
    {
        index = idx;
        offset = 0;
    }
}
