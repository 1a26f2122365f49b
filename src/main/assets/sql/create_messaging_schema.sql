CREATE TABLE IF NOT EXISTS Topic (
  topic_uuid TEXT PRIMARY KEY,
  client_uuid TEXT,
  topic_path TEXT,
  topic_display_name TEXT,
  topic_owner_uuid TEXT,
  topic_owner_display_name TEXT,
  topic_type INTEGER,
  conversation_type INTEGER,
  personalised_action INTEGER,
  created_datetime INTEGER,
  updated_datetime INTEGER,
  admin_uuid_list TEXT,
  subscribed_member_uuid_list TEXT,
  subscribed_topic_uuid_list TEXT,
  unsubscribed_member_uuid_list TEXT,
  admin_acl INTEGER,
  member_acl INTEGER,
  mute_till_datetime INTEGER
);

CREATE TABLE IF NOT EXISTS Message (
  message_uuid TEXT PRIMARY KEY,
  parent_message_uuid TEXT,
  message_type INTEGER,
  message_state INTEGER,
  created_datetime INTEGER,
  delivered_datetime INTEGER,
  received_datetime INTEGER,
  read_datetime INTEGER,
  updated_datetime INTEGER,
  from_uuid TEXT,
  from_display_name TEXT,
  from_email TEXT,
  from_mobile TEXT,
  from_client_id TEXT,
  from_role_id INTEGER,
  to_uuid TEXT,
  mime_type TEXT,
  content TEXT,
  remote_content_uri TEXT,
  enclosed_message_data TEXT,
  message_version INTEGER,
  multipart_message_uuid TEXT,
  multipart_message_index INTEGER,
  multipart_message_size INTEGER,
  personalised_action INTEGER,
  topic_path TEXT,
  topic_uuid TEXT
);

CREATE TABLE IF NOT EXISTS Inbox (
  topic_uuid TEXT PRIMARY KEY,
  topic_path TEXT,
  message_uuid TEXT,
  parent_message_uuid TEXT,
  message_type INTEGER,
  message_state INTEGER,
  created_datetime INTEGER,
  delivered_datetime INTEGER,
  received_datetime INTEGER,
  read_datetime INTEGER,
  updated_datetime INTEGER,
  from_uuid TEXT,
  from_display_name TEXT,
  from_email TEXT,
  from_mobile TEXT,
  from_client_id TEXT,
  from_role_id INTEGER,
  to_uuid TEXT,
  mime_type TEXT,
  content TEXT,
  remote_content_uri TEXT,
  enclosed_message_data TEXT,
  message_version INTEGER,
  topic_message_unread_count INTEGER
);

CREATE TABLE IF NOT EXISTS Member (
  member_uuid TEXT PRIMARY KEY,
  member_display_name TEXT,
  member_status_message TEXT,
  member_email TEXT,
  member_mobile TEXT,
  privacy_flags INTEGER,
  native_id TEXT,
  native_lookup_key TEXT
);

CREATE TABLE IF NOT EXISTS MemberShortInfo (
  member_uuid TEXT,
  topic_uuid TEXT,
  member_display_name_in_topic TEXT,
  member_type INTEGER,
  member_acl INTEGER,
  global_member_association_key TEXT
);

CREATE TABLE IF NOT EXISTS MemberState (
  member_uuid TEXT,
  from_uuid TEXT,
  domain_topic_path TEXT,
  domain_topic_uuid TEXT,
  domain_topic_type INTEGER,
  member_state INTEGER,
  state_datetime INTEGER
);

CREATE TABLE IF NOT EXISTS Attachment (
  attachment_uuid TEXT PRIMARY KEY,
  attachment_name TEXT,
  attachment_url TEXT,
  attachment_path TEXT,
  mime_type TEXT,
  thumbnail TEXT,
  caption TEXT,
  attachment_size INTEGER,
  sync_state INTEGER,
  sync_type INTEGER,
  third_party_sync_handle TEXT,
  entity_uuid TEXT,
  entity_class TEXT,
  human_readable_file_name TEXT,
  effective_from_time INTEGER
);

CREATE TABLE IF NOT EXISTS EntityJson (
  entity_uuid TEXT,
  entity_class TEXT,
  entity_group TEXT,
  sort_by INTEGER,
  entity_json TEXT
);
