/*
 * Reads the server's key-value configuration file into a ServerConfig. readConfigFile checks the
 * shutdown flag first. Only when that flag is off does it read the database settings and the list
 * of pool property files, then open each of those files for its master and slave pool sections.
 * Every configuration file it opens is closed before any read error is rethrown. The static
 * printProperties overloads write these settings to standard output with passwords masked.
 */
package lorlelin.communication.databasecentral.server;

import lorlelin.util.configurationFile.ConfigurationFile;

public class ServerConfigReader 
{
    /**
     * Path given to ConfigurationFile on each readConfigFile call; it stays null when the
     * constructor receives null.
     */
    private String configFileName = null;
    
    
    
    public ServerConfigReader(String fileName)
    {
        if (fileName==null) return;
        configFileName = fileName;
    }
    
    
    /**
     * Each call reopens the file and builds a new ServerConfig, so the method can be called
     * repeatedly.
     */
    public ServerConfig  readConfigFile() throws Exception
    {
        ConfigurationFile configFile = new ConfigurationFile(configFileName);
         
        boolean shutdownRequest = false;
        lorlelin.communication.databasecentral.a.DatabaseConfig databaseSettingRead = null;
        String applicationPoolPropertyFilenamesRead[] = null;
        lorlelin.communication.databasecentral.a.ConnectionPoolSettings poolPropertyRead[][] = null;
        
        // Keeps any read failure so that close() below still runs before the failure is rethrown.
        Exception error = null;
        try
        {
            // Any positive value requests shutdown, so 1 gives true. The default 0 or a negative
            // value such as -3 keeps the server running.
            int value = configFile.getIntValue("SERVER_SHUTDOWN_REQUEST", 0);    
            if (value>0) shutdownRequest = true;
            else shutdownRequest = false;
            
            // the remaining settings are only needed when the server keeps running
            if (!shutdownRequest)
            {
                databaseSettingRead = readDatabaseSetting(configFile);        
                 
                // The file names are read and checked before any pool file is opened, so a bad
                // count or a missing name stops the read early.
                applicationPoolPropertyFilenamesRead = readApplicationPoolPropertyFilenames(configFile);
                // Opens each listed file in turn; the result has one row per application type, in
                // the same order as the names.
                poolPropertyRead = readPoolProperties(applicationPoolPropertyFilenamesRead);
            }
        }
        catch (Exception e)
        {
            error = e;   
        }
        
        configFile.close();
        
        // The caught exception is rethrown unchanged once the file is closed.
        if (error!=null) throw error;
        
        // On shutdown both settings are still null at this point.
        return new ServerConfig(shutdownRequest, databaseSettingRead, poolPropertyRead);
    }
    
 
    
    
    
    /**
     * Prints each database field on its own line; both passwords are printed as fixed asterisks,
     * so the real values are not printed.
     */
    public static void printProperties(lorlelin.communication.databasecentral.a.DatabaseConfig dbSetting)
    {
        System.out.println("DB settings");
        System.out.println("DB User    : " + dbSetting.getDbUser());
        System.out.println("DB Pwd     : " + "********");
        System.out.println("Repl User  : " + dbSetting.getReplUser());
        System.out.println("Repl Pwd   : " + "********");
        System.out.println("Master     : " + dbSetting.getMaster());
        System.out.println("Slave      : " + dbSetting.getSlave());
        
        System.out.println("DB_A       : " + dbSetting.getDatabase_A());
        System.out.println("URL_A      : " + dbSetting.getDatabaseURL_A());
        System.out.println("URL_ROOT_A : " + dbSetting.getDatabaseURLRoot_A());
        
        System.out.println("DB_B       : " + dbSetting.getDatabase_B());
        System.out.println("URL_B      : " + dbSetting.getDatabaseURL_B());
        System.out.println("URL_ROOT_B : " + dbSetting.getDatabaseURLRoot_B());
    }
    
    
    
