/*
 * Two calls bracket a transaction: startTransaction begins it and commitTransaction commits it.
 */
package com.tortalia.mobile.storage;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface ITransactionHandler extends IVanilaObject{

	void startTransaction();

	void commitTransaction();

}
