-- Orchestra database: the tables the modeler, the wizard and the logs read and write,
-- and the administrator (user admin, password admin) with every privilege.
-- Applied by the start command; it keeps the rows already there.
-- user_password holds the SHA-256 of userId, ':' and the password, in lower-case hex (cciUser.hashPassword).

CREATE TABLE IF NOT EXISTS orchestra_groups (
  groupId VARCHAR(50) PRIMARY KEY,
  group_name VARCHAR(100),
  group_privilege VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS orchestra_users (
  userId VARCHAR(50) PRIMARY KEY,
  groupId VARCHAR(50),
  user_password VARCHAR(100),
  user_firstname VARCHAR(100),
  user_lastname VARCHAR(100),
  user_privilege VARCHAR(200),
  user_businessunit VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS orchestra_status_lookup (
  status INTEGER PRIMARY KEY,
  description VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS orchestra_models (
  model_id INTEGER PRIMARY KEY,
  model_name VARCHAR(200),
  model_version VARCHAR(50),
  model_author VARCHAR(50),
  model_last_modified_by VARCHAR(50),
  model_status INTEGER DEFAULT 0,
  model_xml CLOB,
  model_class BLOB
);

CREATE TABLE IF NOT EXISTS instances (
  instanceid BIGINT PRIMARY KEY,
  instancexml CLOB
);

CREATE TABLE IF NOT EXISTS memorylog (
  sessionid INTEGER,
  hash INTEGER,
  entity VARCHAR(200),
  ans INTEGER,
  message VARCHAR(1000)
);

MERGE INTO orchestra_status_lookup USING (VALUES (0, 'Not deployed'), (1, 'Deployed')) AS v(status, description)
  ON orchestra_status_lookup.status = v.status
  WHEN NOT MATCHED THEN INSERT VALUES v.status, v.description;

MERGE INTO orchestra_groups USING (VALUES ('1', 'Administrators', '+co++mu++em++vl+')) AS v(groupId, group_name, group_privilege)
  ON orchestra_groups.groupId = v.groupId
  WHEN NOT MATCHED THEN INSERT VALUES v.groupId, v.group_name, v.group_privilege;

MERGE INTO orchestra_users USING (VALUES ('admin', '1', '8da193366e1554c08b2870c50f737b9587c3372b656151c4a96028af26f51334', 'Orchestra', 'Administrator', '+co++mu++em++vl+', '')) AS v(userId, groupId, user_password, user_firstname, user_lastname, user_privilege, user_businessunit)
  ON orchestra_users.userId = v.userId
  WHEN NOT MATCHED THEN INSERT VALUES v.userId, v.groupId, v.user_password, v.user_firstname, v.user_lastname, v.user_privilege, v.user_businessunit;

-- an administrator row stored before passwords were hashed keeps its password admin, now hashed
UPDATE orchestra_users SET user_password = '8da193366e1554c08b2870c50f737b9587c3372b656151c4a96028af26f51334'
  WHERE userId = 'admin' AND user_password = 'admin';
