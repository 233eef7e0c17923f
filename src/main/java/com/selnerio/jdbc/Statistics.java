/*
 * Counts a connection's client-side traffic and can combine it with two server counters.
 * recordTransfer and recordReincarnation update a live instance. fetchServerCounters clones that
 * instance, stamps it with the current time and, on server version 65 or later, fills in the two
 * server counters. diff subtracts two such snapshots into an interval object whose startTime holds
 * elapsed milliseconds. toString prints either a dated total or an interval.
 */
package com.selnerio.jdbc;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Statistics 
implements 
    Cloneable {

    /**
     * When true, startTime holds a duration in milliseconds rather than a point in time.
     */
    private boolean interval = false;
    private long startTime;
    /** When fetchServerCounters took this snapshot; diff subtracts these. */
    private long takenAt;
    private long bytesSent = 0;
    private long bytesReceived = 0;
    private long totalRequests = 0;
    private int peakSent = 0;
    private int peakReceived = 0;
    private int reincarnations = 0;
    /**
     * -1 means not fetched; toString leaves these counters out and diff keeps -1 unless both
     * snapshots have them.
     */
    private int tableOperations = -1;
    private int sequentialWrites = -1;

    private SimpleDateFormat dateFormat = null;

     Statistics() {
         startTime = System.currentTimeMillis();
     }

    /**
     * Averages use integer division and are 0 with no requests: 1000 bytes over 3 requests shows
     * 333. The date format is created on first use and kept.
     */
    public String toString() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        return (interval ? ("Interval:          " + startTime / 1000 + " seconds")
                         : ("Start date:        " + dateFormat.format(new Date(startTime))))
            + "\nReincarnations: " + reincarnations
            + "\nTotal requests: " + totalRequests
            + "\nBytes sent:     " + bytesSent + ",     " + (totalRequests > 0 ? bytesSent/totalRequests : 0)
            + " per request, " + peakSent + " peak"
            + "\nBytes received: " + bytesReceived + ",     " + (totalRequests > 0 ? bytesReceived/totalRequests : 0)
            + " per request, " + peakReceived + " peak"
            + (tableOperations >= 0 ? "\nServer table operations: " + tableOperations : "")
            + (sequentialWrites >= 0 ? "\nServer sequential writes: " + sequentialWrites : "");
    }

     /**
      * x is taken as the later snapshot. Every counter, peaks included, becomes x minus y.
      */
     static Statistics diff(Statistics x, Statistics y) {
        Statistics r = new Statistics();
        // The time between the two snapshots: 5000 - 2000 = 3000 ms, which prints as 3 seconds.
        r.startTime = x.takenAt - y.takenAt;
        r.reincarnations = x.reincarnations - y.reincarnations;
        r.bytesSent = x.bytesSent - y.bytesSent;
        r.bytesReceived = x.bytesReceived - y.bytesReceived;
        r.totalRequests = x.totalRequests - y.totalRequests;
        r.peakSent = x.peakSent - y.peakSent;
        r.peakReceived = x.peakReceived - y.peakReceived;
        if (x.tableOperations >= 0 && y.tableOperations >= 0) {
            r.tableOperations = x.tableOperations - y.tableOperations;
        }
        if (x.sequentialWrites >= 0 && y.sequentialWrites >= 0) {
            r.sequentialWrites = x.sequentialWrites - y.sequentialWrites;
        }
        r.interval = true;
        return r;
    }

      /**
       * Peaks keep the largest single transfer: transfers of 100 and 40 bytes sent leave bytesSent
       * 140, peakSent 100 and totalRequests 2.
       */
      void recordTransfer(int bytesSent, int bytesReceived) {
        this.bytesSent += bytesSent;
        this.bytesReceived += bytesReceived;
        this.totalRequests++;
        this.peakSent = Math.max(peakSent, bytesSent);
        this.peakReceived = Math.max(peakReceived, bytesReceived);
    }
    
      void recordReincarnation() {
        reincarnations++;
    }

    public int getTableOperations() {
        return tableOperations;
    }

    public int getSequentialWrites() {
        return sequentialWrites;
    }

    Statistics fetchServerCounters(Connection con) throws java.sql.SQLException {
        try {
            // Object.clone copies fields shallowly, so the live counters stay unchanged and the
            // snapshot shares any dateFormat already made.
            Statistics r = (Statistics)clone();
            r.takenAt = System.currentTimeMillis();
            if (con.getServerVersion() >= 65) {
                MimBuf iob = con.takeDefaultBuffer();
                try {
                    iob.newRequest().initDefault();
                    IntMap im = iob.fetchInfo(41);
                    r.tableOperations = im.getInt(4);
                    r.sequentialWrites = im.getInt(5);
                } finally {
                    con.returnBuffer(iob);
                }
            }
            return r;
        } catch (CloneNotSupportedException cnse) {
            // Statistics implements Cloneable, so clone does not throw and this line is not
            // reached.
            throw new AssertionError();
        }
    }
}
