-- Tables of com.quatator.database on MySQL/MariaDB, with an empty db_table_prefix.

-- Ids (MySQLDatabaseAgent.createId): one row per key, KeyValue holds the last id given out.
CREATE TABLE IF NOT EXISTS NextKeyValue (
  KeyName VARCHAR(64) NOT NULL PRIMARY KEY,
  KeyValue BIGINT NOT NULL
);
INSERT IGNORE INTO NextKeyValue (KeyName, KeyValue) VALUES ('rtrack', 0), ('audit', 0), ('audit_core', 0), ('audit_rule', 0);

-- Record locks (RecordLockManager).
CREATE TABLE IF NOT EXISTS rtracker (
  tracker_id BIGINT NOT NULL PRIMARY KEY,
  key_value VARCHAR(255) NOT NULL,
  key_type VARCHAR(255) NOT NULL,
  owner_id VARCHAR(255) NOT NULL,
  user_id VARCHAR(255),
  user_name VARCHAR(255),
  locked INT NOT NULL,
  expiration DATETIME NOT NULL
);
