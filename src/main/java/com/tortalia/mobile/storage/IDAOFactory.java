/*
 * Contract for a factory that supplies file-backed lookup DAOs and also listens for SQLite open
 * and close events.
 */
package com.tortalia.mobile.storage;

import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.IVanilaObject;

public interface IDAOFactory extends IVanilaObject, ISqliteOpenListener {

	public abstract <T extends DataObject> LookUpDAO<T> getLookUpDAO(String className, String fileName);

	public abstract boolean isDAOIntegrityOK();

	public abstract void reset();

	public abstract ISyncStatsDAO getSyncStatsDAO();

}
