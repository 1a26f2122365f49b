CREATE TABLE IF NOT EXISTS NetRequest (
  UniqueId TEXT,
  RequestType TEXT,
  ResponseType TEXT,
  NetworkOperationType INTEGER,
  ClearCacheFlag INTEGER,
  CurrentDataFormat INTEGER,
  Url TEXT,
  IsSynchronousRequest INTEGER,
  DelegateClassName TEXT,
  RequestString TEXT,
  FailureCount INTEGER,
  CreatedDateTime INTEGER,
  ProtocolVersion TEXT,
  Priority INTEGER,
  CRUDType INTEGER,
  PollingIntervalInMillis INTEGER,
  TreatAnyKindOfResponseAsSuccess INTEGER,
  SubscribedFailureTypeNotifyingList TEXT,
  ContainedObjectUniqueId TEXT,
  RetryLimitOnFailure INTEGER
);

CREATE TABLE IF NOT EXISTS MqttMessage (
  mqtt_message_uuid TEXT,
  topic TEXT,
  message BLOB,
  qos INTEGER,
  retained INTEGER,
  duplicate INTEGER,
  created_at INTEGER
);
