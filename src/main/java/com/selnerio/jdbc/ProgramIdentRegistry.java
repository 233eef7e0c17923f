/*
 * Maps each entered program ident to an IdentBucket of sessions and counts open enters, so
 * isActive is true between an enterIdent and its matching leaveIdent.
 */
package com.selnerio.jdbc;

import java.util.Hashtable;

/**
 * Keeps track of entered program idents and the sessions registered for them.
 */
class ProgramIdentRegistry {
    protected Hashtable identTable = null; /* int -> IdentBucket */
    protected int activeCount = 0;

    ProgramIdentRegistry() {
        identTable = new Hashtable(2);
    }

    int size() {
        return identTable.size();
    }

    boolean isActive() {
        return activeCount > 0;
    }

    void enterIdent(int ident)
        throws java.sql.SQLException
    {
        Integer id = new Integer(ident);
        // A first enter creates an empty bucket and notifies no one; entering an ident that is
        // already present notifies its registered sessions.
        if (!identTable.containsKey(id)) {
            identTable.put(id, new IdentBucket(this));
        } else {
            IdentBucket ib = (IdentBucket) identTable.get(id);
            ib.enterIdents(ident);
        }
        activeCount++;
    }

    void leaveIdent(int ident, boolean more)
        throws java.sql.SQLException
    {
        Integer id = new Integer(ident);
        IdentBucket ib = (IdentBucket) identTable.get(id);
        ib.leaveIdents(more);
        // When more is false the bucket and its registrations are dropped, so a later enterIdent
        // starts empty.
        if (!more) {
            identTable.remove(id);
        }
        activeCount--;
    }

    /**
     * Needs a prior enterIdent for this ident: a missing key makes ib null and the call throws
     * NullPointerException, as leaveIdent and unregister do too.
     */
    void register(int ident, Session stmt) {
        Integer id = new Integer(ident);
        IdentBucket ib = (IdentBucket) identTable.get(id);
        ib.addRef(stmt);
    }

    void unregister(int ident, Session stmt) {
        Integer id = new Integer(ident);
        IdentBucket ib = (IdentBucket) identTable.get(id);
        ib.removeRef(stmt);
    }

}