    /**
     * Prints every field of each entry, one block per entry, in array order; for arrays built by
     * readPoolProperty, entry 0 is master and entry 1 is slave.
     */
    public static void printProperties(lorlelin.communication.databasecentral.a.ConnectionPoolSettings pool[])
    {
        lorlelin.communication.databasecentral.a.ConnectionPoolSettings poolS;
        
        for (int j=0; j<pool.length; j++) 
        {
            poolS = pool[j];
            System.out.println("pool operation---");
            System.out.println("getOperationType          : " + poolS.getOperationType());
            System.out.println("isOperationTypeMaster     : " + poolS.isOperationTypeMaster());
            System.out.println("isOperationTypeSlave      : " + poolS.isOperationTypeSlave());
            System.out.println("getDriver                 : " + poolS.getDriver());
            System.out.println("getConnectionCountMin     : " + poolS.getConnectionCountMin());
            System.out.println("getConnectionCountMax     : " + poolS.getConnectionCountMax());
            System.out.println("getConnectionTimeMax      : " + poolS.getConnectionTimeMax());
            System.out.println("getReaperInterval         : " + poolS.getReaperInterval());
            System.out.println("getVerificationInterval   : " + poolS.getVerificationInterval());
        
            System.out.println("getMaximumUnusedTime      : " + poolS.getMaximumUnusedTime());
            System.out.println("getMaxUsagesBeforeRenewal : " + poolS.getMaxUsagesBeforeRenewal());
            System.out.println("getLogInterval            : " + poolS.getLogInterval());
            System.out.println("isTraceEnable             : " + poolS.isTraceEnable());
            System.out.println("getTraceOutputFile        : " + poolS.getTraceOutputFile());
        }
    }
    
    
    
    /**
     * Prints each application type's pool array, each preceded by a blank line, and the database
     * settings last.
     */
    public static void printProperties(lorlelin.communication.databasecentral.a.DatabaseConfig dbSetting, lorlelin.communication.databasecentral.a.ConnectionPoolSettings poolseting[][])
    {
        System.out.println("");
        
        for (int i=0; i<poolseting.length; i++)
        {
            System.out.println("");
            printProperties(poolseting[i]);
        }
        
        System.out.println("");
        printProperties(dbSetting);
    }
    
    /**
     * Same output as above for a single pool array instead of one per application type.
     */
    public static void printProperties(lorlelin.communication.databasecentral.a.DatabaseConfig dbSetting, lorlelin.communication.databasecentral.a.ConnectionPoolSettings pool[])
    {
        System.out.println("");
        printProperties(pool);
        
        System.out.println("");
        printProperties(dbSetting);
    }
    
    
    private lorlelin.communication.databasecentral.a.ConnectionPoolSettings[][] readPoolProperties(String propFilenames[]) throws Exception
    {
        // The inner arrays start as null and are filled one per file by the loop.
        lorlelin.communication.databasecentral.a.ConnectionPoolSettings result[][] = new lorlelin.communication.databasecentral.a.ConnectionPoolSettings[propFilenames.length][];
         
        lorlelin.communication.databasecentral.a.ConnectionPoolSettings poolSetting[] = null;
        
        // A failure in any file stops the loop and propagates, so no partial result is returned.
        for (int i=0; i<propFilenames.length; i++)
        {
            poolSetting = readPoolProperty(propFilenames[i]);
            result[i] = poolSetting;
        }
        
        return result;
    }
    

