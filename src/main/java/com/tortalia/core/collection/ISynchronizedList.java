package com.tortalia.core.collection;

/**
 * Synchronized list
 
 *
 * @param <T> type of object stored in this list
 */
public interface ISynchronizedList<T> extends IGenericList<T>{


	/**
	 * Callback type for foreach, called once per element until a call returns true.
	 */
	public static interface LoopItemCallback<T>{
		
		/**
		 * 
		 *  callback invoked by the foreach api
		 * @param t
		 * @return if the return value is false, continue with the iterative loop else
		 * 			stop the looping and move out
		 */
		public boolean item(T t);

	}

	/**
	 * Replace the underlying IGenericList with the supplied list
	 * @param iGenericList
	 */
	public void setList(IGenericList<T> iGenericList);
	
	/**
	 * 
	 * @return underlying list
	 */
	public IGenericList<T> list();

	/**
	 * Iterates and execute the item's method of callback
	 * @param callback
	 */
	public void foreach(LoopItemCallback<T> callback );
	
	/**
	 * Replaces the given Object
	 * @param t
	 */
	public void replace(T t);

}
