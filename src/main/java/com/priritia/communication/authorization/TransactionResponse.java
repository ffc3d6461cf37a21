/*
 * Serializable reply holding a protocol version, response and error codes, a Throwable as the
 * error detail, and an id map that starts as an empty HashMap. All fields are plain get/set pairs.
 * getIdMap returns the live map, so callers can fill it in place.
 */
package com.priritia.communication.authorization;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TransactionResponse implements Serializable {
    static final long serialVersionUID =6141055215168123967L;

    private int protocolVersion;
    private int responseCode;
    private Map idMap;
    private int errorCode;
    /**
     * Holds a Throwable, so it is written along with the response and must itself be serializable
     * for that to work.
     */
    private Throwable errorMessage;
    
    public TransactionResponse() {
        super();
        idMap = new HashMap();
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getResponseCode() {
        return responseCode;
    }
    
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    
    public Throwable getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(Throwable errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Map getIdMap() {
        return idMap;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setIdMap(Map idMap) {
        this.idMap = idMap;
    }
}
