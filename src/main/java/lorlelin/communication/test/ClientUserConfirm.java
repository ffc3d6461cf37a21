/*
 * A command-line test client reads connection settings and several static flags from a
 * configuration file, then builds a p with those values and itself as listener and calls
 * startCommunication. Incoming instructions arrive through executeInstruction, which times a
 * transfer: one marker component starts a clock, byte-array data records a size, and string-array
 * data prints elapsed time and throughput. A background thread started by init polls keepRunning
 * every 200 ms. init must run after construction, and the configuration must load before anything
 * is started.
 */
package lorlelin.communication.test;


import java.security.Security;
import java.util.StringTokenizer;

import lorlelin.communication.CommunicationChannel;
import lorlelin.communication.client.InstructionListener;
import lorlelin.communication.client.p;
import lorlelin.communication.client.Instruction;
import lorlelin.util.configurationFile.ConfigurationFile;

public class ClientUserConfirm  implements Runnable, InstructionListener  {
   
    /**
     * Default only; loadConfigurationFile overwrites it with the configured ssURL before the
     * client is built.
     */
    String ssURL            = "http://203.0.113.10/" ;
    String serverName       ;
    int serverPort          = 1901 ;
    int userID              ;
    int groupID             ;
    int canID               ;
    int authCode            ;
    int keyID               ;
    p client;

    /**
     * Read by run on the polling thread; set to true in init just before that thread starts.
     */
    private boolean keepRunning;//it makes this process continue to run

    int counterCheck = 0 ;
    int counter = 0 ;
    /**
     * Set when the start marker arrives and read when the string-array data ends the test; both
     * happen inside executeInstruction.
     */
    long startTestTime = 0;
    int totalByteSize = 0;
    
    public void init(String configurationFile) {
        
        // Load the configuration data
        if (!loadConfigurationFile(configurationFile)) {
            // On a configuration failure nothing is started, so no client and no polling thread
            // exist.
            return ;
        }
    
        // Start the client
        System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
        Security.addProvider(Security.getProvider("SunJSSE"));

        // Uses the fields just filled by loadConfigurationFile, and passes this as the listener
        // that receives events and instructions.
        client  = new p(ssURL, serverName, serverPort, userID, groupID, canID, authCode, keyID, this) ;
        client.startCommunication();
        
        keepRunning             = true;
        // main returns right after init, so this non-daemon thread is what keeps the JVM alive
        // while run loops.
        Thread currentThread    = new Thread(this) ;
        currentThread.start();
    }
    
    
    //==========================================================================
    //
    //         C o m m u n i c a t i o n   E v e n t   
    //
    //==========================================================================
    public void communicationEvent(int eventID, int objectID, int param1, int param2) {
        System.out.println("### Communication Event:" + eventID + "  SourceID:" + objectID + "  Param1:" + param1 + "  Param2:" + param2);
    }
    
    /**
     * Accepts every instruction unconditionally.
     */
    public boolean verifyInstruction(Instruction instruction) {
        return true;
    }
 
    public boolean executeInstruction(Instruction instruction) {
        int componentID = instruction.getComponentID();
        // The command ID is read but never used to choose any branch.
        instruction.getCommandID();
        int type        = instruction.getDataType();
        
        try {

            // This component ID marks the start of a timed test and resets the start time; it does
            // not clear totalByteSize.
            if (componentID == 101010) {
                System.out.println("");
                System.out.println("START TEST START TEST START TEST START TEST START TEST");
                startTestTime = System.currentTimeMillis();
            }
            long currentTime = 0 ;
           
            // byte array data
            if (type == 17) {

                totalByteSize = instruction.byteArrayData.length ; 
                System.out.println("     byte array size: " + totalByteSize) ; 
            }

            // string array data
            if (type == 26) {

                for (int i=0 ; i< instruction.stringArrayData.length ; i++) {
                    System.out.println("     arr sting: " + instruction.stringArrayData[i]) ;
                }
                currentTime = System.currentTimeMillis() ;
                // Adding 1 keeps the divisor at least 1 when start and end fall in the same
                // millisecond. Example: start T, end T+1999 gives 2000 ms; 500000 bytes prints 500
                // kb and 500000/2000 = 250 kb/sec, since bytes per millisecond equals kilobytes
                // per second. Integer division truncates both figures.
                currentTime = currentTime - startTestTime + 1 ;
                System.out.println("END TEST END TEST END TEST : " + totalByteSize/1000 + " kb in " + currentTime + " msec -> " + totalByteSize/currentTime +" kb/sec");
            }


        }
        catch (Exception e) {
            // Any runtime error while handling the instruction is reported, and false is returned
            // instead of being propagated.
            System.out.println("Error in execute command: " + e);
            return false ;
        }
        return true ;
    }

