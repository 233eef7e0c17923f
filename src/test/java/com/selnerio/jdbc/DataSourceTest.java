package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Reference;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;

/**
 * The data sources against the stand-in: plain connections, pooled connections and their reset,
 * JNDI references rebuilt by the factory, and the bean infos.
 */
class DataSourceTest {

    /** A data source of the given kind for DEMO on the stand-in, every property set. */
    static <T extends SelnerioDataSource> T source(T ds) throws Exception {
        ds.setDescription("stand-in DEMO");
        ds.setServerName("localhost");
        ds.setPortNumber(StandIn.port());
        ds.setDatabaseName(StandIn.DATABASE);
        ds.setUser(StandIn.USER);
        ds.setPassword(StandIn.PASSWORD);
        ds.setProtocol("tcp");
        return ds;
    }

    static String currentUser(java.sql.Connection con) throws Exception {
        ResultSet rs = con.createStatement().executeQuery("SELECT CURRENT_USER");
        assertTrue(rs.next());
        return rs.getString(1);
    }

    static int count(java.sql.Connection con, String table) throws Exception {
        ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
        assertTrue(rs.next());
        return rs.getInt(1);
    }

    @Test
    void dataSourceConnectsWithItsOwnOrGivenCredentials() throws Exception {
        SelnerioDataSource ds = source(new SelnerioDataSource());
        try (java.sql.Connection con = ds.getConnection()) {
            assertEquals("SYSADM", currentUser(con));
        }
        try (java.sql.Connection con = ds.getConnection("GUEST", "guest")) {
            assertEquals("GUEST", currentUser(con));
        }
    }

    @Test
    void serviceOverridesThePortNumber() throws Exception {
        SelnerioDataSource ds = source(new SelnerioDataSource());
        ds.setPortNumber(1);
        ds.setService(Integer.toString(StandIn.port()));
        try (java.sql.Connection con = ds.getConnection()) {
            assertTrue(con.isValid(5));
        }
    }

    @Test
    void emptyDatabaseNameAndNegativeLoginTimeoutAreRefused() throws Exception {
        for (SelnerioDataSource ds : new SelnerioDataSource[] { new SelnerioDataSource(),
                new SelnerioConnectionPoolDataSource(), new SelnerioXADataSource() }) {
            java.sql.SQLException e = assertThrows(java.sql.SQLException.class,
                () -> {
                    if (ds instanceof SelnerioConnectionPoolDataSource)
                        ((SelnerioConnectionPoolDataSource) ds).getPooledConnection();
                    else if (ds instanceof SelnerioXADataSource)
                        ((SelnerioXADataSource) ds).getXAConnection();
                    else
                        ds.getConnection();
                });
            assertEquals(-22091, e.getErrorCode());
            assertTrue(e.getMessage().contains(ds.getClass().getName()), e.getMessage());
        }
        assertEquals(-22034, assertThrows(java.sql.SQLException.class,
            () -> new SelnerioDataSource().setLoginTimeout(-1)).getErrorCode());
        // The pooled and XA sources hand out no plain connections.
        assertEquals(-22074, assertThrows(java.sql.SQLException.class,
            () -> source(new SelnerioXADataSource()).getConnection()).getErrorCode());
    }

    @Test
    void pooledConnectionHandsOutResetSessions() throws Exception {
        try (java.sql.Connection con = StandIn.connect()) {
            con.createStatement().executeUpdate("CREATE TABLE POOLED (ID INT)");
        }
        PooledConnection pooled = source(new SelnerioConnectionPoolDataSource()).getPooledConnection();
        List<ConnectionEvent> closed = new ArrayList<>(), errors = new ArrayList<>();
        ConnectionEventListener listener = new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
                closed.add(event);
            }

