CREATE TABLE IF NOT EXISTS object_cache (
  object_key VARCHAR(255) NOT NULL PRIMARY KEY,
  last_accessed_on DATETIME(3) NULL,
  object_stream LONGBLOB NULL
);
