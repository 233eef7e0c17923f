/*
 * Holds weak references to the sessions registered under one program ident and forwards enter and
 * leave notifications to each one that is still reachable.
 */
package com.selnerio.jdbc;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;

class IdentBucket
{
    protected Hashtable weakRefs; /* hash code -> WeakReference to Session */
    private final ProgramIdentRegistry owner;

    IdentBucket(ProgramIdentRegistry pir) {
        owner = pir;
        weakRefs = new Hashtable(10);
    }

    void enterIdents(int ident) throws java.sql.SQLException {
        Enumeration refs = weakRefs.elements();
        while (refs.hasMoreElements()) {
            WeakReference ref = (WeakReference) refs.nextElement();
            // A session that has been collected returns null from get() and is skipped, but its
            // entry stays until removeRef.
            Session stmt = (Session) ref.get();
            if (stmt != null) {
                stmt.enterProgramIdent(ident);
            }
        }
    }

    void leaveIdents(boolean more) throws java.sql.SQLException {
        Enumeration refs = weakRefs.elements();
        while (refs.hasMoreElements()) {
            WeakReference ref = (WeakReference) refs.nextElement();
            Session stmt = (Session) ref.get();
            if (stmt != null) {
                stmt.leaveProgramIdent(more);
            }
        }
    }   

    void addRef(Session stmt) {
        // Entries are keyed by hashCode, so a second session with the same hash code replaces the
        // first, and removeRef for either removes whichever is stored.
        weakRefs.put(new Integer(stmt.hashCode()),
                     new WeakReference(stmt));
    }

    void removeRef(Session stmt) {
        weakRefs.remove(new Integer(stmt.hashCode()));
    }
}
