/*
 * Serializable holder for one crawl status row, which findStatus fills with the database size, the
 * desc column as errorCode, the version and the modification date. All fields are strings and stay
 * null until a setter runs, and no accessor checks its value. The fixed serialVersionUID stops
 * Java serialization from deriving one from the class layout.
 */
package com.priritia.fileSystem.implementations.crawlFileAdapter;

import java.io.Serializable;

/**
 * 处理Mionet Indexing status接口的数据传输对象.
 */
public class StatusItem implements Serializable {
    private static final long serialVersionUID = -1;

    private String databaseSize;
    public String getDatabaseSize() {
		return databaseSize;
	}

	public void setDatabaseSize(String databaseSize) {
		this.databaseSize = databaseSize;
	}

	private String errorCode;
    private String lastNotifyDate;
    private String version;
    private String mdate;
    
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
	
    public String getLastNotifyDate() {
        return lastNotifyDate;
    }

    public void setLastNotifyDate(String lastNotifyDate) {
        this.lastNotifyDate = lastNotifyDate;
    }
    
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

	public String getMDate() {
		return mdate;
	}

	public void setMDate(String mdate) {
		this.mdate = mdate;
	}
    
}
