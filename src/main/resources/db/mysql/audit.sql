-- Audit tables for MySQL/MariaDB (com.quatator.audit and com.quatator.audit.core), without db_table_prefix.
CREATE TABLE IF NOT EXISTS auditlog (
  audit_id BIGINT NOT NULL PRIMARY KEY,
  audit_realm VARCHAR(64),
  actor_link_value VARCHAR(255),
  actor_link_type VARCHAR(64),
  actor_link_short_name VARCHAR(255),
  action_code VARCHAR(64),
  success_flag CHAR(1),
  target_link_value VARCHAR(255),
  target_link_type VARCHAR(64),
  target_link_short_name VARCHAR(255),
  target2_link_value VARCHAR(255),
  target2_link_type VARCHAR(64),
  target2_link_short_name VARCHAR(255),
  create_time DATETIME(3),
  user_group_id VARCHAR(64),
  user_group_name VARCHAR(255),
  description VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS audit_core (
  audit_id BIGINT NOT NULL PRIMARY KEY,
  audit_type VARCHAR(64) NOT NULL,
  work_item_id INT,
  create_time DATETIME(3),
  created_by VARCHAR(255),
  user_group_id INT,
  user_group_name VARCHAR(255),
  INDEX audit_core_work_item (work_item_id)
);
CREATE TABLE IF NOT EXISTS audit_status (
  audit_id BIGINT NOT NULL PRIMARY KEY,
  old_status INT,
  status INT,
  last_page_id VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS audit_rule (
  audit_rule_id BIGINT NOT NULL PRIMARY KEY,
  audit_id BIGINT NOT NULL,
  rule_name VARCHAR(255),
  severity VARCHAR(64),
  page_id VARCHAR(255),
  message VARCHAR(2000),
  message_class VARCHAR(255),
  INDEX audit_rule_audit (audit_id)
);
CREATE TABLE IF NOT EXISTS audit_workitem (
  audit_id BIGINT NOT NULL PRIMARY KEY,
  page_id VARCHAR(255),
  description VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS audit_misc (
  audit_id BIGINT NOT NULL PRIMARY KEY,
  success_flag INT,
  actor_link_value VARCHAR(255),
  actor_link_type VARCHAR(64),
  actor_link_short_name VARCHAR(255),
  action_code VARCHAR(64),
  target_link_value VARCHAR(255),
  target_link_type VARCHAR(64),
  target_link_short_name VARCHAR(255),
  target2_link_value VARCHAR(255),
  target2_link_type VARCHAR(64),
  target2_link_short_name VARCHAR(255),
  description VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS audit_xmlstore (
  audit_id BIGINT NOT NULL PRIMARY KEY,
  xmlstring LONGTEXT
);
