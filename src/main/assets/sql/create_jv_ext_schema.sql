CREATE TABLE IF NOT EXISTS SyncStats (
  statUuid TEXT,
  endPoint TEXT,
  entityUuid TEXT,
  syncFromDateTime INTEGER,
  syncToDateTime INTEGER,
  lastSyncDateTime INTEGER,
  lastSyncedItemUuid TEXT
);
