-- Tables of the web site (lorlelin.webTop.server): billing, versions, requests, message history.
-- Load after priritia4-schema.sql. The code's SQL relies on MySQL's old TIMESTAMP rules (a NULL
-- written to a timestamp column stores the current time): run the server with
-- explicit_defaults_for_timestamp=0, lower_case_table_names=1 and an empty sql_mode.

-- allowEmails holds "Y" or "" (DatabaseAction.insertUserItem, Signup, UserQueryList, UserItemBean).
ALTER TABLE useritem
  MODIFY allowEmails VARCHAR(8),
  ADD COLUMN IF NOT EXISTS attributesXml TEXT,
  ADD COLUMN IF NOT EXISTS signup2_visited INT DEFAULT 0,
  ADD COLUMN IF NOT EXISTS numcomputer VARCHAR(64),
  ADD COLUMN IF NOT EXISTS occupation VARCHAR(64),
  ADD COLUMN IF NOT EXISTS companytype VARCHAR(64),
  ADD COLUMN IF NOT EXISTS numemplocal VARCHAR(64),
  ADD COLUMN IF NOT EXISTS numemptotal VARCHAR(64),
  ADD COLUMN IF NOT EXISTS zipcode VARCHAR(32),
  ADD COLUMN IF NOT EXISTS media VARCHAR(128),
  ADD COLUMN IF NOT EXISTS forgotpswdsentdate BIGINT;

-- the computer a node runs on: the user connected through it, its client version, its settings
ALTER TABLE node
  ADD COLUMN IF NOT EXISTS connectedUserItemID BIGINT,
  ADD COLUMN IF NOT EXISTS versioninfoid INT,
  ADD COLUMN IF NOT EXISTS attributesXml TEXT;

