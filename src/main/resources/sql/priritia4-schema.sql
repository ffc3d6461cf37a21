-- Schema of the central server's database (MySQL dialect; MariaDB serves it). The code names the
-- tables in mixed case (UserItem, Node, ...): the server needs lower_case_table_names=1.
-- Tables of com.priritia.communication (priritia4.hbm.xml) and the columns the web site's SQL uses.

CREATE TABLE IF NOT EXISTS idtable (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS centralserver (
  routingagentId VARCHAR(100) NOT NULL PRIMARY KEY,
  hostName VARCHAR(255),
  initString VARCHAR(255),
  maxLoad INT NOT NULL DEFAULT 10000,
  currentLoad INT NOT NULL DEFAULT 0,
  lastUpdate DATETIME,
  active INT NOT NULL DEFAULT 0,
  pipeType INT NOT NULL DEFAULT 1
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS routingagent (
  routingagentId VARCHAR(100) NOT NULL PRIMARY KEY,
  lastUpdate DATETIME
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS participant (
  participantId VARCHAR(100) NOT NULL PRIMARY KEY,
  routingagentId VARCHAR(100),
  lastUpdate TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  deleted TINYINT(1) NOT NULL DEFAULT 0,
  KEY participant_ra (routingagentId)
) ENGINE=InnoDB;

-- one row a routing agent: the central server it is connected to
CREATE TABLE IF NOT EXISTS centralserverroutingagentmap (
  routingagentId VARCHAR(100) NOT NULL PRIMARY KEY,
  csRaId VARCHAR(100) NOT NULL,
  deleted TINYINT(1) NOT NULL DEFAULT 0,
  KEY csramap_cs (csRaId)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS routingagentchangelistener (
  routingagentId VARCHAR(100) NOT NULL,
  listenerRaId VARCHAR(100) NOT NULL,
  deleted TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (routingagentId, listenerRaId),
  KEY racl_listener (listenerRaId)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS participantchangelistener (
  participantId VARCHAR(100) NOT NULL,
  listenerRaId VARCHAR(100) NOT NULL,
  deleted TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (participantId, listenerRaId),
  KEY pcl_listener (listenerRaId)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS useritem (
  userItemID BIGINT NOT NULL PRIMARY KEY,
  versionNumber INT DEFAULT 0,
  username VARCHAR(255),
  password VARCHAR(255),
  pswdhash VARCHAR(255),
  salt VARCHAR(255),
  tempPswdCode VARCHAR(255),
  email VARCHAR(255),
  unverifiedemail VARCHAR(255),
  firstName VARCHAR(255),
  lastName VARCHAR(255),
  phonenumber VARCHAR(64),
  canID BIGINT,
  connectionID BIGINT,
  maxNodeCount INT,
  MaxPermissionCount INT,
  csName VARCHAR(255),
  port INT,
  authCode BIGINT,
  keyID BIGINT,
  status INT DEFAULT 0,
  allowEmails INT,
  locale VARCHAR(32),
  country VARCHAR(64),
  gender VARCHAR(16),
  agegroup VARCHAR(32),
  expiration BIGINT,
  emailoptout CHAR(1),
  mionetoptout CHAR(1),
  paymessageoptout CHAR(1),
  sfusername VARCHAR(255),
  sfcontactid VARCHAR(255),
  sfcssid VARCHAR(255),
  publicKey BLOB,
  privateKey BLOB,
  KEY useritem_username (username)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS node (
  NodeID BIGINT NOT NULL PRIMARY KEY,
  Name VARCHAR(255),
  Description VARCHAR(255),
  VersionNumber INT DEFAULT 0,
  connectionID BIGINT,
  authCode BIGINT,
  OwnerID BIGINT,
  flags INT DEFAULT 0,
  publicKey BLOB,
  privateKey BLOB,
  KEY node_owner (OwnerID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS deviceitem (
  DeviceItemID BIGINT NOT NULL PRIMARY KEY,
  NodeID BIGINT,
  DeviceType INT,
  Name VARCHAR(255),
  Description VARCHAR(255),
  flags INT DEFAULT 0,
  Properties TEXT,
  KEY deviceitem_node (NodeID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS grantitem (
  GrantItemID BIGINT NOT NULL PRIMARY KEY,
  UserItemID BIGINT,
  DeviceItemID BIGINT,
  AttributesXml TEXT,
  STATUS INT DEFAULT 0,
  KEY grantitem_user (UserItemID),
  KEY grantitem_device (DeviceItemID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS grantpermission (
  GrantPermissionID BIGINT NOT NULL PRIMARY KEY,
  GrantItemID BIGINT,
  PermissionCode INT,
  KEY grantpermission_grant (GrantItemID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS note (
  NoteID BIGINT NOT NULL PRIMARY KEY,
  UserItemID BIGINT,
  CreationTime BIGINT,
  NoteType INT,
  Priority BIGINT,
  BodyHtml TEXT,
  AttributesXml TEXT,
  Status BIGINT,
  ParentNoteID BIGINT,
  KEY note_user (UserItemID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS userreferralinfo (
  userItemID INT NOT NULL PRIMARY KEY,
  referral INT,
  allianceID VARCHAR(64),
  generation INT,
  signupDate BIGINT,
  referralURL VARCHAR(255),
  keywords VARCHAR(255)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS actionlog (
  actionLogId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  userItemID INT,
  nodeID INT,
  duration INT,
  actionType INT,
  actionSubType INT,
  eventCount INT,
  eventSize BIGINT
) ENGINE=InnoDB;
