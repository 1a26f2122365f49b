/*
 * Keeps network requests in a SQLite store and follows the database's open and close events to
 * create and drop the data-access objects that reach it. The constructor sets up the accessor with
 * the create and delete schema scripts and registers itself as the listener, then opens the
 * database. On open it builds the MQTT and request DAOs, rebuilds the schema when it looks
 * outdated, and tells the queue the store is ready; on close it drops both DAOs and tells the
 * queue. Every request method except getCUDNetRequestList re-attaches the accessor to the DAO
 * first. createNetRequest encrypts the request text with the secret key before saving it, and
 * decryptNetRequest reverses that.
 */
package com.tortalia.droid.sync.daos;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.droid.sync.NetRequestQueue;
import com.tortalia.droid.util.Crypto;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.ISqliteOpenListener;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;

public class NetRequestDAOHelper implements ISqliteOpenListener
{
	/**
	 * Built in each open callback and set to null on close, so it is null before the first open.
	 */
	private MqttMessageDAO mMqttMessageDAO;

	private NetRequestDAO mNetRequestDAO;
	
	private ISqliteAccessor mSqliteAccessor;
	
	private NetRequestQueue mNetRequestQueue;
	
	/**
	 * Starts false, is set true by onSQLiteDatabaseClose and goes back to false on the next
	 * onSQLiteDatabaseOpen.
	 */
	private boolean mSqliteDatabaseClosed;
	
	/**
	 * Limits a failed open to one reopen attempt until an open succeeds and clears it.
	 */
	private boolean mOpenRetried;
	
	/**
	 * When null, requests are stored as plain text and stored text is never decrypted.
	 */
	private final String mSecretKey;
	
	/**
	 * All fields are assigned before the accessor is set up and opened, because the open callback
	 * reads mSqliteAccessor and mNetRequestQueue.
	 */
	public NetRequestDAOHelper(ISqliteAccessor sqliteAccessor, String secretKey, NetRequestQueue netRequestQueue)
	{
		mSecretKey = secretKey;

		mSqliteAccessor = sqliteAccessor;
		
		mNetRequestQueue = netRequestQueue;
		
		{
			IGenericList<String> createScripts = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
			createScripts.add("create_jv_schema.sql");
			IGenericList<String> deleteScripts = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
			deleteScripts.add("delete_jv_schema.sql");
			
			// Version 2 is the target version that loadNetRequestDAO passes to
			// upgradeTableSchema(1, 2, ...).
			mSqliteAccessor.initSqliteAccessorWith("tortalia.db", 2 , createScripts, deleteScripts, this);
		}
		
		openSqliteDatabase();
	}
	