CREATE TABLE IF NOT EXISTS userrequest (
  requestid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  requesttype VARCHAR(64),
  useritemid INT,
  timestamp TIMESTAMP,
  KEY userrequest_user (useritemid, requesttype)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS versioninfo (
  versionInfoID INT NOT NULL PRIMARY KEY,
  applicationID INT NOT NULL DEFAULT 1,
  Name VARCHAR(255),
  DownloadDir VARCHAR(255),
  updatePriority INT NOT NULL DEFAULT 0
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS versionupdateinfo (
  versionUpdateInfoID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  versionInfoID INT NOT NULL,
  UpdateType INT,
  Filename VARCHAR(255),
  DestRootDirType INT,
  destDirectory VARCHAR(255),
  size BIGINT,
  hash BIGINT,
  KEY versionupdateinfo_version (versionInfoID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS products (
  productid INT NOT NULL PRIMARY KEY,
  description VARCHAR(255)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS paymentoptions (
  paymentoptionid INT NOT NULL PRIMARY KEY,
  productid INT,
  optionname VARCHAR(64),
  externalid INT,
  price DECIMAL(10,2),
  euprice DECIMAL(10,2),
  initialcharge DECIMAL(10,2),
  initialterm INT,
  billingcycle VARCHAR(16),
  cycleinmonth INT
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS promotions (
  couponcode VARCHAR(64) NOT NULL,
  paymentoptionid INT NOT NULL,
  effectivedate DATETIME,
  enddate DATETIME,
  PRIMARY KEY (couponcode, paymentoptionid)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS usersubscriptioninfo (
  subscriptionID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  useritemID INT,
  paymentoptionID INT,
  couponcode VARCHAR(64),
  comment1 VARCHAR(255),
  comment2 VARCHAR(255),
  buyorigin VARCHAR(64),
  subscriptiondate TIMESTAMP,
  cancellationdate VARCHAR(32),
  cancelreason VARCHAR(255),
  KEY usersubscriptioninfo_user (useritemID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS billinginfo (
  billinginfoID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  subscriptionID INT,
  address VARCHAR(255),
  city VARCHAR(128),
  state VARCHAR(128),
  zipcode VARCHAR(32),
  country VARCHAR(128),
  phonenumber VARCHAR(64),
  faxnumber VARCHAR(64),
  nameOnCard VARCHAR(255),
  ccexpireyear VARCHAR(8),
  ccexpiremonth VARCHAR(8),
  cctype VARCHAR(32),
  ccnum VARCHAR(32),
  timestamp TIMESTAMP,
  KEY billinginfo_subscription (subscriptionID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS recurringprofiles (
  profileid VARCHAR(64),
  subscriptionid INT,
  start DATETIME,
  period VARCHAR(16),
  term INT,
  KEY recurringprofiles_profile (profileid),
  KEY recurringprofiles_subscription (subscriptionid)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS transactioninfo (
  transactioninfoid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  trxtype VARCHAR(8),
  action VARCHAR(8),
  result VARCHAR(16),
  rpref VARCHAR(64),
  amount DECIMAL(10,2),
  respmsg VARCHAR(255),
  profileid VARCHAR(64),
  authcode VARCHAR(64),
  avsaddr VARCHAR(8),
  avszip VARCHAR(8),
  cvv2match VARCHAR(8),
  trxpnref VARCHAR(64),
  trxresult VARCHAR(16),
  trxrespmsg VARCHAR(255),
  billingemail VARCHAR(255),
  optiontrxtype VARCHAR(8),
  optiontrxamt VARCHAR(32),
  address VARCHAR(255),
  city VARCHAR(128),
  zip VARCHAR(32),
  tendertype VARCHAR(32),
  name VARCHAR(255),
  ccnum VARCHAR(32),
  expires VARCHAR(16),
  paymentnumber VARCHAR(32),
  paymenttype VARCHAR(32),
  subscriptionid INT,
  billinginfoid INT,
  timestamp TIMESTAMP,
  KEY transactioninfo_subscription (subscriptionid)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS messagehistory (
  messageHistoryID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  messageTextID INT,
  messageMemberID INT,
  messageGrantID INT,
  messageSetID INT,
  messageBatchID INT,
  userItemID INT,
  timestampSent BIGINT,
  timestampClicked BIGINT,
  timestampImgViewed BIGINT,
  timestampPaid BIGINT,
  marketingURLID INT,
  productidpaid INT,
  KEY messagehistory_user (userItemID),
  KEY messagehistory_set (messageSetID)
) ENGINE=InnoDB;

-- The plans the order pages offer (ids 1 monthly, 2 yearly, 3 the partner's monthly special).
INSERT IGNORE INTO products (productid, description) VALUES (1, 'Remote access and sharing');
INSERT IGNORE INTO paymentoptions (paymentoptionid, productid, optionname, externalid, price, euprice, initialcharge, initialterm, billingcycle, cycleinmonth) VALUES
  (1, 1, 'Monthly', 1001, 9.95, 8.95, 0, 1, 'MONT', 1),
  (2, 1, 'Yearly', 1002, 99.95, 89.95, 0, 12, 'YEAR', 12),
  (3, 1, 'Monthly Special', 1003, 9.95, 8.95, 4.95, 3, 'MONT', 1);

-- Site settings by name (lorlelin.util.DatabaseProperties and UserItemQueries): the message
-- delivery schedule, support-site switches and the like. Unset names take the code's defaults.
CREATE TABLE IF NOT EXISTS properties (
  propertyname VARCHAR(128) NOT NULL PRIMARY KEY,
  value VARCHAR(255)
) ENGINE=InnoDB;
-- The end of the free preferred-evaluator offer (b.getPririTiaPreferredEndDate; "yyyy-MM-dd HH:mm:ss",
-- PST). It lies in the past: no free service is granted through this setting.
INSERT IGNORE INTO properties (propertyname, value) VALUES ('PRIRITIA_PREFERRED_EXPIRATION_DATE', '2009-01-01 00:00:00');
-- Where support requests go while the CRM's self-service portal is not available (SupportLogin; no
-- SUPPORT_FORCE_CSS_AVAILABLE row: the stand-in CRM is never available): the site's support page.
INSERT IGNORE INTO properties (propertyname, value) VALUES ('USER_SUPPORT_WARNING_URL', '/servlet/lorlelin.webTop.server.webPage.servlet.Info?ID=40');
