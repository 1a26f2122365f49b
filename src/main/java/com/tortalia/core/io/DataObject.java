/*
 * Base for event-capable data beans that validate themselves: each check helper tests a value and,
 * when the test fails, appends the given field name to mMandatoryFields, so a caller can read
 * which fields were missing. Subclasses override isMandatoryDataMissing to run those helpers and
 * loadCustomTransientProperties to fill their own transient lists. The constructor builds all
 * three lists through the platform factory before calling that hook. Equality, hashing and
 * stringify fall back to equals, hashCode and toString.
 */
package com.tortalia.core.io;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.core.objectflavor.IComparableObject;

public abstract class DataObject implements  IEvent {

	public final static String CLASS_NAME = "com.tortalia.core.io.DataObject";

	private static final long serialVersionUID = 1L;


	public transient IWeakReference<?> tag;

	/**
	 * Names of failed fields. Each failing check appends to it, and this class never clears it, so
	 * results build up across calls.
	 */
	public transient IGenericList<String> mMandatoryFields;

	public transient IGenericList<IWeakReference<?>> tagList;


	public transient IGenericList<String> customTransientProperties;

	@Override
	public boolean isEqualsTo(IComparableObject comparisonObj) {
		return this.equals(comparisonObj);
	}

	@Override
	public int hashOfObject() {
		return this.hashCode();
	}

	@Override
	public boolean isInstanceOf(Class<?> className) {
		// A null class gives false instead of throwing.
		if(className == null) {
			return false;
		}
		// isAssignableFrom makes subclasses of the given class match too.
		return className.isAssignableFrom(this.getClass());
	}

	@Override
	public String getClassName() {
		return this.getClass().getName();
	}

	@Override
	public String stringify(){
		return this.toString();
	}




	public DataObject()
	{

		// These lists must exist before the hook runs. An override still runs before the
		// subclass's own field initializers.
		mMandatoryFields 			= PlatformFactoryLocator.getPlatformFactory().newList();
		tagList						= PlatformFactoryLocator.getPlatformFactory().newList();
		customTransientProperties 	= PlatformFactoryLocator.getPlatformFactory().newList();

		this.loadCustomTransientProperties();

	}

	public boolean isOutOfRange(int field, int min, int max,String fieldName) {
		// The bounds are inclusive: with min 1 and max 12, 0 and 13 are out, while 1 and 12 pass.
		boolean out = field < min || field > max;
		if (out == true) {
			mMandatoryFields.add(fieldName);

		}
		return out;

	}

	public boolean isLessThan(final double field,
								 final double threshold,
								 final String fieldName) {
		final boolean out = field < threshold;
		if (out == true) {
			mMandatoryFields.add(fieldName);

		}
		return out;

	}



	public <T> boolean isEmpty(IGenericList<T> list, String fieldName) {

		boolean dataMissing = ((null == list) ||
				(list.isEmpty()));

		if (dataMissing == true) {

			this.mMandatoryFields.add(fieldName);
		}
		else
		{
			//the first element decides whether the list holds beans that may have some data missing
			T first = list.get(0);
			// Only the first element's type is tested, yet every element below is cast to
			// DataObject.
			if(PlatformFactoryLocator.getPlatformFactory().isObjectOfType(first, DataObject.class))
			{
				IStringBuilder str 				= PlatformFactoryLocator.getPlatformFactory().newStringBuilder();
				IGenericList<String> errorList 	= PlatformFactoryLocator.getPlatformFactory().newList();
				int count 						= 0;
				IGenericList<T> removeList		= PlatformFactoryLocator.getPlatformFactory().newList();
				for(T t : list)
				{
					DataObject bt = (DataObject) t;
					boolean isMandatoryFieldsMissing = bt.isMandatoryDataMissing();
					if(isMandatoryFieldsMissing)
					{
						for(String fields : bt.mMandatoryFields)
						{
							str = PlatformFactoryLocator.getPlatformFactory().newStringBuilder();
							// For example, fieldName "items" with element 2 missing "name" records
							// "items[2].name".
							errorList.add(str.appendString(fieldName).
									appendString("[").appendInt(count).
									appendString("].").appendString(fields).stringify());
						}
						// Failing elements are collected here and removed after the loop, not
						// while iterating over the list.
						removeList.add(t);
					}
					dataMissing |= isMandatoryFieldsMissing;
					count++;
				}

				for(T t1 : removeList)
				{
					// This changes the caller's list: every invalid element is dropped from it.
					list.remove(t1);
				}


				// The list's own name comes first, followed by the element-level paths.
				if(dataMissing == true)
				{
					this.mMandatoryFields.add(fieldName);
					this.mMandatoryFields.addAll(errorList);
				}
			}

		}
		return dataMissing;
	}

	public boolean isEmpty(String field, String fieldName) {

		boolean dataMissing = PlatformFactoryLocator.getPlatformFactory().getStringUtils().isNullOrEmpty(field);
		if (dataMissing == true) {

			this.mMandatoryFields.add(fieldName);
		}
		return dataMissing;
	}



	/**
	 * A nested bean's own missing names stay in its list; only fieldName is recorded here.
	 */
	public boolean isEmpty(DataObject data, String fieldName) {

		/*
		 * a null object or one with mandatory data missing both count as missing data
		 */
		boolean dataMissing = ((null == data) || (data.isMandatoryDataMissing()));
		if (dataMissing == true) {

			this.mMandatoryFields.add(fieldName);
		}

		return dataMissing;
	}


	/**
	 * These two overloads only test the value and record nothing.
	 */
	public <T> boolean isEmpty(IGenericList<T> list) {

		return ((null == list) ||
				(list.isEmpty()));
	}

	public boolean isEmpty(String field) {

		return PlatformFactoryLocator.getPlatformFactory().getStringUtils().isNullOrEmpty(field);
	}



	/**
	 * The default reports nothing missing.
	 */
	public boolean isMandatoryDataMissing() {

		//Define each object's mandatory data validation here
		//do override in the sub class and check for the mandatory field

		return false;
	}







	public void loadCustomTransientProperties()
	{

	}



}
