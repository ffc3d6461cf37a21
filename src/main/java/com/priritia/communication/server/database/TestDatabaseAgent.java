/*
 * JUnit 3 tests that run DatabaseAgentImpl and the data storages against a live database.
 * testDatabaseAgent creates two central servers, a routing agent and a participant, runs lookups
 * on them, then deletes them in reverse order of creation. The storage tests expect empty lists
 * for ids that are not in the database. Most other tests have no assertions and pass unless an
 * exception escapes.
 */
package com.priritia.communication.server.database;

import com.priritia.communication.ParticipantId;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.database.hibernate.Centralserver;
import com.priritia.communication.server.database.hibernate.Participant;
import com.priritia.communication.server.database.hibernate.Routingagent;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestDatabaseAgent extends TestCase {

    private static transient Logger log = LoggerFactory.getLogger(TestDatabaseAgent.class);
    private DatabaseAgent dba;
    private Centralserver centralserver;
    private Participant participant;
    private Centralserver centralserver2;
    private Routingagent routingagent;

    /**
     * JUnit 3 creates a new instance for each test method, so every test gets fresh entities and
     * its own DatabaseAgentImpl rather than the singleton.
     */
    public TestDatabaseAgent() {
        dba = new DatabaseAgentImpl();
        centralserver = new Centralserver();
        participant = new Participant();
        centralserver2 = new Centralserver();
        routingagent = new Routingagent();
    }

    /*
     * @see TestCase#setUp()
     */
    protected void setUp() throws Exception {
        super.setUp();
    }

    /*
     * @see TestCase#tearDown()
     */
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Has no assertions and only checks that each database call completes without throwing.
     */
    public void testDatabaseAgent() {
        // setActive takes a byte.
        byte act = 1;
        centralserver.setRoutingagentId("RA-tester-snv0001");
        centralserver.setActive(act);
        centralserver.setLastUpdate(new Date());
        centralserver.setCurrentLoad(1);
        centralserver.setInitString("localhost:9000");
        centralserver.setMaxLoad(10000);
        centralserver.setHostName("tester-snv0001");
        dba.createCentralServer(centralserver);

        centralserver2.setRoutingagentId("RA-tester-snv0002");
        centralserver2.setActive(act);
        centralserver2.setLastUpdate(new Date());
        centralserver2.setCurrentLoad(1);
        centralserver2.setInitString("tester-snv0002:9000");
        centralserver2.setMaxLoad(10000);
        centralserver2.setHostName("tester-snv0002");
        dba.createCentralServer(centralserver2);

        List servers = dba.findCentralServers();

        // Takes whichever server the query returns first, which need not be one created above, and
        // writes it back unchanged.
        Centralserver newcs = (Centralserver)servers.get(0);
        dba.updateCentralServer(newcs);

        // Replaces the routing agent built in the constructor with a fresh instance.
        routingagent = new Routingagent();
        routingagent.setRoutingagentId("RA-jjkl5jfkl");
        dba.createRoutingagent(routingagent);

        Set set = new HashSet();
        set.add(routingagent);

        String pid = new String("pid");
        participant.setParticipantId(pid);
        // The participant refers to the routing agent, so the agent is created first and deleted
        // after the participant.
        participant.setRoutingagent(routingagent);
        dba.createParticipant(participant);

        List list = new ArrayList();
        list.add(new ParticipantId(pid));
        // The result is not checked; the call only has to succeed.
        dba.findRoutingAgentByParticipants(list);

        // Deletes in reverse order of creation, so no row is removed while another still refers to
        // it.
        dba.deleteParticipant(participant);
        dba.deleteRoutingagent(routingagent);

        dba.deleteCentralServer(centralserver);
        dba.deleteCentralServer(centralserver2);
    }

    public void testgetConnectedCentralServerCountByParticipant() {
        Participant p = new Participant();
        p.setParticipantId("PA-RRRAD");

        // The count is printed, not asserted.
        int c = dba.getConnectedCentralServerCountByParticipant(p);

        System.out.println(c);
    }

    public void testRoutingAgentParticipantStorage() {
        List list = null;
        // An id not expected to be in the database, so getValues should return an empty list.
        RoutingAgentId rid = new RoutingAgentId("&&*^RA-DEV3");
        try {
            list = RoutingAgentCentralServerStorage.getDataStorageSingleton().getValues(rid);
        } catch (Exception ex) {
            log.error("", ex);
        }
        Assert.assertEquals(list.size(), 0);
    }

    public void testRoutingAgentCentralServerStorage() {
        RoutingAgentId rid = new RoutingAgentId("&&*^RA-DEV3");
        List list = null;
        try {
            list = RoutingAgentCentralServerStorage.getDataStorageSingleton().getValues(rid);
        } catch (Exception ex) {
            log.error("", ex);
        }
        Assert.assertEquals(list.size(), 0);
    }

    public void testParticipantCentralServerStorage() {
        ParticipantId participantId = new ParticipantId("PA-RA-DEV3");
        List list = null;
        try {
            list = ParticipantCentralServerStorage.getDataStorageSingleton().getValues(participantId);
        } catch (Exception ex) {
            log.error("", ex);
        }
        Assert.assertEquals(list.size(), 0);
    }

    public void testCreateRoutingAgentCentralServerStorage() {
        RoutingAgentId rid = new RoutingAgentId("RA-C0A86465:011910E3D6D8:3A76:01C6F579:tester-vista");
        RoutingAgentId srid = new RoutingAgentId("RA-tester-vista");
        try {
            CentralserverService cs = CentralserverServiceImpl.getCentralserverServiceSingleton();
            // The service is opened before the storage is used, because the storage calls on it.
            cs.open();
            RoutingAgentCentralServerStorage.getDataStorageSingleton().addPair(rid, srid);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Routingagent routingagent = new Routingagent();
            routingagent.setRoutingagentId(rid.toString());
            dba.deleteRoutingagent(routingagent);
            dba.deleteCentralServer(this.centralserver);
        }
    }

    /**
     * Adds a pair and then removes it. Exceptions are printed rather than failing the test.
     */
    public void testRemoveRoutingAgentCentralServerStorage() {
        RoutingAgentId rid = new RoutingAgentId("RA-C0A86465:011910E3D6D8:3A76:01C6F579:Sample");
        RoutingAgentId srid = new RoutingAgentId("RA-Sample");
        try {
            CentralserverService cs = CentralserverServiceImpl.getCentralserverServiceSingleton();
            cs.open();
            RoutingAgentCentralServerStorage.getDataStorageSingleton().addPair(rid, srid);
            RoutingAgentCentralServerStorage.getDataStorageSingleton().removePair(rid, srid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void testCreateRoutingAgent() {

        Routingagent ra = new Routingagent();
        ra.setRoutingagentId("RA-jdk#jklfkskjfkl");
        dba.createRoutingagent(ra);

    }

    public void testFindCentralserver() {
        dba.findCentralServers();

    }

    public void testFindGrantPermissionsByUserName() {
    }

    /**
     * Inserts one row over plain JDBC, without going through Hibernate or the database agent.
     * Every exception is ignored, so this test cannot fail.
     */
    public void testCreateGrantPermission() {
        try {
            String userName = "root";
            String password = "PASSWORD_PLACEHOLDER";
            String url = "jdbc:mysql://localhost/senvidsysdb";

            // Loads and instantiates the JDBC driver class so DriverManager can open the
            // connection.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            Connection conn = DriverManager.getConnection(url, userName, password);
            String sqlStr = "insert into GrantPermission( GrantItemID, PermissionCode)" + " values ( ?, ?)";
            PreparedStatement ps = conn.prepareStatement(sqlStr);
            ps.setInt(1, 1051);
            ps.setInt(2, 0);
            ps.execute();
            ps.close();
        } catch (Exception ex) {
            // pass
        }
    }
}
