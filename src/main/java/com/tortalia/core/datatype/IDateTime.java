package com.tortalia.core.datatype;

import com.tortalia.core.objectflavor.ICloneableObject;

/**
 * Date and Time implementation
 
 *
 */
public interface IDateTime extends ICloneableObject{

	/**
	 * 
	 * @param with IDateTime instance to compare
	 * @return difference in seconds as long
	 */
	public long getDifferenceInSeconds(IDateTime with);

	/**
	 * Milliseconds as a long, so values past the int range are kept whole.
	 */
	public long getTimeInMilliseconds();

	 /**
	  * Replaces the stored instant with the given milliseconds.
	  */
	 public void setTimeInMilliseconds(long timeInMilliseconds);

}
