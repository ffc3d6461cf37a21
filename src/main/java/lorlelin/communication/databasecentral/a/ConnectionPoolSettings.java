/*
 * Holds the settings for one database connection pool, checked in full by the constructor. The
 * operation type must be master (0) or slave (1). Every numeric setting must be positive. A trace
 * output file may be null only when tracing is off, in which case it is stored as "". If any check
 * fails the constructor throws, so a built object always holds valid values. After that the object
 * is read only through getters.
 */
package lorlelin.communication.databasecentral.a;

import java.io.Serializable;

public class ConnectionPoolSettings implements Serializable {

    /**
     * The only two accepted operation types; the constructor rejects any other int.
     */
    public static final int CONNECTION_POOL_OPERATION_TYPE_MASTER = 0;
    public static final int CONNECTION_POOL_OPERATION_TYPE_SLAVE = 1;

    /**
     * These -1 and null defaults can never be seen, because the constructor either assigns every
     * field or throws.
     */
    private int operationType = -1;
    private String driver = null;
    private int connectionCountMin = -1;
    private int connectionCountMax = -1;
    private int connectionTimeMax = -1;
    private int reaperInterval = -1;
    private int verificationInterval = -1;
    private int maximumUnusedTime = -1;
    private int maxUsagesBeforeRenewal = -1;
    private int logInterval = -1;
    private boolean isTraceEnable = false;
    private String traceOutputFile = null;

    
    public ConnectionPoolSettings(
    int operation_type,
    String driver,
    int connectionCountMin,
    int connectionCountMax,
    int connectionTimeMax,
    int reaperInterval,
    int verificationInterval,
    int maximumUnusedTime,
    int maxUsagesBeforeRenewal,
    int logInterval,
    boolean isTraceEnable,
    String traceOutputFile) throws Exception {
        // Checked first so that every later error message can name the operation type.
        if (operation_type != CONNECTION_POOL_OPERATION_TYPE_MASTER 
        && operation_type != CONNECTION_POOL_OPERATION_TYPE_SLAVE) {
            throw new Exception("Invalid Operation Type: " + 
            operation_type);
        }
        // Assigned before the remaining checks, but a later throw still keeps the object from
        // being returned.
        this.operationType = operation_type;

        if (driver == null) {
            throw new Exception("Null driver" + 
            ", operationType: " + operation_type);            
        }
        // Zero is rejected along with negatives; each count and interval is checked on its own.
        if (connectionCountMin <= 0) {
            throw new Exception("Invalid connectionCountMin" + 
            ", operationType: " + operation_type);            
        }
        if (connectionCountMax <= 0) {
            throw new Exception("Invalid connectionCountMax" + 
            ", operationType: " + operation_type);            
        }        
        if (connectionTimeMax <= 0) {
            throw new Exception("Invalid connectionTimeMax" + 
            ", operationType: " + operation_type);            
        }
        if (reaperInterval <= 0) {
            throw new Exception("Invalid reaperInterval" + 
            ", operationType: " + operation_type);            
        }
        if (verificationInterval <= 0) {
            throw new Exception("Invalid verificationInterval" + 
            ", operationType: " + operation_type);            
        }
        if (maximumUnusedTime <= 0) {
            throw new Exception("Invalid maximumUnusedTime" + 
            ", operationType: " + operation_type);            
        }
        if (maxUsagesBeforeRenewal <= 0) {
            throw new Exception("Invalid maxUsagesBeforeRenewal" + 
            ", operationType: " + operation_type);            
        }        
        if (logInterval <= 0) {
            throw new Exception("Invalid logInterval" + 
            ", operationType: " + operation_type);            
        }
        // A null file with tracing on throws, a null file with tracing off becomes "", and a
        // non-null file is kept even when tracing is off.
        if (traceOutputFile == null) {
            if (isTraceEnable) {
                throw new Exception("Null enabled traceOutputFile" + 
                    ", operationType: " + operation_type);                    
            } else {
                traceOutputFile = "";
            }
        }
        this.driver = driver;
        this.connectionCountMin = connectionCountMin;
        this.connectionCountMax = connectionCountMax;
        this.connectionTimeMax = connectionTimeMax;
        this.reaperInterval = reaperInterval;
        this.verificationInterval = verificationInterval;        
        this.maximumUnusedTime = maximumUnusedTime;
        this.maxUsagesBeforeRenewal = maxUsagesBeforeRenewal;
        this.logInterval = logInterval;
        this.isTraceEnable = isTraceEnable;
        this.traceOutputFile = traceOutputFile;
    }

    
    /**
     * The constructor allows only the two types, so exactly one of these two methods returns true.
     */
    public boolean isOperationTypeMaster() {
        return (operationType == CONNECTION_POOL_OPERATION_TYPE_MASTER);
    }

    public boolean isOperationTypeSlave() {
        return (operationType == CONNECTION_POOL_OPERATION_TYPE_SLAVE);
    }

    public int getOperationType() {
        return operationType;
    }

    public String getDriver() {
        return driver;
    }

    public int getConnectionCountMin() {
        return connectionCountMin;
    }

    public int getConnectionCountMax() {
        return connectionCountMax;
    }

    public int getConnectionTimeMax() {
        return connectionTimeMax;
    }

    public int getReaperInterval() {
        return reaperInterval;
    }

    public int getVerificationInterval() {
        return verificationInterval;
    }

    public int getMaximumUnusedTime() {
        return maximumUnusedTime;
    }

    public int getMaxUsagesBeforeRenewal() {
        return maxUsagesBeforeRenewal;
    }

    public int getLogInterval() {
        return logInterval;
    }

    public boolean isTraceEnable() {
        return isTraceEnable;
    }

    public String getTraceOutputFile() {
        return traceOutputFile;
    }


    
    
}
