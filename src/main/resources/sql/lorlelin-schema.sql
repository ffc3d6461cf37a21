-- Tables of the Hibernate DAOs of lorlelin.daos (lorlelin.hbm.xml): the failover console and
-- servers (connection servers, workers, dispatchers, failure contacts, failover log), the client
-- releases and the e-mail campaigns. Load after priritia4-schema.sql, into the same database.

CREATE TABLE IF NOT EXISTS connectionserver (
  CONNECTIONSERVERID BIGINT NOT NULL PRIMARY KEY,
  NAME VARCHAR(255),
  ISOPERATIONAL TINYINT(1) NOT NULL DEFAULT 0,
  IPADDRESS VARCHAR(64),
  PORT BIGINT,
  MAXPOWERUNITS BIGINT,
  LOCALIPADDRESS VARCHAR(64),
  MACADDRESS VARCHAR(64),
  STARTEDON DATETIME NULL,
  HEARTBEATON DATETIME NULL,
  UPDATING TINYINT(1) NOT NULL DEFAULT 0
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS worker (
  MACADDRESS VARCHAR(64) NOT NULL PRIMARY KEY,
  IPADDRESS VARCHAR(64),
  REGISTEREDON DATETIME NULL,
  -- a worker the failover console adds has checked in when added: the Dispatcher times failures from it
  LASTCHECKINON TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  FAILED TINYINT(1) NOT NULL DEFAULT 0,
  FAILEDON DATETIME NULL,
  FAILEDIPADDRESS VARCHAR(64),
  UPDATING TINYINT(1) NOT NULL DEFAULT 0,
  HOSTNAME VARCHAR(255),
  CSNAME VARCHAR(255),
  MAXPOWERUNITS BIGINT
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS dispatcher (
  MACADDRESS VARCHAR(64) NOT NULL PRIMARY KEY,
  IPADDRESS VARCHAR(64),
  REGISTEREDON DATETIME NULL,
  LASTCHECKINON DATETIME NULL,
  AUTHORITY TINYINT(1) NOT NULL DEFAULT 0
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS failurecontact (
  CONTACTID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  FIRSTNAME VARCHAR(255),
  LASTNAME VARCHAR(255),
  EMAIL VARCHAR(255) NOT NULL,
  ENABLED TINYINT(1) NOT NULL DEFAULT 1
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS failoverlog (
  LOGID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  HAPPENEDON DATETIME NULL,
  IPADDRESS VARCHAR(64),
  MACADDRESS VARCHAR(64),
  LOGCATEGORY VARCHAR(255),
  LOGLEVEL VARCHAR(32),
  FILENAME VARCHAR(255),
  METHODNAME VARCHAR(255),
  LINENUMBER VARCHAR(32),
  MESSAGE TEXT
) ENGINE=InnoDB;

-- The client releases (ReleaseDAO; ReleaseMonitor's SQL reads the newest of each type).
CREATE TABLE IF NOT EXISTS `release` (
  releaseID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  releaseType VARCHAR(64),
  VERSION VARCHAR(64),
  FILEPATH VARCHAR(255),
  enteredOn DATETIME,
  KEY release_type (releaseType)
) ENGINE=InnoDB;
-- The client installer of the site (DownloadCounter, DownloadChooser, BuildInformationAction): a path under the
-- site's working directory, in its download folder, which the site's start serves at /download/.
INSERT INTO `release` (releaseType, VERSION, FILEPATH, enteredOn)
  SELECT 'PririTiaClient', '1.7.0', 'download/install_PririTia_ver1_7_0.exe', NOW() FROM DUAL
  WHERE NOT EXISTS (SELECT 1 FROM `release` WHERE releaseType = 'PririTiaClient');

-- E-mail campaigns (lorlelin.webTop.server.message) and what they deliver to users.
CREATE TABLE IF NOT EXISTS messageset (
  messageSetID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  messageType INT NOT NULL DEFAULT 0,
  userWhereClause TEXT,
  userWhereClause2 TEXT
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS messagemember (
  messageMemberID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  messageSetID INT,
  name VARCHAR(255),
  density INT NOT NULL DEFAULT 0,
  allianceID VARCHAR(255),
  KEY messagemember_set (messageSetID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS messagetext (
  messageTextID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  messageMemberID INT,
  locale VARCHAR(32),
  subject VARCHAR(255),
  message TEXT,
  senderEmail VARCHAR(255),
  KEY messagetext_member (messageMemberID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS messagegrant (
  messageGrantID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  messageSetID INT,
  deviceItemID INT NOT NULL DEFAULT 0,
  permissionCode INT NOT NULL DEFAULT 0,
  noteTexts TEXT,
  daysToExpire INT NOT NULL DEFAULT -1,
  KEY messagegrant_set (messageSetID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS messagescheduleddelivery (
  messageScheduledDeliveryID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  messageSetID INT,
  isEnabled TINYINT(1) NOT NULL DEFAULT 0,
  dayType INT NOT NULL DEFAULT 0,
  relativeDays INT NOT NULL DEFAULT 0,
  startDate VARCHAR(32),
  KEY messagescheduleddelivery_set (messageSetID)
) ENGINE=InnoDB;

-- The mails of a forgot-password request (PririTiaForgotPassword -> MessageManager.sendEventDrivenMessages):
-- event 10 for an account that keeps its password in plain text (<PASSWORD>), event 11 for one with
-- a hashed password, which gets the temporary password (p1, <TEMPPASSWORD>) in a link to
-- /myAccount/forgotPassword.do with its account (p2, <HUIID>) and username (p3), good for an hour.
-- Each a message set as the campaign servlets make one (an e-mail set, one member of density 100,
-- a text for every locale) with an enabled delivery of that day type; added once, found by name.
INSERT INTO messageset (name, messageType, userWhereClause)
  SELECT 'Forgot password', 1, '' FROM DUAL WHERE NOT EXISTS (SELECT * FROM messageset WHERE name = 'Forgot password');
INSERT INTO messageset (name, messageType, userWhereClause)
  SELECT 'Forgot password, temporary password', 1, '' FROM DUAL
  WHERE NOT EXISTS (SELECT * FROM messageset WHERE name = 'Forgot password, temporary password');
INSERT INTO messagescheduleddelivery (messageSetID, isEnabled, dayType, relativeDays)
  SELECT s.messageSetID, 1, IF(s.name = 'Forgot password', 10, 11), 0 FROM messageset s
  WHERE s.name IN ('Forgot password', 'Forgot password, temporary password')
  AND NOT EXISTS (SELECT * FROM messagescheduleddelivery d WHERE d.messageSetID = s.messageSetID);
INSERT INTO messagemember (messageSetID, name, density)
  SELECT s.messageSetID, 'Default message set', 100 FROM messageset s
  WHERE s.name IN ('Forgot password', 'Forgot password, temporary password')
  AND NOT EXISTS (SELECT * FROM messagemember m WHERE m.messageSetID = s.messageSetID);
INSERT INTO messagetext (messageMemberID, locale, subject, message, senderEmail)
  SELECT m.messageMemberID, '', 'Your password',
    'Hello <FIRSTNAME>,\n\nthe password of your account <USERNAME> is <PASSWORD>\n', 'support@netshare.example'
  FROM messagemember m, messageset s WHERE m.messageSetID = s.messageSetID AND s.name = 'Forgot password'
  AND NOT EXISTS (SELECT * FROM messagetext t WHERE t.messageMemberID = m.messageMemberID);
INSERT INTO messagetext (messageMemberID, locale, subject, message, senderEmail)
  SELECT m.messageMemberID, '', 'Choose a new password',
    'Hello <FIRSTNAME>,\n\nto choose a new password for your account <USERNAME>, open this link within an hour:\nhttp://localhost:8080/myAccount/forgotPassword.do?p1=<TEMPPASSWORD>&p2=<HUIID>&p3=<USERNAME>\n',
    'support@netshare.example'
  FROM messagemember m, messageset s WHERE m.messageSetID = s.messageSetID AND s.name = 'Forgot password, temporary password'
  AND NOT EXISTS (SELECT * FROM messagetext t WHERE t.messageMemberID = m.messageMemberID);

-- timestamp: the time the delivery was written (the code inserts NULL: run the server with
-- explicit_defaults_for_timestamp=0, as for the site's other tables)
CREATE TABLE IF NOT EXISTS userdelivery (
  userDeliveryID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deliveryType VARCHAR(64),
  userItemID INT NOT NULL,
  userDeliveryItemID INT NOT NULL DEFAULT -1,
  status INT NOT NULL DEFAULT 0,
  timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  KEY userdelivery_user (userItemID)
) ENGINE=InnoDB;

-- What a new account gets (lorlelin.appLogic.server.Connections, lorlelin.db.entity.Key/KeyType):
-- a CAN on an operational connection server, its key, and a connection with an auth code.
CREATE TABLE IF NOT EXISTS keytype (
  KeyTypeID INT NOT NULL PRIMARY KEY,
  CipherAlgorithm VARCHAR(64),
  MessageDigest VARCHAR(64),
  Padding VARCHAR(64),
  ModeName VARCHAR(64),
  MessageDigestLength INT,
  KeyByteLength INT,
  KeySpecLength INT
) ENGINE=InnoDB;

-- byte and spec data as lowercase hex text
CREATE TABLE IF NOT EXISTS keyitem (
  KeyID INT NOT NULL PRIMARY KEY,
  KeyTypeID INT,
  KeyByteData TEXT,
  KeySpecData TEXT
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS cantype (
  CanTypeID INT NOT NULL PRIMARY KEY,
  KeyTypeID INT,
  InternalServerClassName VARCHAR(255),
  ASMNAME VARCHAR(255)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS canusertype (
  CanUserTypeID INT NOT NULL PRIMARY KEY,
  CanTypeID INT NOT NULL
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS can (
  CanID INT NOT NULL PRIMARY KEY,
  CanTypeID INT,
  ConnectionServerID BIGINT,
  KeyID INT,
  KEY can_cs (ConnectionServerID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS `connection` (
  ConnectionID BIGINT NOT NULL PRIMARY KEY,
  AuthCode INT,
  CanID INT,
  CanUserTypeID INT,
  LabUseAuthID INT,
  LabGroupID INT,
  Username VARCHAR(255),
  StartTime BIGINT,
  Duration BIGINT,
  ConnectionIndex INT,
  isOnline INT NOT NULL DEFAULT 0,
  -- the device a scheduled session is for (ServeConnectionInfo)
  DeviceID INT,
  KEY connection_can (CanID)
) ENGINE=InnoDB;

-- The key type of the web top CANs (KeyType.KEY_TYPE_BLOWFISH_168), the CAN type that uses it and the
-- CAN user type the site's accounts are made with (WebPageConstants.canUserTypeID).
INSERT IGNORE INTO keytype (KeyTypeID, CipherAlgorithm, MessageDigest, Padding, ModeName, MessageDigestLength, KeyByteLength, KeySpecLength)
  VALUES (1, 'Blowfish', 'MD5', 'PKCS5Padding', 'CBC', 16, 21, 8);
INSERT IGNORE INTO cantype (CanTypeID, KeyTypeID) VALUES (70, 1);
INSERT IGNORE INTO canusertype (CanUserTypeID, CanTypeID) VALUES (-1000700, 70);
-- The connection server of this machine (server.Server 1 takes its name and port from here). The
-- diagnostics console reaches its agent at LOCALIPADDRESS: a loopback address of its own, as the
-- console tells its peers apart by address and the Swing console connects from 127.0.0.1.
INSERT IGNORE INTO connectionserver (CONNECTIONSERVERID, NAME, ISOPERATIONAL, IPADDRESS, PORT, MAXPOWERUNITS, LOCALIPADDRESS, UPDATING)
  VALUES (1, 'localhost', 1, '127.0.0.1', 15000, 100, '127.0.0.2', 0);
-- The rows the load test's ClientDevice.txt and ClientUser.txt name: can 1 on that server with key 0,
-- connections 101 and 102 (auth code 0); the ids the site hands out (idtable) start above them.
INSERT IGNORE INTO keyitem (KeyID, KeyTypeID, KeyByteData, KeySpecData)
  VALUES (0, 1, '5cf8768de67fb7c036c765ea8e4d87f3b466c07eb5', 'f17c873d1fd274b6');
INSERT IGNORE INTO can (CanID, CanTypeID, ConnectionServerID, KeyID) VALUES (1, 70, 1, 0);
INSERT IGNORE INTO `connection` (ConnectionID, AuthCode, CanID, CanUserTypeID, LabUseAuthID, Username, StartTime, Duration, ConnectionIndex)
  VALUES (101, 0, 1, -1000700, -1, 'clientdevice', 0, 4102444800000, 0),
         (102, 0, 1, -1000700, -1, 'clientuser', 0, 4102444800000, 1);
INSERT IGNORE INTO idtable (id) VALUES (1000);
-- The system alert's database check (dbtest.Tester from DatabaseVerifier) writes, reads and deletes a row.
CREATE TABLE IF NOT EXISTS testdb (
  id INT NOT NULL,
  cnt INT NOT NULL,
  msg VARCHAR(255),
  KEY testdb_id (id)
) ENGINE=InnoDB;

-- The marketing admin site (lorlelin.marketingSystem) and the account site's alliance check.
-- Marketing admins: their own password (AdminManager, MiaatAction), roles and notification types.
CREATE TABLE IF NOT EXISTS adminuser (
  adminUserID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  useritemid INT NOT NULL,
  password VARCHAR(64),
  pwupdatetimestamp VARCHAR(19) NULL, -- 'yyyy-MM-dd HH:mm:ss', as AdminManager writes it and MiaatAction parses it
  KEY adminuser_useritem (useritemid)
);
CREATE TABLE IF NOT EXISTS adminuserrole (
  adminUserID INT NOT NULL,
  adminRoleID INT NOT NULL,
  PRIMARY KEY (adminUserID, adminRoleID)
);
CREATE TABLE IF NOT EXISTS admintype (
  useritemid INT NOT NULL,
  type INT NOT NULL,
  PRIMARY KEY (useritemid, type)
);
-- Co-brand partners (TryAction.checkAllianceID, the sign-up tracking alliance list).
CREATE TABLE IF NOT EXISTS alliance (
  allianceid VARCHAR(32) NOT NULL PRIMARY KEY,
  companyname VARCHAR(255)
);
-- The alliances the code names (WebURLManager.ALLIANCE_*): sign-up writes A1 (or the page's alliance),
-- UserInfo joins userreferralinfo to this table.
INSERT IGNORE INTO alliance (allianceid, companyname) VALUES ('A1', 'Lorlelin'), ('AD', 'Download'),
  ('AG', 'Google'), ('AP', 'Philips'), ('AP2', 'Philips Camera'), ('APW', 'Philips Web'), ('ARE', 'Real Estate'),
  ('AS', 'SMC'), ('AWD', 'Western Digital'), ('AWDNG', 'Western Digital NG'), ('AWDNAS', 'Western Digital NAS'),
  ('AWDDAS', 'Western Digital DAS'), ('AWDMBOFFICE', 'Western Digital MB Office'), ('AWDPP3', 'Western Digital Passport3'),
  ('AWDMBHOME', 'Western Digital MB Home'), ('AWDMBESSENTIAL', 'Western Digital MB Essential'),
  ('AWD4NC', 'Western Digital 4NC'), ('ECSULA', 'CSULA'), ('ECSUSB', 'CSUSB'), ('EOSU', 'OSU'),
  ('AHCC', 'Hutchison Corporate'), ('AHCR', 'Hutchison Residential');
-- Downloads of the client (DatabaseAction.insertUserDownloadLog; public site tracking).
CREATE TABLE IF NOT EXISTS userdownloadlog (
  logid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  useritemid INT,
  downloadtype VARCHAR(64),
  timestamp TIMESTAMP,
  KEY userdownloadlog_useritem (useritemid)
);

-- FastMarkETL writes one row per user here (fastMarkDest.hbm.xml), the FastMark reports read it.
CREATE TABLE IF NOT EXISTS virtualuseritem (
  userItemId INT NOT NULL PRIMARY KEY,
  username VARCHAR(255),
  password VARCHAR(255),
  firstName VARCHAR(255),
  lastName VARCHAR(255),
  email VARCHAR(255),
  locale VARCHAR(255),
  status INT,
  signupDate BIGINT,
  expirationDate BIGINT,
  partnerId VARCHAR(255),
  unverifiedEmail VARCHAR(255),
  allowEmails VARCHAR(255),
  emailOptout VARCHAR(255),
  pririTiaOptout VARCHAR(255),
  payMessageOptout VARCHAR(255),
  bw_jan05 BIGINT,
  bw_feb05 BIGINT,
  bw_mar05 BIGINT,
  bw_apr05 BIGINT,
  bw_may05 BIGINT,
  bw_june05 BIGINT,
  bw_july05 BIGINT,
  bw_aug05 BIGINT,
  bw_sep05 BIGINT,
  bw_oct05 BIGINT,
  bw_nov05 BIGINT,
  bw_dec05 BIGINT,
  bw_jan06 BIGINT,
  bw_feb06 BIGINT,
  bw_mar06 BIGINT,
  bw_apr06 BIGINT,
  bw_may06 BIGINT,
  bw_june06 BIGINT,
  bw_lastMonth BIGINT,
  bw_lastWeek BIGINT,
  bw_last2Weeks BIGINT,
  billingType VARCHAR(255),
  isVerifiedUser TINYINT(1),
  isTestAccount TINYINT(1),
  isLorlelinCorporate TINYINT(1),
  isLorlelinAdmin TINYINT(1),
  isLorlelinViewOnlyAdmin TINYINT(1),
  numInvitationsSent INT,
  numInvitationsAccepted INT,
  perInvitationsAccepted FLOAT,
  numPeopleFoldersSharedWith INT,
  numPeopleCamerasSharedWith INT,
  numPeopleShareFoldersWithMe INT,
  numPeopleShareCamerasWithMe INT,
  numFolderSharesOutbound INT,
  numCameraSharesOutbound INT,
  numFolderSharesInbound INT,
  numCameraSharesInbound INT,
  numNodesOwned INT,
  numCamerasOwned INT,
  referral INT,
  generation INT,
  csname VARCHAR(255),
  subscriptionDate VARCHAR(255),
  cancellationDate VARCHAR(255),
  numTotalSharesGiven INT,
  numTotalSharesReceived INT,
  numTotalSharesAccepted INT,
  numPririTiaClientLogin INT,
  numPririTiaWebLogin INT,
  numTotalPririTiaLogin INT,
  firstPririTiaClientLogin VARCHAR(255),
  lastPririTiaClientLogin VARCHAR(255),
  firstPririTiaWebLogin VARCHAR(255),
  lastPririTiaWebLogin VARCHAR(255),
  -- the address columns the FastMark reports offer (ColumnRegistry addr_*); the ETL gathers no address
  addr_street VARCHAR(255),
  addr_city VARCHAR(255),
  addr_zip VARCHAR(255),
  addr_country VARCHAR(255)
);
-- The connection counters the ETL sums per CAN (fastMarkSrc.hbm.xml, ConnectionCounters); the table the
-- connection servers' PerformanceMonitor writes and the perfmon servlets read.
CREATE TABLE IF NOT EXISTS pm_connectioncounters (
  TIMESTAMP DATETIME NOT NULL,
  CONNECTIONSERVERID INT,
  CONNECTIONTYPEID INT,
  CONNECTIONID INT,
  CANID INT,
  TIME_INTERVAL BIGINT,
  BYTES_RECEIVED BIGINT,
  BYTES_SENT BIGINT,
  KEY pm_connectioncounters_can (CANID, TIMESTAMP)
);
-- The other counters of PerformanceMonitor (perfmon.properties) that the perfmon servlets read: the system and
-- process counters of the Windows performance logs (PerfmonProviderImpl), and the connection server's totals.
CREATE TABLE IF NOT EXISTS pm_systemcounters (
  TIMESTAMP DATETIME NOT NULL,
  CONNECTIONSERVERID INT,
  PCT_PROCESSOR_TIME INT,
  MEM_USAGE INT,
  BYTES_RECEIVED_PER_SEC INT,
  BYTES_SENT_PER_SEC INT,
  UPTIME INT,
  KEY pm_systemcounters_cs (CONNECTIONSERVERID, TIMESTAMP)
);
CREATE TABLE IF NOT EXISTS pm_processcounters (
  TIMESTAMP DATETIME NOT NULL,
  CONNECTIONSERVERID INT,
  PROCESSTYPEID INT,
  PCT_PROCESSOR_TIME INT,
  MEM_USAGE INT,
  VMEM_USAGE INT,
  THREAD_COUNT INT,
  HANDLE_COUNT INT,
  IO_READ_BYTES_PER_SEC INT,
  IO_WRITE_BYTES_PER_SEC INT,
  ELAPSED_TIME INT,
  KEY pm_processcounters_cs (CONNECTIONSERVERID, TIMESTAMP)
);
CREATE TABLE IF NOT EXISTS pm_connectionservercounters (
  TIMESTAMP DATETIME NOT NULL,
  CONNECTIONSERVERID INT,
  TOTAL_BYTES_RECEIVED BIGINT,
  TOTAL_BYTES_SENT BIGINT,
  CONNECTION_COUNT INT,
  CAN_COUNT INT,
  TIME_INTERVAL BIGINT,
  KEY pm_connectionservercounters_cs (CONNECTIONSERVERID, TIMESTAMP)
);
-- Process types by the position of their process in perfmon.properties' processcounter.processes (1 first),
-- under the names ProcessView shows; connection types are the connections' communication modes
-- (lorlelin.communication.client.p COMM_MODE_*).
CREATE TABLE IF NOT EXISTS pm_processtype (
  PROCESSTYPEID INT NOT NULL PRIMARY KEY,
  NAME VARCHAR(64)
);
INSERT IGNORE INTO pm_processtype (PROCESSTYPEID, NAME) VALUES (1, 'CONNECTIONSERVER'), (2, 'HTTPSERVER');
CREATE TABLE IF NOT EXISTS pm_connectiontype (
  CONNECTIONTYPEID INT NOT NULL PRIMARY KEY,
  NAME VARCHAR(64)
);
INSERT IGNORE INTO pm_connectiontype (CONNECTIONTYPEID, NAME)
  VALUES (0, 'UNDEFINED'), (1, 'RAW_SOCKET'), (2, 'SSOCKET'), (3, 'SSOCKET_STICKY'), (4, 'OASIS_OUTLET');
