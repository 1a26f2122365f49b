/*
 * Stores MessageDTO objects in the SQLite table "Message", keyed on message_uuid, where
 * parent_message_uuid links replies into a tree and multipart_message_uuid links chunk rows to
 * their head row. createRecord writes a message's descendants and attachment links before the
 * message row itself, then publishes the DTO on the event bus when the insert yields a positive
 * row id. toDataObject rebuilds a DTO from a full row, loading chunks for a head, filling children
 * by the fetch policy and running the enricher last. Most lookups bind "0" for
 * multipart_message_index, so chunk rows stay out of lists, counts and deletes by topic. The sync
 * timestamp flag lives in the shared KeyValueStore rather than in the table.
 */
package com.velrodor.messenger.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.ISynchronizedList;
import com.tortalia.core.io.DataObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.KeyValueStore;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;

/**
 * Tree-aware DAO for message rows. Deletes reach attachments through the dependable-DAO hooks
 * below, and reads recurse through parent_message_uuid according to the child fetch policy.
 */
public class MessageDAO
        extends TreeTypedDAO<MessageDTO> {

    public static final String TAG = "MessageDAO";
    private static final long serialVersionUID = 1L;

    /**
     * Taken from the global platform factory at construction and reused to reach the MessageDAO
     * for child inserts and the AttachmentDAO for attachment links and deletes.
     */
    private MessagingDAOFactory mDaoFactory;

    public MessageDAO(ISqliteAccessor sqliteAccessor) {
        // The table info names table "Message" with key column "message_uuid". getValueOf below
        // can only resolve that key column.
        super(new MessageTableInfo("Message", "message_uuid"), sqliteAccessor);

        // The cast throws ClassCastException if the platform's DAO factory is not a
        // MessagingDAOFactory, so this DAO can only be built once that factory is installed.
        mDaoFactory = (MessagingDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
    }

    /**
     * The value goes to the process-wide KeyValueStore under a fixed key, so every MessageDAO
     * instance shares one sync timestamp.
     */
    public void writeFlag_syncDateTime(long value) {
        KeyValueStore.getInstance().putLong("flag_MessageDTO_SyncDateTime", value);
    }

    /**
     * Returns 0 until writeFlag_syncDateTime has been called once, so a first sync starts from
     * time 0.
     */
    public long readFlag_syncDateTime() {
        return KeyValueStore.getInstance().getLong("flag_MessageDTO_SyncDateTime", 0L);
    }

    /**
     * Returns the new row id, or -1 when the DTO is a delete or the insert fails. CRUDOperation
     * must be non-null, since equals is called on it first.
     */
    @Override
    public int createRecord(MessageDTO dto, int childPolicy) {

        // Debug-only tracing. Nothing here changes what is written.
        if(isDebug()){
            System.out.println("IOSensitiveDebug : DAOThreadDebug : MessageDAO -> createRecord from "+ Thread.currentThread().getName());
            // mTableInfo.name is always "Message" for this class, so in practice the extra line
            // prints only for calls made off a thread whose name contains "io_job".
            if (mTableInfo.name.contains("Message") && !Thread.currentThread().getName().contains("io_job")) {
                System.out.println("IOSensitiveDebug : MessageDAO - create : primaryKey : " + dto.message_uuid+", thread name : "+Thread.currentThread().getName());
            }
        }


        // A "D" DTO returns before any child, attachment or row is written, and no event is
        // published for it.
        if (dto.CRUDOperation.equals("D")) {
            return -1;
        }

        // array so the anonymous callback below can update it
        final boolean[] anyChildWritten = {false};

        //Create child_message_list
        if (dto.child_message_list != null && childPolicy == CHILD_FETCH_POLICY_DEEP) {
            // Children are inserted before their parent, and only when deep. Each child recurses
            // with the same policy, so every message's descendants are written before the message
            // itself.
            final MessageDAO dao = mDaoFactory.getMessageDAO();
            for (MessageDTO childDTO : dto.child_message_list) {
                // Child ids are not returned. The flag only records whether at least one child
                // insert gave an id of 0 or more, and -1 results are not propagated.
                anyChildWritten[0] |= (dao.createRecord(childDTO, childPolicy) >= 0);
            }
        }

        // Attachment linking runs under every policy, unlike the child inserts above.
        if (dto.typedDTO.attachment_list != null) {
            // Attachments are updated rather than inserted, so their rows must already exist for
            // the link to take effect.
            final AttachmentDAO dao = mDaoFactory.getAttachmentDAO();
            dto.typedDTO.synchronizedAttachmentList.foreach(new ISynchronizedList.LoopItemCallback() {
                @Override
                public boolean item(Object item) {
                    AttachmentDTO attachmentDTO = (AttachmentDTO) item;

                    // For a multipart chunk (not the head) the attachment is tied to the head's
                    // multipart_message_uuid instead of the chunk's own uuid, so the attachments
                    // of every chunk end up under one parent. A chunk without that uuid throws a
                    // RuntimeException before the message row is inserted, and attachments handled
                    // earlier in the loop are already updated by then.
                    String parentId = dto.message_uuid;
                    // Example: a chunk above the head index with multipart_message_uuid "H" gives
                    // each of its attachments entity_uuid "H", not the chunk's own message_uuid.
                    if (dto.multipart_message_index > MessageDTO.MULTIPART_HEAD_INDEX) {
                        parentId = dto.multipart_message_uuid;
                        // add safety code. this should never happen otherwise message chunks will loose their parent
                        if (parentId == null)
                            throw new RuntimeException("DataCorruptedException");
                    }
                    // This writes into the caller's AttachmentDTO object, so the caller sees the
                    // new entity_uuid after the call.
                    attachmentDTO.entity_uuid = parentId;
                    anyChildWritten[0] |= (dao.updateRecord(attachmentDTO) >= 0);
                    return false;
                }
            });
        }

        // The statement is compiled on each call and closed in the finally block. The 27 column
        // names and the bind indexes 1 to 27 below must stay in the same order, so adding a column
        // means updating both.
        SQLiteStatement insertStatement = mDatabase.compileStatement("INSERT INTO Message (message_uuid, parent_message_uuid, message_type, message_state, created_datetime, delivered_datetime, received_datetime, read_datetime, updated_datetime, from_uuid, from_display_name, from_email, from_mobile, from_client_id, from_role_id, to_uuid, mime_type, content, remote_content_uri, enclosed_message_data, message_version, multipart_message_uuid, multipart_message_index, multipart_message_size, personalised_action, topic_path, topic_uuid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        // Stays -1 if executeInsert throws, which also suppresses the event publish below.
        int id = -1;

        // Android's bindString rejects a null value, so every nullable string is routed to
        // bindNull instead. The same pattern repeats for each text column.
        if (dto.message_uuid != null)
            insertStatement.bindString(1, dto.message_uuid);
        else
            insertStatement.bindNull(1);

        if (dto.parent_message_uuid != null)
            insertStatement.bindString(2, dto.parent_message_uuid);
        else
            insertStatement.bindNull(2);

        // Primitive fields are bound directly. An unset int or long goes in as 0, not NULL.
        insertStatement.bindLong(3, dto.message_type);
        insertStatement.bindLong(4, dto.message_state);
        insertStatement.bindLong(5, dto.created_datetime);
        insertStatement.bindLong(6, dto.delivered_datetime);
        insertStatement.bindLong(7, dto.received_datetime);
        insertStatement.bindLong(8, dto.read_datetime);
        insertStatement.bindLong(9, dto.updated_datetime);
        if (dto.from_uuid != null)
            insertStatement.bindString(10, dto.from_uuid);
        else
            insertStatement.bindNull(10);

        if (dto.from_display_name != null)
            insertStatement.bindString(11, dto.from_display_name);
        else
            insertStatement.bindNull(11);
        if (dto.from_email != null)
            insertStatement.bindString(12, dto.from_email);
        else
            insertStatement.bindNull(12);
        if (dto.from_mobile != null)
            insertStatement.bindString(13, dto.from_mobile);
        else
            insertStatement.bindNull(13);
        if (dto.from_client_id != null)
            insertStatement.bindString(14, dto.from_client_id);
        else
            insertStatement.bindNull(14);

        // from_role_id is a primitive, so it has no null branch, unlike the sender strings around
        // it.
        insertStatement.bindLong(15, dto.from_role_id);
        if (dto.to_uuid != null)
            insertStatement.bindString(16, dto.to_uuid);
        else
            insertStatement.bindNull(16);

        if (dto.mime_type != null)
            insertStatement.bindString(17, dto.mime_type);
        else
            insertStatement.bindNull(17);
        if (dto.content != null)
            insertStatement.bindString(18, dto.content);
        else
            insertStatement.bindNull(18);

        if (dto.remote_content_uri != null)
            insertStatement.bindString(19, dto.remote_content_uri);
        else
            insertStatement.bindNull(19);
        if (dto.enclosed_message_data != null)
            insertStatement.bindString(20, dto.enclosed_message_data);
        else
            insertStatement.bindNull(20);

        // message_version and the two multipart numbers are bound as plain numbers. The multipart
        // index decides whether later list queries treat the row as a head (index 0) or a chunk.
        insertStatement.bindLong(21, dto.message_version);
        if (dto.multipart_message_uuid != null)
            insertStatement.bindString(22, dto.multipart_message_uuid);
        else
            insertStatement.bindNull(22);
        insertStatement.bindLong(23, dto.multipart_message_index);
        insertStatement.bindLong(24, dto.multipart_message_size);

        insertStatement.bindLong(25, dto.personalised_action);
        if (dto.topic_path != null)
            insertStatement.bindString(26, dto.topic_path);
        else
            insertStatement.bindNull(26);
        if (dto.topic_uuid != null)
            insertStatement.bindString(27, dto.topic_uuid);
        else
            insertStatement.bindNull(27);

        try {
            // executeInsert returns the SQLite rowid. The int cast keeps only its low 32 bits, so
            // rowids above Integer.MAX_VALUE do not come back unchanged.
            id = (int)insertStatement.executeInsert();
        } catch (Exception e) {
            // Any exception, such as a constraint violation, is printed and swallowed. The caller
            // sees only -1, and the children and attachment links written earlier stay in place.
            e.printStackTrace();
        }
        finally {
            // Runs whether or not the insert succeeded, so the compiled statement is released on
            // every path.
            insertStatement.clearBindings();
            insertStatement.close();
        }


        // Subscribers receive the same DTO object that was written, including its child list, but
        // only for ids above 0.
        if(id > 0){
            MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(dto);
        }
        return id;
    }

    /**
     * Adds only debug tracing. The write itself, and any child handling, is the base class's.
     */
    @Override
    public int updateRecord(MessageDTO dto, int childPolicy) {
        if(isDebug()) {
            System.out.println("IOSensitiveDebug : DAOThreadDebug : MessageDAO -> updateRecord from "+ Thread.currentThread().getName());
        }
        return super.updateRecord(dto, childPolicy);
    }

    /**
     * Every getColumnIndex lookup here must find its column. The cursor must come from a SELECT *
     * query; the single-column queries in this class read through getColumnList or getColumn
     * instead.
     */
    @Override
    public MessageDTO toDataObject(Cursor cursor, int childPolicy) {

        MessageDTO dto = new MessageDTO();

        // The row's own uuid is kept as the lookup key for its children in the policy switch
        // below.
        String parentId = cursor.getString(cursor.getColumnIndex("message_uuid"));

        dto.message_uuid = cursor.getString(cursor.getColumnIndex("message_uuid"));
        dto.parent_message_uuid = cursor.getString(cursor.getColumnIndex("parent_message_uuid"));
        // Android cursors read a NULL integer column as 0, so missing numbers arrive as 0 rather
        // than failing.
        dto.message_type = cursor.getInt(cursor.getColumnIndex("message_type"));
        dto.message_state = cursor.getInt(cursor.getColumnIndex("message_state"));
        dto.created_datetime = cursor.getLong(cursor.getColumnIndex("created_datetime"));
        dto.delivered_datetime = cursor.getLong(cursor.getColumnIndex("delivered_datetime"));
        dto.received_datetime = cursor.getLong(cursor.getColumnIndex("received_datetime"));
        dto.read_datetime = cursor.getLong(cursor.getColumnIndex("read_datetime"));
        dto.updated_datetime = cursor.getLong(cursor.getColumnIndex("updated_datetime"));
        dto.from_uuid = cursor.getString(cursor.getColumnIndex("from_uuid"));
        dto.from_display_name = cursor.getString(cursor.getColumnIndex("from_display_name"));
        dto.from_email = cursor.getString(cursor.getColumnIndex("from_email"));
        dto.from_mobile = cursor.getString(cursor.getColumnIndex("from_mobile"));
        dto.from_client_id = cursor.getString(cursor.getColumnIndex("from_client_id"));
        dto.from_role_id = cursor.getInt(cursor.getColumnIndex("from_role_id"));
        dto.to_uuid = cursor.getString(cursor.getColumnIndex("to_uuid"));
        dto.mime_type = cursor.getString(cursor.getColumnIndex("mime_type"));

        dto.content = cursor.getString(cursor.getColumnIndex("content"));
        dto.remote_content_uri = cursor.getString(cursor.getColumnIndex("remote_content_uri"));
        dto.enclosed_message_data = cursor.getString(cursor.getColumnIndex("enclosed_message_data"));

        dto.message_version = cursor.getInt(cursor.getColumnIndex("message_version"));
        dto.multipart_message_uuid = cursor.getString(cursor.getColumnIndex("multipart_message_uuid"));
        dto.multipart_message_index = cursor.getInt(cursor.getColumnIndex("multipart_message_index"));
        dto.multipart_message_size = cursor.getInt(cursor.getColumnIndex("multipart_message_size"));
        // Only the head of a multipart message (head index, size above 0) loads its chunks, which are
        // the rows sharing its uuid as multipart_message_uuid with an index above 0. Reading a
        // chunk row never loads a list.
        if (dto.multipart_message_index == MessageDTO.MULTIPART_HEAD_INDEX && dto.multipart_message_size > 0) {
            // Each chunk comes back through this same method. Because a chunk's index is above the
            // head index, it never loads a chunk list of its own.
            IGenericList<MessageDTO> multipart_message_list = getMultipartMessageList(dto.message_uuid);
            dto.setmultipart_message_list(multipart_message_list);
        }
        dto.personalised_action = cursor.getInt(cursor.getColumnIndex("personalised_action"));

        dto.topic_path = cursor.getString(cursor.getColumnIndex("topic_path"));
        dto.topic_uuid = cursor.getString(cursor.getColumnIndex("topic_uuid"));

        // Deep loads the full child list. getChildRecordList reads deep, so each child loads its
        // own children and the result is the whole subtree. Count-only stores only a count,
        // shallow clears both fields, and any other policy leaves the DTO's defaults. When deep,
        // child_count is the number of direct children with no state or chunk filter. Count-only
        // counts through getChildRecordCount, which filters by state and chunk index, so the two
        // counts can differ for the same row.
        switch (childPolicy) {
            case CHILD_FETCH_POLICY_DEEP:
                dto.child_message_list = getChildRecordList(parentId);
                // A null list from the query gives a count of 0 rather than an exception.
                dto.child_count = (dto.child_message_list != null) ? dto.child_message_list.size() : 0;
                break;

            case CHILD_FETCH_POLICY_COUNT_ONLY:
                dto.child_count = getChildRecordCount(parentId);
                break;

            case CHILD_FETCH_POLICY_SHALLOW:
                dto.child_message_list = null;
                dto.child_count = 0;
                break;

            default:
                break;
        }
        // enrich dto
        MessageTypeEnricher.enrichByMigrateMessageDTO(dto);
        return dto;
    }


    /**
     * typedDTO must be non-null here, since it is read without a check. An empty or null
     * attachment list skips the dependable delete.
     */
    @Override
    protected boolean needDependableDAODeleteCall(MessageDTO dto) {
        return (dto.typedDTO.attachment_list != null && dto.typedDTO.attachment_list.size() > 0);
    }

    /**
     * A new one-element list is built on each call. AttachmentDAO is the only dependable DAO,
     * which is why deleteDependableRecords special-cases it.
     */
    @Override
    protected IGenericList<TypedDAO<?>> loadDependableDaoList() {
        IGenericList<TypedDAO<?>> daoList = new GenericList<>();
        daoList.add(mDaoFactory.getAttachmentDAO());
        return daoList;
    }

    /**
     * Matches only rows whose parent_message_uuid equals the argument. Grandchildren point at a
     * different parent, so they are not matched by this column.
     */
    public boolean deleteMessageByParentMessageId(String parent_message_uuid) {
        return super.deleteRecordByColumn("parent_message_uuid", parent_message_uuid);
    }

    /**
     * Only messages at index 0 in the topic are collected. Returns false when the uuid query gives
     * null, without deleting anything.
     */
    public boolean deleteMessageByTopicId(String topic_uuid) {

        IGenericList<String> recordUuidList = getRecordUuidList(topic_uuid);
        if (recordUuidList != null) {
            return deleteRecordByIdListChunkByChunk(recordUuidList);
        }
        return false;
    }

    /**
     * The second argument is compared with topic_uuid, not to_uuid. Rows from that sender in that
     * topic with message_state 1 or lower are removed, with no multipart or parent filter.
     */
    public boolean deleteTypingMessagesFromUser(String uuid, String to_uuid) {
        String[] queryParamArray = {uuid,to_uuid,"1"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,"DELETE FROM Message WHERE from_uuid =? AND topic_uuid =? AND message_state <= ?",queryParamArray,this);
        return query.execute();
    }

    /**
     * Attachments are deleted one by one by their own attachment_uuid, taken from the DTO in
     * memory, so attachment rows missing from that list are not touched. Other DAO types are
     * cleared by their foreign key against master_record_uuid.
     */
    @Override
    protected void deleteDependableRecords(MessageDTO dto, String master_record_uuid, IGenericList<TypedDAO<?>> daoList) {

        String column_name = null;

        for (TypedDAO<?> dao : daoList) {
            if (dao instanceof AttachmentDAO) {
                //Special Processing 
                if(dto.typedDTO != null && dto.typedDTO.attachment_list !=null){
                    for (AttachmentDTO attachmentDTO : dto.typedDTO.attachment_list) {
                       dao.deleteRecordByColumn(dao.getTableInfo().primaryKey, attachmentDTO.attachment_uuid);
                    }
                }
            } else {
                column_name = dao.getTableInfo().foreignKey;
                dao.deleteRecordByColumn(column_name, master_record_uuid);
            }
        }
    }

    /**
     * The query has no filter, so child and chunk rows come back alongside root and head rows, and
     * each read uses the deep policy.
     */
    @Override
    public IGenericList<MessageDTO> getAllRecords() {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getAllRecords from " + Thread.currentThread().getName());
        }
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase, "SELECT * FROM Message", null, this, CHILD_FETCH_POLICY_DEEP);
        return query.getRecordList();
    }

    /**
     * String.valueOf turns a null uuid into the text "null", which is then matched literally
     * against message_uuid.
     */
    public MessageDTO getRecord(String uuid, int childPolicy) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecord from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(uuid)};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase, "SELECT * FROM Message WHERE message_uuid =?", selectionQueryParams, this,childPolicy);
        return query.getRecord();
    }

    /**
     * Always reads deep, whatever policy the caller used, and applies no state or chunk filter.
     * Combined with toDataObject, this loads the whole subtree, and a parent cycle would recurse
     * without end.
     */
    public IGenericList<MessageDTO> getChildRecordList(String parent_message_uuid) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getChildRecordList from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(parent_message_uuid)};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase, "SELECT * FROM Message WHERE parent_message_uuid =?", selectionQueryParams, this, CHILD_FETCH_POLICY_DEEP);
        return query.getRecordList();
    }

    /**
     * Appends to the caller's uuidList and returns that same list. Deep walks depth-first
     * through all descendants, and any other policy adds only direct children. Parent links must not
     * form a cycle, or the recursion never ends.
     */
    @Override
    protected IGenericList<String> getChildUuidList(String message_uuid, int childPolicy, IGenericList<String> uuidList) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getChildUuidList from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(message_uuid)};
        // Only message_uuid is selected and read through getColumnList, so no DTOs are built here.
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase, "SELECT message_uuid FROM Message WHERE parent_message_uuid = ?", selectionQueryParams, this,childPolicy);
        IGenericList<String> tempUuidList = query.getColumnList("message_uuid");

        if (tempUuidList != null)
            uuidList.addAll(tempUuidList);

        // Example with A→B, A→C, B→D: deep from A adds [B, C], then recurses into B to add D,
        // giving [B, C, D]. Each node's direct children are appended before its grandchildren.
        if (childPolicy == CHILD_FETCH_POLICY_DEEP && tempUuidList != null) {
            for (String child_message_uuid : tempUuidList) {
                uuidList = getChildUuidList(child_message_uuid, childPolicy, uuidList);
            }
        }
        return uuidList;
    }


    /**
     * Counts direct children of parent_message_uuid that have a state above 1, were created after
     * last_sync_datetime, come from someone other than from_uuid and are not multipart chunks. Each
     * matching child is passed in as the next parent, so deeper levels use the same filters.
     */
    public long getUnreadChildCount(String parent_message_uuid, long last_sync_datetime, String from_uuid) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getUnreadChildCount from " + Thread.currentThread().getName());
        }
        long unreadChildCount = 0;

        //---------Get immediate unread child ids
        String[] selectionQueryParams = {String.valueOf(parent_message_uuid),
                "1",
                String.valueOf(last_sync_datetime),
                from_uuid,
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT message_uuid FROM Message WHERE parent_message_uuid =? AND message_state > ? AND created_datetime > ? AND from_uuid != ? AND multipart_message_index =?",
                selectionQueryParams, this);

        IGenericList<String> unreadMessageUuidList = query.getColumnList("message_uuid");


        // Example: P has X (matches) and Y (state 1), and X has Z (matches). The result is 1 for X
        // plus 1 for Z, giving 2. Y's descendants are never visited, because only matching
        // children recurse.
        if (unreadMessageUuidList != null && unreadMessageUuidList.size() > 0) {
            unreadChildCount = unreadMessageUuidList.size();
            //---------Get parent_message_uuid from immediate unread child ids
            IGenericList<String> nextParentMessageUuidList = unreadMessageUuidList;
            if (nextParentMessageUuidList != null) {
                for (String nextParentMessageUuid : nextParentMessageUuidList) {
                    unreadChildCount += getUnreadChildCount(nextParentMessageUuid, last_sync_datetime, from_uuid);
                }
            }
        }
        return unreadChildCount;
    }

    /**
     * Counts direct children with a state above 1 that are not chunks, without the time and sender
     * filters. Each matching child is passed in as the next parent, as in getUnreadChildCount.
     * Returns 0 when nothing matches.
     */
    public long getChildRecordCount(String parent_message_uuid) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getChildRecordCount from " + Thread.currentThread().getName());
        }
        long childCount = 0;

        //---------Get immediate child ids
        String[] selectionQueryParams = {String.valueOf(parent_message_uuid),
                "1",
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT message_uuid FROM Message WHERE parent_message_uuid =? AND message_state > ? AND multipart_message_index =?",
                selectionQueryParams, this);

        IGenericList<String> messageUuidList = query.getColumnList("message_uuid");


        // Only children that pass the state and chunk filters recurse, so a child with state 1 or
        // lower hides its whole subtree from the count.
        if (messageUuidList != null && messageUuidList.size() > 0) {
            childCount = messageUuidList.size();
            //---------Get parent_message_uuid from immediate child ids
            IGenericList<String> nextParentMessageUuidList = messageUuidList;
            if (nextParentMessageUuidList != null) {
                for (String nextParentMessageUuid : nextParentMessageUuidList) {
                    childCount += getChildRecordCount(nextParentMessageUuid);
                }
            }
        }
        return childCount;
    }


    /**
     * Returns the non-chunk messages whose parent_message_uuid is one of the given ids. Callers
     * must pass a non-empty list. The IN list takes one value per id and the last
     * placeholder takes the chunk index, so 3 ids need 4 params, the last being "0".
     */
    private IGenericList<String> getParentMessageUuidList(IGenericList<String> messageUuidList) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getParentMessageUuidList from " + Thread.currentThread().getName());
        }
        // The placeholder count is taken from the list size, so an empty list yields an IN clause
        // with no values.
        String clause = "SELECT message_uuid FROM Message WHERE parent_message_uuid IN "
                + getInClausePlaceHolders(messageUuidList.size()) + " AND multipart_message_index =?";

        String[] params = toStringArray(messageUuidList, "0");


        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase, clause, params, this);
        return query.getColumnList("message_uuid");
    }

    /**
     * Reads one column of the row whose message_uuid matches. That is the key column given to the
     * table info.
     */
    public String getParentMessageUuid(String message_uuid) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getParentMessageUuid from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(message_uuid)};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase, "SELECT parent_message_uuid FROM Message WHERE message_uuid =?", selectionQueryParams, this);
        return query.getColumn("parent_message_uuid");
    }

    private IGenericList<String> getRecordUuidList(String topic_uuid) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordUuidList from " + Thread.currentThread().getName());
        }
        // Topic match plus chunk index "0", so chunk rows of the topic are not listed.
        String[] selectionQueryParams = {String.valueOf(topic_uuid),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT message_uuid FROM Message WHERE topic_uuid =? AND multipart_message_index =?",
                selectionQueryParams, this);

        return query.getColumnList("message_uuid");
    }

    /**
     * Chunks are rows naming this uuid as multipart_message_uuid with an index above 0. There is
     * no ORDER BY, so chunk order is whatever SQLite returns, and callers needing order must sort
     * by multipart_message_index.
     */
    public IGenericList<MessageDTO> getMultipartMessageList(String multipart_message_uuid) {
        String[] selectionQueryParams = {String.valueOf(multipart_message_uuid),
                "0"};

        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE multipart_message_uuid =? AND multipart_message_index > ?",
                selectionQueryParams, this);
        return query.getRecordList();
    }


    /**
     * Newest first, with chunks excluded. The state is bound as text and compared against the
     * message_state column.
     */
    public IGenericList<MessageDTO> getMessageListByState(int state, int childPolicy) {

        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getMessageListByState from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(state),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase, "SELECT * FROM Message WHERE message_state =? AND multipart_message_index =? ORDER BY created_datetime DESC", selectionQueryParams, this, childPolicy);
        return query.getRecordList();
    }

    /**
     * Uses the same WHERE clause as getMessageListByTopicUuid without paging, so its count equals
     * the size of that full list. It covers root messages of type 2 or lower in states 3 to 9.
     */
    public int getMessageListSizeByTopicUuid(String uuid, int childPolicy) {

        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getMessageListSizeByTopicUuid from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(uuid),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE topic_uuid =? AND parent_message_uuid IS NULL AND message_type <= 2 AND message_state IN (3,4,5,6,7,8,9) AND multipart_message_index =? ORDER BY created_datetime DESC",
                selectionQueryParams, this, childPolicy);
        return query.getCount();
    }

    /**
     * Returns every matching root message, newest first, with no page limit.
     */
    public IGenericList<MessageDTO> getMessageListByTopicUuid(String uuid, int childPolicy) {

        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getMessageListByTopicUuid from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(uuid),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE topic_uuid =? AND parent_message_uuid IS NULL AND message_type <= 2 AND message_state IN (3,4,5,6,7,8,9) AND multipart_message_index =? ORDER BY created_datetime DESC",
                selectionQueryParams, this, childPolicy);
        return query.getRecordList();
    }

    /**
     * pageSize is concatenated into the SQL, not bound. In SQLite a negative LIMIT means no limit,
     * and 0 returns no rows.
     */
    public IGenericList<MessageDTO> getMessageListByTopicUuid(String uuid, int childPolicy, int pageSize) {

        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getMessageListByTopicUuid from " + Thread.currentThread().getName());
        }
        String sql = "SELECT * FROM Message WHERE topic_uuid =? AND parent_message_uuid IS NULL AND message_type <= 2 AND message_state IN (3,4,5,6,7,8,9) AND multipart_message_index =? ORDER BY created_datetime DESC LIMIT " + pageSize;
        String[] selectionQueryParams = {String.valueOf(uuid),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase, sql, selectionQueryParams, this, childPolicy);
        return query.getRecordList();
    }

    /**
     * Strictly older than timeStamp, so passing the created_datetime of the last row of the
     * previous page continues the list. A row sharing that exact time with the previous last row
     * is excluded.
     */
    public IGenericList<MessageDTO> getOlderMessageListByTopicUuid(String uuid, long timeStamp, int childPolicy, int pageSize) {

        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getOlderMessageListByTopicUuid from " + Thread.currentThread().getName());
        }
        String sql = "SELECT * FROM Message WHERE topic_uuid =? AND parent_message_uuid IS NULL AND message_type <= 2 AND message_state IN (3,4,5,6,7,8,9) AND created_datetime < ? AND multipart_message_index =? ORDER BY created_datetime DESC LIMIT " + pageSize;
        String[] selectionQueryParams = {String.valueOf(uuid),
                String.valueOf(timeStamp),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase, sql, selectionQueryParams, this, childPolicy);
        return query.getRecordList();
    }

    /**
     * Inclusive of timeStamp and unpaged. With the same T, this method returns created_datetime >=
     * T and the older-list method returns < T, so together they cover the topic with no overlap.
     */
    public IGenericList<MessageDTO> getFromAndNewerMessageListByTopicUuid(String uuid, long timeStamp, int childPolicy) {

        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getFromAndNewerMessageListByTopicUuid from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(uuid),
                String.valueOf(timeStamp),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE topic_uuid =? AND parent_message_uuid IS NULL AND message_type <= 2 AND message_state IN (3,4,5,6,7,8,9) AND created_datetime >= ? AND multipart_message_index =? ORDER BY created_datetime DESC",
                selectionQueryParams, this, childPolicy);
        return query.getRecordList();
    }

    /**
     * Same filters as the topic count but keyed on parent_message_uuid, with no root-only
     * condition, so it counts a message's visible replies.
     */
    public int getMessageListSizeByParentMessageUuid(String parentMessageUuid, int childPolicy) {

        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getMessageListSizeByParentMessageUuid from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(parentMessageUuid),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE parent_message_uuid =? AND message_type <= 2 AND message_state IN (3,4,5,6,7,8,9) AND multipart_message_index =? ORDER BY created_datetime DESC",
                selectionQueryParams, this, childPolicy);
        return query.getCount();
    }

    /**
     * Paged replies, newest first, with pageSize concatenated into LIMIT as in the topic variant.
     */
    public IGenericList<MessageDTO> getMessageListByParentMessageUuid(String parentMessageUuid, int childPolicy, int pageSize) {

        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getMessageListByParentMessageUuid from " + Thread.currentThread().getName());
        }
        String sql = "SELECT * FROM Message WHERE parent_message_uuid =? AND message_type <= 2 AND message_state IN (3,4,5,6,7,8,9) AND multipart_message_index =? ORDER BY created_datetime DESC LIMIT " + pageSize;
        String[] selectionQueryParams = {String.valueOf(parentMessageUuid),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase, sql, selectionQueryParams, this, childPolicy);
        return query.getRecordList();
    }

    /**
     * Strictly older than timeStamp, paired with getFromAndNewerMessageListByParentMessageUuid,
     * which includes timeStamp itself.
     */
    public IGenericList<MessageDTO> getOlderMessageListByParentMessageUuid(String parentMessageUuid, long timeStamp, int childPolicy, int pageSize) {

        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getOlderMessageListByParentMessageUuid from " + Thread.currentThread().getName());
        }
        String sql = "SELECT * FROM Message WHERE parent_message_uuid =? AND message_type <= 2 AND message_state IN (3,4,5,6,7,8,9) AND created_datetime < ?  AND multipart_message_index =? ORDER BY created_datetime DESC LIMIT " + pageSize;
        String[] selectionQueryParams = {String.valueOf(parentMessageUuid),
                String.valueOf(timeStamp),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase, sql, selectionQueryParams, this, childPolicy);
        return query.getRecordList();
    }

    /**
     * Returns all matching replies created at or after timeStamp, unpaged, newest first.
     */
    public IGenericList<MessageDTO> getFromAndNewerMessageListByParentMessageUuid(String parentMessageUuid, long timeStamp, int childPolicy) {

        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getFromAndNewerMessageListByParentMessageUuid from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(parentMessageUuid),
                String.valueOf(timeStamp),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE parent_message_uuid =? AND message_type <= 2 AND message_state IN (3,4,5,6,7,8,9) AND created_datetime >= ? AND multipart_message_index =? ORDER BY created_datetime DESC",
                selectionQueryParams, this, childPolicy);
        return query.getRecordList();
    }

    /**
     * Adds an exact personalised_action match to the usual topic root filters.
     */
    public IGenericList<MessageDTO> getPersonalisedActionMessageListByTopicUuid(String uuid, int personalisedAction, int childPolicy) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getPersonalisedActionMessageListByTopicUuid from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(uuid),
                String.valueOf(personalisedAction),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE topic_uuid =? AND parent_message_uuid IS NULL AND message_type <= 2 AND message_state IN (3,4,5,6,7,8,9) AND personalised_action = ? AND multipart_message_index =? ORDER BY created_datetime DESC",
                selectionQueryParams, this, childPolicy);
        return query.getRecordList();
    }

    /**
     * Same personalised_action filter, applied to the replies of one parent.
     */
    public IGenericList<MessageDTO> getPersonalisedActionMessageListByParentMessageUuid(String parentMessageUuid, int personalisedAction, int childPolicy) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getPersonalisedActionMessageListByParentMessageUuid from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(parentMessageUuid),
                String.valueOf(personalisedAction),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE parent_message_uuid =? AND message_type <= 2 AND message_state IN (3,4,5,6,7,8,9) AND personalised_action = ? AND multipart_message_index =? ORDER BY created_datetime DESC",
                selectionQueryParams, this, childPolicy);
        return query.getRecordList();
    }

    /**
     * Spans all topics and parents, keeping only the personalised_action, type, state and chunk
     * filters.
     */
    public IGenericList<MessageDTO> getPersonalisedActionMessageList(int personalisedAction, int childPolicy) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getPersonalisedActionMessageList from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(personalisedAction),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE message_type <= 2 AND message_state IN (3,4,5,6,7,8,9) AND personalised_action = ? AND multipart_message_index =? ORDER BY created_datetime DESC",
                selectionQueryParams, this, childPolicy);
        return query.getRecordList();
    }

    /**
     * Narrower than the other topic lists: an exact message_type, only states 7 to 9, and oldest
     * first instead of newest first.
     */
    public IGenericList<MessageDTO> getReceivedMessageListByTopicUuid(String uuid, int messageType, int childPolicy) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getReceivedMessageListByTopicUuid from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(uuid),
                String.valueOf(messageType),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE topic_uuid =? AND parent_message_uuid IS NULL AND message_type =? AND message_state IN (7,8,9) AND multipart_message_index =? ORDER BY created_datetime",
                selectionQueryParams, this, childPolicy);
        return query.getRecordList();
    }

    /**
     * Both bounds are inclusive, so a message created exactly at fromCreateDateTime or
     * toCreateDateTime is returned.
     */
    public IGenericList<MessageDTO> getReceivedMessageListByTopicUuid(String uuid, int messageType, int childPolicy, long fromCreateDateTime, long toCreateDateTime) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getReceivedMessageListByTopicUuid from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(uuid),
                String.valueOf(messageType),
                String.valueOf(fromCreateDateTime),
                String.valueOf(toCreateDateTime),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE topic_uuid =? AND parent_message_uuid IS NULL AND message_type =? AND message_state IN (7,8,9) AND created_datetime >= ? AND created_datetime <= ? AND multipart_message_index =? ORDER BY created_datetime",
                selectionQueryParams, this, childPolicy);
        return query.getRecordList();
    }

    /**
     * Newest root message of the given type from that sender in the topic. A null topic or sender
     * is matched as the text "null".
     */
    public MessageDTO getLatestMessageFromUser(int messageType, String topic_uuid, String from_uuid, int childPolicy) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getLatestMessageFromUser from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(topic_uuid),
                String.valueOf(messageType),
                String.valueOf(from_uuid),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE topic_uuid =? AND parent_message_uuid IS NULL AND message_type =? AND from_uuid =? AND multipart_message_index =? ORDER BY created_datetime DESC LIMIT 1",
                selectionQueryParams, this, childPolicy);
        return query.getRecord();
    }

    /**
     * Drops the root and type conditions, so a reply from the sender can be the result.
     */
    public MessageDTO getLatestMessageFromUser(String topic_uuid, String from_uuid, int childPolicy) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getLatestMessageFromUser from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(topic_uuid),
                String.valueOf(from_uuid),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE topic_uuid =? AND from_uuid =? AND multipart_message_index =? ORDER BY created_datetime DESC LIMIT 1",
                selectionQueryParams, this, childPolicy);
        return query.getRecord();
    }

    /**
     * Same as the topic list but limited to states 6 to 9, which drops states 3 to 5.
     */
    public IGenericList<MessageDTO> getForwardableMessageListByTopicUuid(String uuid, int childPolicy) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getForwardableMessageListByTopicUuid from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(uuid),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE topic_uuid =? AND parent_message_uuid IS NULL AND message_type <= 2 AND message_state IN (6,7,8,9) AND multipart_message_index =? ORDER BY created_datetime DESC",
                selectionQueryParams, this, childPolicy);
        return query.getRecordList();
    }

    /**
     * Newest row of the topic by created_datetime, of any type, state or parent, with chunks
     * excluded.
     */
    public MessageDTO getLatestMessage(String topic_uuid, int childPolicy) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getLatestMessage from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(topic_uuid),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE topic_uuid =? AND multipart_message_index =? ORDER BY created_datetime DESC LIMIT 1",
                selectionQueryParams, this, childPolicy);
        return query.getRecord();
    }

    /**
     * Includes replies, since there is no parent_message_uuid IS NULL condition. There is no
     * LIMIT, and the newest-first ordering decides which row getRecord returns.
     */
    public MessageDTO getLatestNonInfoMessage(String topic_uuid, int childPolicy) {

        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getLatestNonInfoMessage from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(topic_uuid),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT * FROM Message WHERE topic_uuid =? AND message_type <= 2 AND message_state IN (3,4,5,6,7,8,9) AND multipart_message_index =? ORDER BY created_datetime DESC",
                selectionQueryParams, this, childPolicy);
        return query.getRecord();
    }

    /**
     * Keyed on topic_path rather than topic_uuid. Returns 0 when no row matches or the column is
     * empty. Text that is not a number makes Long.parseLong throw NumberFormatException.
     */
    public long getOldestMessageTimeWithState(String topic_path, int messageState) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getOldestMessageTimeWithState from " + Thread.currentThread().getName());
        }
        String[] params = {String.valueOf(topic_path),
                String.valueOf(messageState),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase,
                "SELECT created_datetime FROM Message WHERE topic_path =? AND message_state =?  AND multipart_message_index =? ORDER BY created_datetime ASC LIMIT 1",
                params, this);
        String created_datetime = query.getColumn("created_datetime");
        if (created_datetime != null && !created_datetime.isEmpty()) {
            return Long.parseLong(created_datetime);
        }
        return 0;
    }

    /**
     * Counts rows of the topic path created strictly after createdAt, of any state, type or
     * parent, with chunks excluded.
     */
    public int getRecordCountAfter(String topic_path, long createdAt) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordCountAfter from " + Thread.currentThread().getName());
        }
        String[] selectionQueryParams = {String.valueOf(topic_path),
                String.valueOf(createdAt),
                "0"};
        SQLiteQuery<MessageDTO> query = new SQLiteQuery<MessageDTO>(mDatabase, "SELECT created_datetime FROM Message WHERE topic_path =? AND created_datetime > ? AND multipart_message_index =?", selectionQueryParams, this);

        return query.getCount();
    }

    /**
     * Adds only debug tracing. Transaction handling itself is the base class's.
     */
    @Override
    public void startTransaction() {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> startTransaction " + Thread.currentThread().getName());
        }
        super.startTransaction();
    }

    @Override
    public void commitTransaction() {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> commitTransaction " + Thread.currentThread().getName());
        }
        super.commitTransaction();
    }

    /**
     * The three null arguments leave the base table info's other settings unset for this table.
     */
    private static final class MessageTableInfo extends SQLiteTableInfo {

        MessageTableInfo(String name, String primaryKey) {
            super(name, primaryKey, null, null, null);
        }

        /**
         * Only the primary key field can be resolved: it returns message_uuid, and any other field
         * name yields null.
         */
        @Override
        public final String getValueOf(DataObject obj, String fieldName) {
            MessageDTO dto = (MessageDTO) obj;
            if (fieldName.equals(primaryKey))
                return dto.message_uuid;
            return null;
        }
    }
}
