-- tables of the repository area
-- enterprise repository (drivers/CEnterpriseRepositoryDriver): one row per (subscription, document version)
CREATE TABLE IF NOT EXISTS MR_ER_SUB (
  MR_SUB_GUID        VARCHAR(64) NOT NULL,
  MR_DOC_ID          VARCHAR(64) NOT NULL,
  MR_EXECUTION_TIME  TIMESTAMP   NOT NULL,
  MR_EXPIRATION_TIME TIMESTAMP   NOT NULL,
  PRIMARY KEY (MR_SUB_GUID, MR_DOC_ID));
-- document body (index 0) and attachments (1..n), in chunks from sequence 0
CREATE TABLE IF NOT EXISTS MR_ER_DOC (
  MR_DOC_ID  VARCHAR(64)   NOT NULL,
  MR_INDEX   INTEGER       NOT NULL,
  MR_DOCTYPE VARCHAR(64)   NOT NULL,
  MR_SEQ     INTEGER       NOT NULL,
  MR_DATA    VARCHAR(1400),
  PRIMARY KEY (MR_DOC_ID, MR_INDEX, MR_SEQ));
