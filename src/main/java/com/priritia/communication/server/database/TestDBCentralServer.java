/*
 * Stress-tests session handling through the database agent singleton. main starts 100000 threads
 * that share one Runnable, and each thread calls testOpenSession 100 times in a row. Each call
 * opens a session, holds a transaction open for a second, commits, and closes the session in
 * finally.
 */
package com.priritia.communication.server.database;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class TestDBCentralServer {
    private static transient Logger log = LoggerFactory.getLogger(TestDBCentralServer.class);
    
    public static void main(String args[]){
        // Called once on the main thread before any worker thread starts.
        DatabaseAgentImpl.getInstance();
        
        // Shared by all threads. An exception ends that thread's remaining iterations.
        Runnable run = new Runnable() { public void run() { 
            try {
                for(int i=0; i<100; i++)
                TestDBCentralServer.testOpenSession();
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }};
        
        // Threads are started as fast as the loop runs, so many sessions are open at the same
        // time.
        for(int i=0; i<100000; i++){
            Thread thread = new Thread(run, "TestOpenSession[" + i + "]");
            System.out.println("^^^^^^^^^^^^ "+ i  + " --" +thread.getName());
            thread.start();
        }
    }
    
    public static void testOpenSession(){
        Session session = null;
        Transaction transaction = null;
        try {
            session = openSession();
            System.out.println("============ begin txn: "+ session);
            transaction = session.beginTransaction();
            System.out.println("run:"+ Thread.currentThread().getName());
            // Keeps each transaction open for a second, so sessions from different threads
            // overlap.
            Thread.sleep(1000);
            transaction.commit();
            System.out.println("============ end txn: "+ session);

        } catch (Exception e) {
            e.printStackTrace();
            log.error("[testOpenSession] error:", e);
            if(transaction != null)
                transaction.rollback();
        } finally {
            // In finally, so a failed begin or commit still hands the session back to the agent.
            closeSession(session);
        }
    }

    
    public static Session openSession() {
        DatabaseAgent dba = DatabaseAgentImpl.getDatabaseAgentSingleton();
        return dba.openSession();
    }
    
    public static void closeSession(Session session) {
      DatabaseAgent dba = DatabaseAgentImpl.getDatabaseAgentSingleton();
      dba.closeSession(session);
    }
    
}
