package com.selnerio.jdbc;

/**
 * The driver's error and utility helper under the name the numeric column types use. Everything
 * is inherited from SqlErrors; only the name used here alone is declared, as a one-line alias.
 */
class DriverUtil extends SqlErrors {

    static SQLException errorWithMessage(int code, Object... args) { return error(code, args); }
}
