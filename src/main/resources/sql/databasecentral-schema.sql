-- The heartbeat row that the database switch-over server (databasecentral.server.CentralServer)
-- reads from the master and the slave database to tell that each is up. Load into priritia4.
CREATE TABLE IF NOT EXISTS HeartBeat (
  NAME varchar(64) NOT NULL,
  PRIMARY KEY (NAME)
);
INSERT IGNORE INTO HeartBeat (NAME) VALUES ('heartbeat');