    private boolean cancelReceiving = false;

    public void run() {
        while (keepRunning) {
            if (cancelReceiving) {
                
                try {Thread.sleep(10000);} catch (Exception e){}
                try {Thread.sleep(45000000);} catch (Exception e){}
                
            }
            // Each pass sleeps 200 ms, so clearing keepRunning takes effect within about that
            // long.
            try {Thread.sleep(200);} catch (Exception e){}
        }
    }

    /**
     * Returns the next token, or prints the offending line and ends the process with status 1; the
     * empty return after System.exit is there only to satisfy the compiler.
     */
    public static String getNextToken(StringTokenizer st, String line) {
        if (st.countTokens() <1) {
            System.out.println("");
            System.out.println("Error, missing parameter value in line:");
            System.out.println(line);
            System.exit(1);
            return "";
        }
        return st.nextToken();
    }

    private boolean loadConfigurationFile(String configurationFilename) {

        try {
            // Any exception while reading aborts the load with false; fields set before the
            // failure keep their new values, and close is reached only on success.
            ConfigurationFile configurationFile = new ConfigurationFile(configurationFilename) ;

            
            ssURL   = configurationFile.getStringValue("ssURL");
            System.out.println("ssURL                         : " + ssURL);
            
            
            serverName = configurationFile.getStringValue("serverName");
            System.out.println("serverName                    : " + serverName);
            
            serverPort = configurationFile.getIntValue("serverPort");
            System.out.println("serverPort                    : " + serverPort);
            
            userID = configurationFile.getIntValue("userID");
            System.out.println("userID                        : " + userID);
            
            groupID = configurationFile.getIntValue("groupID");
            System.out.println("groupID                       : " + groupID);
            
            canID = configurationFile.getIntValue("canID");
            System.out.println("canID                         : " + canID);
            
            authCode = configurationFile.getIntValue("authCode");
            // The auth code is loaded but masked in the printout.
            System.out.println("authCode                      : ****");
            
            keyID = configurationFile.getIntValue("keyID");
            System.out.println("keyID                         : " + keyID);
            
            // These flags and communicationMode are static, so the values set here apply to every
            // CommunicationChannel and p in the process.
            CommunicationChannel.JAGA = convertBoolean(configurationFile.getIntValue("JAGA"));
            System.out.println("JAGA                          : " + CommunicationChannel.JAGA);

            CommunicationChannel.AMAN = convertBoolean(configurationFile.getIntValue("AMAN"));
            System.out.println("AMAN                          : " + CommunicationChannel.AMAN);

            CommunicationChannel.RAIH = convertBoolean(configurationFile.getIntValue("RAIH"));
            System.out.println("RAIH                          : " + CommunicationChannel.RAIH);

            p.communicationMode = configurationFile.getIntValue("communicationMode");
            System.out.println("communicationMode             : " + p.communicationMode);

            configurationFile.close() ;
        }
        catch (Exception e) {
            System.out.println("Error in reading configuration file: " + e);
            return false ;
        }
        return true ;
    }

    private boolean convertBoolean(int iValue) {
        // Any integer 1 or greater gives true; 0 and negatives give false.
        if (iValue > 0.5)
            return true ;
        else
            return false ;
    }
    
    //==========================================================================
    //
    //         M a i n  
    //
    //==========================================================================
    
    public static void main(String[] arg)
    {   
        // The first argument is required; with no arguments this index throws
        // ArrayIndexOutOfBoundsException.
        String configurationFilename = arg[0] ;
        ClientUserConfirm clientUser = new ClientUserConfirm() ;

        clientUser.init(configurationFilename);
    }

}
