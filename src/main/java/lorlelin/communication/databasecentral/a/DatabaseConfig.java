/*
 * Holds the settings for two databases, labelled A and B, along with the login and replication
 * credentials. The constructor designates one label as master and makes the other the slave. It
 * rejects any null argument, and the getters then return the stored strings. Empty strings are
 * accepted, so a check here shows only that a value is present, not that it can be used.
 */
package lorlelin.communication.databasecentral.a;

import java.io.Serializable;

public class DatabaseConfig implements Serializable {

    /**
     * Overwritten by the constructor; any object that is built has master and slave set to
     * opposite labels.
     */
    private String master = "A";
    private String slave = "B";
    private String database_A = "";
    private String databaseURL_A = "";
    private String databaseURLRoot_A = "";
    private String database_B = "";
    private String databaseURL_B = "";
    private String databaseURLRoot_B = "";
    private String dbUser = "";
    private String dbPasswd = "";
    private String replUser = "";
    private String replPasswd = "";    
    
    
    public DatabaseConfig(
    String master, 
    String database_A, 
    String databaseURL_A,
    String databaseURLRoot_A, 
    String database_B, 
    String databaseURL_B,
    String databaseURLRoot_B,
    String dbUser,
    String dbPasswd,
    String replUser,
    String replPasswd) throws Exception {
        
        if (master == null) {
            throw new Exception("NULL Master Parameter");
        }        
        
        
        // Matching ignores case, so "a" stores master "A" and slave "B"; any value other than A or
        // B throws.
        if (master.equalsIgnoreCase("A")) {
            this.master = "A";
            this.slave = "B";
            
        } else if (master.equalsIgnoreCase("B")) {
            this.master = "B";
            this.slave = "A";
        } else {
            throw new Exception("Invalid Master Parameter: " + master);
        }
        
        // Each check throws on null only; an empty string passes.
        if (database_A == null) {
            throw new Exception("NULL database_A.");
        }
        if (databaseURL_A == null) {
            throw new Exception("NULL databaseURL_A.");
        }
        
        if (databaseURLRoot_A == null) {
            throw new Exception("NULL databaseURLRoot_A.");
        }

        if (database_B == null) {
            throw new Exception("NULL database_B.");
        }
        
        if (databaseURL_B == null) {
            throw new Exception("NULL databaseURL_B.");
        }
        
        if (databaseURLRoot_B == null) {
            throw new Exception("NULL databaseURLRoot_B.");
        }

        // Assigned only after all six A/B values have passed their null checks.
        this.database_A = database_A;
        this.databaseURL_A = databaseURL_A;
        this.databaseURLRoot_A = databaseURLRoot_A;
        this.database_B = database_B;
        this.databaseURL_B = databaseURL_B;
        this.databaseURLRoot_B = databaseURLRoot_B;
        
        if (dbUser == null) {
            throw new Exception("NULL db user.");
        }
        
        if (dbPasswd == null) {
            throw new Exception("NULL db passwd.");
        }
        
        this.dbUser = dbUser;
        this.dbPasswd = dbPasswd;
        
        if (replUser == null) {
            throw new Exception("NULL replication user.");
        }
        
        if (replPasswd == null) {
            throw new Exception("NULL replication passwd.");
        }

        this.replUser = replUser;
        this.replPasswd = replPasswd;        
    }

    

    /**
     * getSlave always returns the label that getMaster does not.
     */
    public String getMaster() { return master; }
    public String getSlave() { return slave; }
    public String getDatabase_A() { return database_A; }
    public String getDatabaseURL_A() { return databaseURL_A;}
    public String getDatabaseURLRoot_A() { return databaseURLRoot_A;}
    public String getDatabase_B() { return database_B; }
    public String getDatabaseURL_B() { return databaseURL_B; }
    public String getDatabaseURLRoot_B() { return databaseURLRoot_B; }
    public String getDbUser() { return dbUser; }
    public String getDbPasswd() { return dbPasswd; }
    public String getReplUser() { return replUser; }
    public String getReplPasswd() { return replPasswd; }
}