	/**
	 * An exception from the open is only printed, so the constructor still returns normally.
	 */
	private void openSqliteDatabase() {
		try
		{
			mSqliteAccessor.openSqliteDatabase();
		}
		catch (VanilaException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSQLiteDatabaseFailedToOpen(ISqliteAccessor sqliteAccessor)
	{		
		// A failed open sets up the accessor again with the same scripts and retries once; further
		// retries wait until the database has opened again.
		if(mOpenRetried)
		{
			return;
		}
		
		mOpenRetried = true;
		
		IGenericList<String> createScripts = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
		createScripts.add("create_jv_schema.sql");
		IGenericList<String> deleteScripts = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
		deleteScripts.add("delete_jv_schema.sql");
		
		// The accessor is set up again with the same name, version and scripts before the second
		// open attempt.
		mSqliteAccessor.initSqliteAccessorWith("tortalia.db", 2 , createScripts, deleteScripts, this);
		
		System.out.println("NetRequestDAOHelper : openSqliteDatabase call");
		
		openSqliteDatabase();
	}
	
	@Override
	public void onSQLiteDatabaseOpen(ISqliteAccessor sqliteAccessor)
	{
		if(isDebugBuild())
		{
			System.out.println("SQLDebug : " + this + " onSQLiteDatabaseOpen : " + sqliteAccessor);
		}
		
		System.out.println("SQLDebug : onSqliteDatabaseOpen inside from thread : " + Thread.currentThread().getName());
		
		mSqliteDatabaseClosed = false;
		
		mOpenRetried = false;
		
		// The MQTT DAO is built first because loadNetRequestDAO ends by notifying the queue, which
		// gets this helper and can ask it for either DAO.
		loadMqttMessageDAO();
		
		loadNetRequestDAO();
	}

	private boolean isDebugBuild()
	{
		return MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild();
	}
	
	private void loadNetRequestDAO()
	{
		mNetRequestDAO = new NetRequestDAO(mSqliteAccessor);
		
		// The schema is rebuilt when the column list lacks NetworkOperationType, or when the list
		// is null or complete but no MQTT tables exist. For example, if every column is present
		// but countMqttTables returns 0, the second branch runs the same delete-and-recreate
		// upgrade.
		IGenericList<String> columnList = mNetRequestDAO.GetColumnList();
		if(columnList != null && !columnList.contains("NetworkOperationType"))
		{
			IGenericList<String> deleteScripts = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
			deleteScripts.add("delete_jv_schema.sql");
			
			// it will simply deletes all these tables and triggers and recreate them based on create_jv_schema
			mSqliteAccessor.upgradeTableSchema(1, 2, deleteScripts);
		}
		else if(MqttMessageDAO.countMqttTables(mSqliteAccessor) == 0)
		{
			// TODO : Remove this later
			IGenericList<String> deleteScripts = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
			deleteScripts.add("delete_jv_schema.sql");
			
			// it will simply deletes all these tables and triggers and recreate them based on create_jv_schema
			mSqliteAccessor.upgradeTableSchema(1, 2, deleteScripts);
		}
		
		//TODO : need to do pending tasks synchronously
		
		mNetRequestQueue.onNetRequestDBOpened(NetRequestDAOHelper.this);
	}
	
	private void loadMqttMessageDAO()
	{
		mMqttMessageDAO = new MqttMessageDAO(mSqliteAccessor);
	}
	
	public MqttMessageDAO getMqttMessageDAO()
	{
		return mMqttMessageDAO;
	}

	public boolean isSqliteDatabaseClosed()
	{
		return mSqliteDatabaseClosed;
	}
	
	@Override
	public void onSQLiteDatabaseClose(ISqliteAccessor sqliteAccessor)
	{
		if(isDebugBuild())
		{
			System.out.println("SQLDebug : " + this + " onSQLiteDatabaseClose : " + sqliteAccessor);
		}
		
		mSqliteDatabaseClosed = true;
		
		// Request methods dereference mNetRequestDAO, so they must not be called between a close
		// and the next open.
		mNetRequestDAO = null;
		mMqttMessageDAO = null;
		
		mNetRequestQueue.onNetRequestDBClosed(NetRequestDAOHelper.this);
	}
	
	@Override
	public boolean isSqliteAccessible()
	{
		// Returns false when there is no accessor, as well as when the database is not open.
		return (mSqliteAccessor != null) && mSqliteAccessor.isSqliteDatabaseOpen();
	}
	
	public void createNetRequest(final NetRequestDTO netRequestDTO)
	{
		// A request not marked persistable is dropped without any write.
		if(netRequestDTO.IsPersistable == false)
		{
			return;
		}

		// The caller's DTO is changed in place, so after this call its RequestString may hold
		// ciphertext.
		encryptNetRequestDTO(netRequestDTO);
		
		fixSQLiteDatabaseLoss();
		
		// The single upsert is wrapped in its own transaction.
		mNetRequestDAO.startTransaction();
		
		mNetRequestDAO.UpdateRecord(netRequestDTO);
		
		mNetRequestDAO.commitTransaction();
	}

	private void fixSQLiteDatabaseLoss()
	{
		/*
		 * Re-attaches the current accessor to the DAO before every use.
		 * 
		 * Please don't delete it.
		 */
		mNetRequestDAO.setSQLiteAccessor(mSqliteAccessor);
	}
	
	public IGenericList<NetRequestDTO> getNetRequestList(final boolean synchronous, final int priority)
	{
		if(isDebugBuild())
		{
			System.out.println("SQLDebug : getNetRequestList("+synchronous+","+priority+") from " + Thread.currentThread().getName());
		}
		
		fixSQLiteDatabaseLoss();
		
		// The boolean becomes 1 or 0 for the DAO query. Each row read back is marked persistable
		// so that passing it to createNetRequest stores it again. A null result becomes an empty
		// list, so callers can always iterate.
		IGenericList<NetRequestDTO> netRequestList = mNetRequestDAO.GetNetRequestDTOList((synchronous ? 1 : 0), priority);
		
		if(netRequestList != null)
		{
			for (NetRequestDTO netRequestDTO : netRequestList)
			{
				netRequestDTO.IsPersistable = true;
			}
		}
		else
		{
			netRequestList = PlatformFactoryLocator.getPlatformFactory().newList();
		}
		
		return netRequestList;
	}

	public IGenericList<Integer> getSyncRequestPriorityList()
	{
		fixSQLiteDatabaseLoss();
		
		IGenericList<Integer> priorityList = mNetRequestDAO.GetSyncRequestPriorityList();
		
		// A null result becomes an empty list, as in getNetRequestList.
		if(priorityList == null)
		{
			priorityList = PlatformFactoryLocator.getPlatformFactory().newList();
		}
		
		return priorityList;
	}
	
	private void encryptNetRequestDTO(final NetRequestDTO netRequestDTO)
	{
		String requestString = netRequestDTO.RequestString;
		
		// DATAFORMAT_PLAIN : clean text format
		netRequestDTO.CurrentDataFormat = NetRequestDTO.DATAFORMAT_PLAIN;
		
		if(mSecretKey != null && requestString != null)
		{
			String encryptedText = Crypto.getEncodedEncryptedData(requestString, mSecretKey);
			
			// The stored text and its format change together, only when encryption returned a
			// value.
			if(encryptedText != null)
			{
				netRequestDTO.RequestString = encryptedText;
				
				// DATAFORMAT_ENCRYPTED : encrypted format
				netRequestDTO.CurrentDataFormat = NetRequestDTO.DATAFORMAT_ENCRYPTED;
			}
		}
	}
	
	public void decryptNetRequest(final NetRequestDTO netRequestDTO)
	{
		// With no key, or when decryption throws, the string and its non-plain format are left as
		// they were.
		if(netRequestDTO.CurrentDataFormat != NetRequestDTO.DATAFORMAT_PLAIN && netRequestDTO.RequestString != null)
		{
			if(mSecretKey != null)
			{
				try
				{
					netRequestDTO.RequestString = Crypto.getDecryptedDecodedData(netRequestDTO.RequestString, mSecretKey);
					
					/*
					 * Once we decrypted the data, we simply reset the format.
					 * 
					 * If this operation was caused to persist the data, it will encrypt the data again.
					 * 
					 * TODO : needs improvement here. Such that, we need to know, whether we're going to reuse the dto or not.
					 * 
					 * If we're not reusing, there is no point of once decrypting and again deciding the format clean text. 
					 */
					netRequestDTO.CurrentDataFormat = NetRequestDTO.DATAFORMAT_PLAIN;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			// Reached when the format is already DATAFORMAT_PLAIN or the string is null; both are
			// treated as clean text.
			netRequestDTO.CurrentDataFormat = NetRequestDTO.DATAFORMAT_PLAIN;
		}
	}
	
	public void deleteAsyncRequests()
	{
		fixSQLiteDatabaseLoss();
		
		mNetRequestDAO.DeleteAsyncNetRequestDTOs();
	}
	
	public void deleteNetRequest(final String localUniqueId)
	{
		fixSQLiteDatabaseLoss();
		
		mNetRequestDAO.DeleteNetRequestById(localUniqueId);
	}
	
	public boolean deleteNetRequestsByCRUDOperation(final int crudType)
	{
		fixSQLiteDatabaseLoss();
		
		if(isDebugBuild())
		{
			// The size is read before and after, in debug builds only, to show how many rows the
			// deletes removed.
			System.out.println("NetRequestDAO : before deleting crud type requests size = " + mNetRequestDAO.GetRecordSize());
		}
		
		boolean deleteCrudRequests = mNetRequestDAO.DeleteNetRequestsByCRUDOperation(crudType);
		// Rows of CRUD type 0 are always removed as well. For example, crudType 3 deletes type 3
		// rows and then type 0 rows, and the result is true if either delete returned true.
		boolean deleteNoneCrudRequests = mNetRequestDAO.DeleteNetRequestsByCRUDOperation(0);
		
		if(isDebugBuild())
		{
			System.out.println("NetRequestDAO : after deleting crud type requests size = " + mNetRequestDAO.GetRecordSize());
		}
		
		return deleteCrudRequests || deleteNoneCrudRequests;
	}
	
	public boolean deleteNetRequestsByNetRequestType(String netRequestType)
	{
		fixSQLiteDatabaseLoss();
		
		if(isDebugBuild())
		{
			System.out.println("NetRequestDAO : before deleting request type requests size = " + mNetRequestDAO.GetRecordSize());
		}
		
		// Returns the DAO's result directly, with size logging only in debug builds.
		boolean deleteNetRequestType = mNetRequestDAO.DeleteNetRequestsByRequestType(netRequestType);
		
		if(isDebugBuild())
		{
			System.out.println("NetRequestDAO : after deleting request type requests size = " + mNetRequestDAO.GetRecordSize());
		}
		
		return deleteNetRequestType;
	}

	public boolean deleteNetRequestsByContainedObjectUniqueId(String containedObjectUniqueId)
	{
		fixSQLiteDatabaseLoss();
		
		if(isDebugBuild())
		{
			System.out.println("NetRequestDAO : before deleting containedObjectUniqueId requests size = " + mNetRequestDAO.GetRecordSize());
		}
		
		// Follows the same pattern for rows tied to one contained object.
		boolean deleteContainedObjectUniqueId = mNetRequestDAO.DeleteNetRequestsByContainedObjectUniqueId(containedObjectUniqueId);
		
		if(isDebugBuild())
		{
			System.out.println("NetRequestDAO : after deleting containedObjectUniqueId requests size = " + mNetRequestDAO.GetRecordSize());
		}
		
		return deleteContainedObjectUniqueId;
	}
	
	public void deleteAllNetRequests()
	{
		fixSQLiteDatabaseLoss();
		
		mNetRequestDAO.DeleteAll();
	}
	
	public IGenericList<NetRequestDTO> getCUDNetRequestList()
	{
		// Unlike the other request methods, this one does not re-attach the accessor before the
		// query.
		return mNetRequestDAO.GetCUDNetRequestDTOList();
	}
}
