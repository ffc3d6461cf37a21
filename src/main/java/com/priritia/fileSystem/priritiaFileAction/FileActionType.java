/*
 * Integer codes that each file action class returns from getFileActionType, so a receiver can tell
 * which kind of action it holds. Codes 1 to 33 cover requests and change notifications, 50 to 56
 * cover responses, and 60 to 67 cover crawling requests and responses. Every constant in the class
 * has a distinct value, and no codes are assigned between 34 and 49 or between 57 and 59.
 */
package com.priritia.fileSystem.priritiaFileAction;

public class FileActionType {
	/**
	 * Requests and change notifications are numbered 1 to 33 with no gaps, mostly in alphabetical
	 * order of their names up to 27, after which the later additions follow.
	 */
	public static final int ADDCHANGENOTIFICATIONREQUEST_TYPE = 1;
	public static final int ADDSESSIONREQUES_TTYPE = 2;

	public static final int CLOSEREQUEST_TYPE = 3;
	public static final int COPYCHANGENOTIFICATION_TYPE = 4;
	public static final int COPYREQUEST_TYPE = 5;
	public static final int CREATECHANGENOTIFICATION_TYPE = 6;
	public static final int CREATEDIRECTORYREQUEST_TYPE = 7;
	public static final int CREATEFILEREQUEST_TYPE = 8;
	public static final int DELETECHANGENOTIFICATION_TYPE = 9;
	public static final int DELETEREQUEST_TYPE = 10;

	public static final int FILEDATACHANGENOTIFICATION_TYPE = 11;
	public static final int FILEINFOCHANGENOTIFICATION_TYPE = 12;
	public static final int FLUSHFILEREQUEST_TYPE = 13;

	public static final int GETCHILDLISTREQUEST_TYPE = 14;
	public static final int GETFILEDATAREQUEST_TYPE = 15;
	public static final int GETFILEINFOREQUEST_TYPE = 16;
	public static final int GETFILESTATUSREQUEST_TYPE = 17;

	public static final int MOVECHANGENOTIFICATION_TYPE = 18;
	public static final int MOVEREQUEST_TYPE = 19;
	public static final int OFFLINECHANGENOTIFICATION_TYPE = 20;
	public static final int ONLINECHANGENOTIFICATION_TYPE = 21;
	public static final int OPENREQUEST_TYPE = 22;
	public static final int REMOVECHANGENOTIFICATIONREQUEST_TYPE = 23;
	public static final int REMOVESESSIONREQUEST_TYPE = 24;
	public static final int SETFILEDATAREQUEST_TYPE = 25;
	public static final int SETFILEINFOREQUEST_TYPE = 26;
	public static final int TRUNCATEFILEREQUEST_TYPE = 27;
	/**
	 * Comes after the alphabetical run, so the codes here do not follow name order.
	 */
	public static final int GETCHANNELSTATUSREQUEST_TYPE = 28;
	
	public static final int LOCKREQUEST_TYPE = 29;
	public static final int LOCKRESPONSE_TYPE = 30;
	public static final int GETDISKINFOREQUEST_TYPE = 31;
	public static final int GETTIMEOUTREQUEST_TYPE = 32;
	public static final int TIMEOUTCHANGENOTIFICATION_TYPE = 33;
	
	// response types (50+)
	public static final int CONFIRMATIONRESPONSE_TYPE = 50;
	/**
	 * Each response code pairs with a lower request code, for example the child-list request is 14
	 * and its response is 51, and the disk-info request is 31 and its response is 56.
	 */
	public static final int GETCHILDLISTRESPONSE_TYPE = 51;
	public static final int GETFILEDATARESPONSE_TYPE = 52;
	public static final int GETFILEINFORESPONSE_TYPE = 53;
	public static final int GETFILESTATUSRESPONSE_TYPE = 54;
	public static final int GETCHANNELSTATUSRESPONSE_TYPE = 55;
	public static final int GETDISKINFORESPONSE_TYPE = 56;
	
	//相关crawling操作
	public static final int CRAWLDIRECTORYREQUEST_TYPE = 60;
	/**
	 * Crawl codes interleave the two sides: 60 to 62 are requests and 63 to 65 are their
	 * responses, in the same order, and the database pair follows as 66 and 67.
	 */
	public static final int CRAWLIMAGELISTREQUEST_TYPE = 61;
	public static final int CRAWLSTATUSREQUEST_TYPE = 62;
	public static final int CRAWLDIRECTORYRESPONSE_TYPE = 63;
	public static final int CRAWLIMAGELISTRESPONSE_TYPE = 64;
	public static final int CRAWLSTATUSRESPONSE_TYPE = 65;
	public static final int CRAWLDATABASEREQUEST_TYPE = 66;
	public static final int CRAWLDATABASERESPONSE_TYPE = 67;
}