            public void connectionErrorOccurred(ConnectionEvent event) {
                errors.add(event);
            }
        };
        pooled.addConnectionEventListener(listener);
        java.sql.Connection first = pooled.getConnection();
        first.setAutoCommit(false);
        first.createStatement().executeUpdate("INSERT INTO POOLED VALUES (1)");
        first.close();
        assertEquals(1, closed.size());
        assertSame(pooled, closed.get(0).getSource());
        assertTrue(first.isClosed());

        java.sql.Connection second = pooled.getConnection();
        assertTrue(second.getAutoCommit());
        assertEquals(0, count(second, "POOLED"));
        second.createStatement().executeUpdate("INSERT INTO POOLED VALUES (2)");
        pooled.close();
        assertTrue(second.isClosed());
        assertEquals(-22073, assertThrows(java.sql.SQLException.class, pooled::getConnection).getErrorCode());
        try (java.sql.Connection con = StandIn.connect()) {
            assertEquals(1, count(con, "POOLED"));
        }
        // a pool that hands the connection out again from the closed event, then closes it there
        PooledConnection reused = source(new SelnerioConnectionPoolDataSource()).getPooledConnection();
        java.sql.Connection[] next = new java.sql.Connection[1];
        reused.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
                try {
                    if (next[0] == null)
                        next[0] = reused.getConnection();
                    else
                        reused.close();
                } catch (java.sql.SQLException e) {
                    throw new AssertionError(e);
                }
            }

            public void connectionErrorOccurred(ConnectionEvent event) {
            }
        });
        reused.getConnection().close();
        assertEquals(1, count(next[0], "POOLED"));
        next[0].close();
        assertTrue(next[0].isClosed());
        // the link breaks under a logical connection: the listeners hear of it at once
        StandIn.Relay relay = new StandIn.Relay();
        SelnerioConnectionPoolDataSource ds = source(new SelnerioConnectionPoolDataSource());
        ds.setPortNumber(relay.listener.getLocalPort());
        pooled = ds.getPooledConnection();
        pooled.addConnectionEventListener(listener);
        java.sql.Connection lost = pooled.getConnection();
        relay.cut();
        assertThrows(java.sql.SQLException.class, () -> count(lost, "DUAL"));
        assertEquals(-22013, errors.get(0).getSQLException().getErrorCode());
        assertSame(pooled, errors.get(0).getSource());
    }

    @Test
    void factoryRebuildsEachDataSourceFromItsReference() throws Exception {
        for (SelnerioDataSource ds : new SelnerioDataSource[] { new SelnerioDataSource(),
                new SelnerioConnectionPoolDataSource(), new SelnerioXADataSource() }) {
            source(ds).setService("");
            Reference ref = ds.getReference();
            assertEquals("com.selnerio.jdbc.SelnerioFactory", ref.getFactoryClassName());
            SelnerioDataSource copy = (SelnerioDataSource) new SelnerioFactory().getObjectInstance(ref, null, null, null);
            assertSame(ds.getClass(), copy.getClass());
            assertEquals("stand-in DEMO", copy.getDescription());
            assertEquals("localhost", copy.getServerName());
            assertEquals(StandIn.port(), copy.getPortNumber());
            assertEquals("DEMO", copy.getDatabaseName());
            assertEquals("SYSADM", copy.getUser());
            assertEquals("sysadm", copy.getPassword());
            assertEquals("tcp", copy.getProtocol());
            assertEquals("", copy.getService());
        }
        SelnerioDataSource copy = (SelnerioDataSource) new SelnerioFactory().getObjectInstance(
            source(new SelnerioDataSource()).getReference(), null, null, null);
        try (java.sql.Connection con = copy.getConnection()) {
            assertEquals("SYSADM", currentUser(con));
        }
        assertNull(new SelnerioFactory().getObjectInstance(new Reference("java.lang.String"), null, null, null));
    }

    @Test
    void beanInfosDescribeEachDataSource() throws Exception {
        String[] names = { "DataSource", "ConnectionPoolDataSource", "XADataSource" };
        Class<?>[] beans = { SelnerioDataSource.class, SelnerioConnectionPoolDataSource.class, SelnerioXADataSource.class };
        for (int i = 0; i < beans.length; i++) {
            BeanInfo info = Introspector.getBeanInfo(beans[i]);
            assertSame(beans[i], info.getBeanDescriptor().getBeanClass());
            assertEquals("Socket based " + names[i] + " for Selnerio SQL", info.getBeanDescriptor().getShortDescription());
            Map<String, PropertyDescriptor> properties = new HashMap<>();
            for (PropertyDescriptor property : info.getPropertyDescriptors())
                properties.put(property.getName(), property);
            assertTrue(properties.keySet().containsAll(List.of("description", "serverName", "portNumber",
                "databaseName", "user", "password", "protocol", "networkProtocol", "service")), properties.keySet().toString());
            assertEquals("Description of the " + names[i], properties.get("description").getShortDescription());
            assertEquals("host name", properties.get("serverName").getDisplayName());
            assertTrue(properties.get("databaseName").isPreferred());
            assertTrue(properties.get("protocol").isHidden());
            assertFalse(properties.get("networkProtocol").isHidden());
            assertNotNull(properties.get("service").getWriteMethod());
            for (int kind : new int[] { BeanInfo.ICON_COLOR_16x16, BeanInfo.ICON_COLOR_32x32,
                                        BeanInfo.ICON_MONO_16x16, BeanInfo.ICON_MONO_32x32 })
                assertNotNull(info.getIcon(kind), names[i] + " icon " + kind);
        }
    }
}
