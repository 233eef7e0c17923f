package com.selnerio.jdbc;

import java.util.Hashtable;

/**
 * Two-way mapping between numeric identifiers and names.
 */
class NameTable {

    /**
     * Owning connection.
     */
    private final Connection connection;

    /**
     * Mapping ID => name.
     */
    private Hashtable namesById;

    /**
     * Mapping name => ID.
     */
    private Hashtable idsByName;

    /*
     * Initializes the mappings.
     */
    NameTable(Connection connection) {
        this.connection = connection;

        namesById = new Hashtable();
        idsByName = new Hashtable();
    }

    /*
     * Gets name for identifier.
     */
    String nameOf(int identifier) {
        return (String) namesById.get(new Integer(identifier));
    }

    /*
     * Looks up identifier for name, or 0 if unknown.
     */
    int idOf(String name) {
        // Names match case-insensitively. 0 means unknown, so it cannot be told apart from a
        // registered id 0.
        Integer value = (Integer) idsByName.get(name.toLowerCase());
        if (value != null)
            return value.intValue();
        return 0;
    }

    /*
     * Registers a name/id mapping.
     * Any previously registered mapping is overwritten.
     */
    void register(int identifier, String name) {

        Integer key = new Integer(identifier);

        // Each direction is overwritten separately: re-registering a name under a new id leaves
        // the old id still mapped to that name. nameOf returns the name in its registered case.
        namesById.put(key, name);
        idsByName.put(name.toLowerCase(), key);
    }
}
