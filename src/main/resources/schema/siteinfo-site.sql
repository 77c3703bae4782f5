-- tables of the site side of site information (drivers/CSiteInfoDriver): the site's transmission properties
CREATE TABLE IF NOT EXISTS MR_TRANS_PROP (
  MR_SITE_ID VARCHAR(64)   NOT NULL,
  MR_TP_ID   VARCHAR(64)   NOT NULL,
  MR_TP_DEFN VARCHAR(4000),
  PRIMARY KEY (MR_SITE_ID, MR_TP_ID));
