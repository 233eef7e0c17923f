package com.selnerio.jdbc;

/**
 * A value sink that keeps every warning, chained in arrival order. capacity and increment are the
 * caller's sizing of the store; the chain needs no store, so they set no limit.
 */
class VariableBuffer extends FixedBuffer {

    VariableBuffer(int capacity, int increment) {
        super(Integer.MAX_VALUE);
    }
}