    private lorlelin.communication.databasecentral.a.ConnectionPoolSettings[] readPoolProperty(String configFileName) throws Exception
    {
        // Size two because each pool file describes exactly one master section and one slave
        // section.
        lorlelin.communication.databasecentral.a.ConnectionPoolSettings result[] = new lorlelin.communication.databasecentral.a.ConnectionPoolSettings[2];
        Exception error = null;
        
        // Both sections come from this one open file and differ only by key prefix.
        ConfigurationFile configFile = new ConfigurationFile(configFileName);
        
        try
        {
            // 0 = master, 1 = slave
            result[0] = readPoolPropertyUnit(configFile, 0);
            result[1] = readPoolPropertyUnit(configFile, 1); 
        }
        catch (Exception e)
        {
            error = e;
        }
        
        // Closed on both success and failure, before any error is reported.
        configFile.close();
        
        if (error!=null)
        {
            // Names the failing file on standard output before the exception is passed up.
            System.out.println("Error in reading pool proeperties from: " + configFileName);
            
            throw error;
        }
        
        return result;
    }
    
    
    /**
     * Builds one pool section from keys that share a prefix; for operationType 1 the driver comes
     * from SLAVE_DRIVER and the minimum count from SLAVE_CONNECTION_COUNT_MIN.
     */
    private lorlelin.communication.databasecentral.a.ConnectionPoolSettings readPoolPropertyUnit(ConfigurationFile configFile, int operationType) throws Exception
    {
        String operationPerfix = null; 
        // Only 0 and 1 are accepted; any other type throws before a key is read.
        if (operationType==0) operationPerfix = "MASTER_";
        else if (operationType==1) operationPerfix = "SLAVE_"; 
        else throw new Exception("Invalid Operation Type: " + operationType);
        
        String driver = configFile.getStringValue(operationPerfix + "DRIVER", null);     
        // A missing integer key comes back as -1 and a missing string as null; nothing here
        // rejects these values, and they are passed on as read.
        int connectionCountMin = configFile.getIntValue(operationPerfix + "CONNECTION_COUNT_MIN", -1);
        int connectionCountMax = configFile.getIntValue(operationPerfix + "CONNECTION_COUNT_MAX", -1);
        int connectionTimeMax = configFile.getIntValue(operationPerfix + "CONNECTION_TIME_MAX", -1);
        int reaperInterval = configFile.getIntValue(operationPerfix + "REAPER_INTERVAL", -1);
        int verificationInterval = configFile.getIntValue(operationPerfix + "VERIFICATION_INTERVAL", -1);
        int maximumUnusedTime = configFile.getIntValue(operationPerfix + "UNUSED_TIME_MAX", -1);
        int maxUsagesBeforeRenewal = configFile.getIntValue(operationPerfix + "USAGES_BEFORE_RENEWAL_MAX", -1);
        int logInterval = configFile.getIntValue(operationPerfix + "LOG_INTERVAL", -1);
        // Read as an integer and turned into a flag at construction: 1 gives true, while 0 or a
        // missing key (-1) gives false.
        int isTraceEnable = configFile.getIntValue(operationPerfix + "STACK_TRACE_ENABLE", -1);
        String traceOutputFile = configFile.getStringValue(operationPerfix + "STACK_TRACE_OUTPUT_FILE", null);
            
        return new lorlelin.communication.databasecentral.a.ConnectionPoolSettings(operationType, driver, 
                                              connectionCountMin, connectionCountMax, connectionTimeMax, reaperInterval, verificationInterval, 
                                          maximumUnusedTime, maxUsagesBeforeRenewal, logInterval, isTraceEnable>0, traceOutputFile);
    }
    
    
    /**
     * Returns one pool property file name per application type, read from numbered keys starting
     * at 0.
     */
    private String[] readApplicationPoolPropertyFilenames(ConfigurationFile configFile) throws Exception
    {
        int appNum = configFile.getIntValue("NUM_OF_APP_TYPE", -1); 
        // A missing NUM_OF_APP_TYPE yields -1 and fails here; 0 is accepted and gives an empty
        // list, so no pool files are read.
        if (appNum<0) throw new Exception("Invalid NUM_OF_APP_TYPE parameter: " + appNum);
        // The count is capped at 100 inclusive.
        if (appNum>100) throw new Exception("Invalid NUM_OF_APP_TYPE parameter: " + appNum);
        
        
        String result[] = new String[appNum];
        
        for (int i=0; i<appNum; i++)
        {
            // For NUM_OF_APP_TYPE=2 the keys read are APP_CONNECTION_POOL_PROPERTY_FILE_TYPE_0 and
            // _1; any missing one aborts the whole read.
            result[i] = configFile.getStringValue("APP_CONNECTION_POOL_PROPERTY_FILE_TYPE_" + i, null);
            if (result[i]==null) throw new Exception("Invalid property file name for application type: " + i);
        }
        
        return result;
    }
    
    
   
    /**
     * Copies the database keys into a DatabaseConfig without checking them; missing keys become
     * null, except MASTER, which falls back to the default given here.
     */
    private lorlelin.communication.databasecentral.a.DatabaseConfig readDatabaseSetting(ConfigurationFile configFile) throws Exception
    {
        lorlelin.communication.databasecentral.a.DatabaseConfig setting = null;
        
        String master = configFile.getStringValue("MASTER", "Z");     
        String db_a = configFile.getStringValue("DB_A", null);
        String dbURL_a = configFile.getStringValue("DB_URL_A", null);
        String dbURLRoot_a = configFile.getStringValue("DB_URLROOT_A", null);
        String db_b = configFile.getStringValue("DB_B", null);
        String dbURL_b = configFile.getStringValue("DB_URL_B", null);
        String dbURLRoot_b = configFile.getStringValue("DB_URLROOT_B", null);
        String dbUser = configFile.getStringValue("DB_USER", null);
        String dbPasswd = configFile.getStringValue("DB_PASSWD", null);
        String replUser = configFile.getStringValue("REPL_USER", null);
        String replPasswd = configFile.getStringValue("REPL_PASSWD", null);
        
        // Arguments follow the constructor's positional order: master, then name, URL and root URL
        // for A and then for B, then the database and replication credentials.
        setting = new lorlelin.communication.databasecentral.a.DatabaseConfig(master, 
                                                  db_a, dbURL_a, dbURLRoot_a,
                                                  db_b, dbURL_b, dbURLRoot_b,
                                                  dbUser, dbPasswd, replUser, replPasswd);
        
        return setting;
    }
    
    
    
    
}
