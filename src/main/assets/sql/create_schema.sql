CREATE TABLE IF NOT EXISTS Geo (
  geo_uuid TEXT PRIMARY KEY,
  geo_label TEXT,
  geo_latitude REAL,
  geo_longitude REAL,
  geo_radius REAL,
  geo_polygon TEXT,
  geo_address TEXT,
  created_datetime INTEGER,
  updated_datetime INTEGER,
  owner_type TEXT,
  owner_uuid TEXT
);

CREATE TABLE IF NOT EXISTS GeoGroup (
  group_uuid TEXT PRIMARY KEY,
  group_label TEXT,
  created_datetime INTEGER,
  updated_datetime INTEGER,
  owner_type TEXT,
  owner_uuid TEXT,
  having_geo_uuid_list INTEGER,
  having_member_uuid_list INTEGER,
  group_type TEXT
);

CREATE TABLE IF NOT EXISTS LctGeoGroupGeo (
  foreign_key_uuid TEXT,
  list_column_id INTEGER,
  list_column_value TEXT
);

CREATE TABLE IF NOT EXISTS LctGeoGroupMember (
  foreign_key_uuid TEXT,
  list_column_id INTEGER,
  list_column_value TEXT
);

CREATE TABLE IF NOT EXISTS GeoAction (
  action_uuid TEXT PRIMARY KEY,
  action_label TEXT,
  action_description TEXT,
  action_time_rrule TEXT
);

CREATE TABLE IF NOT EXISTS GeoObservation (
  geo_observation_uuid TEXT PRIMARY KEY,
  observation INTEGER,
  geo_distance_list TEXT,
  observation_action_prompt_order INTEGER,
  observation_action_prompt_policy INTEGER,
  observation_action_prompt_dismiss_policy INTEGER,
  observation_action_prompt_submission_policy INTEGER,
  geo_action_uuid_list TEXT
);

CREATE TABLE IF NOT EXISTS GeoInterest (
  geo_uuid TEXT,
  observations INTEGER,
  geo_observation_uuid_list TEXT,
  entity_type TEXT,
  entity_uuid TEXT
);

CREATE TABLE IF NOT EXISTS GeoConfig (
  geo_config_uuid TEXT PRIMARY KEY,
  detect_by INTEGER,
  process_at INTEGER,
  owner_type TEXT,
  owner_uuid TEXT
);

CREATE TABLE IF NOT EXISTS EitGeoConfigInterestedBy (
  entity_type TEXT,
  entity_uuid TEXT,
  foreign_key_uuid TEXT
);

CREATE TABLE IF NOT EXISTS EitGeoConfigInterestedOn (
  entity_type TEXT,
  entity_uuid TEXT,
  foreign_key_uuid TEXT
);

CREATE TABLE IF NOT EXISTS GeoEvent (
  event_uuid TEXT PRIMARY KEY,
  geo_observation_uuid TEXT,
  geo_uuid TEXT,
  group_uuid TEXT,
  action_uuid TEXT,
  geo_label TEXT,
  observed_by_entity_type TEXT,
  observed_by_entity_uuid TEXT,
  observation INTEGER,
  observation_value TEXT,
  observation_time INTEGER,
  observation_latitude REAL,
  observation_longitude REAL,
  observed_distance_delta INTEGER
);

CREATE TABLE IF NOT EXISTS EitGeoEventInterestedBy (
  entity_type TEXT,
  entity_uuid TEXT,
  foreign_key_uuid TEXT
);
