package com.tortalia.core.collection;

import com.tortalia.core.objectflavor.ICloneableObject;

/**
 * 
 * This interface represents a list 
 
 *
 * @param <E> type of the elements in this list.
 */
public interface IGenericList<E> extends ICloneableObject,Iterable<E> {

	/**
	 * 
	 * @return Type of Behavior this list will represent
	 */
	public ListBehaviorType getListBehaviorType();

	/**
	 * Appends the specified element at the end of the list
	 * @param element element 	element to be appended to this list. May be null, if the underlying implementation supports null elements 
	 */
	public void add(E element);
	
	/**
	 * Inserts the specified element at the specified position in this list. Shifts the element currently at that position (if any) and any subsequent elements to the right (adds one to their indices). 
	 * @param index index 	at which the specified element is to be inserted
	 * @param element element 	element to be inserted. May be null, if the underlying implementation supports null elements
	 */
	public void add(int index, E element);

	/**
	 * Appends all of the elements in the specified list to the end of this list. 
	 * @param list list 	containing list of elements to be added to this list. May be null, if the underlying implementation supports null elements.
	 */
	public void addAll(IGenericList<? extends E> list);
	
	/**
	 * Removes all of the elements from this list.
	 */
	public void clear();
	
	/**
	 * Returns a new list of elements that qualify for the IPredicate from this list
	 * @param ipredicate predidate 	which is to be used to filter the elements.
	 * @return a new list which will contain only those elements which satisfy the predicate criterion from this list
	 */
	public IGenericList<E> filterBy(IPredicate ipredicate);
	
	/**
	 * Returns the element at the specified position in this list. 
	 * @param index index 	of element to return
	 * @return the element at the specified position in this list.
	 */
	public E get(int index);
	
	/**
	 * 
	 * @param element element 	element whose presence in this list is to be tested. May be null, if the underlying implementation supports null elements.
	 * @return true if this list contains the specified element
	 */
	public boolean contains(E element);
	
	/**
	 * Returns the index in this list of the first occurrence of the specified element, or -1 if this list does not contain this element. 
	 * @param element element 	element to search for.
	 * @return the index in this list of the first occurrence of the specified element, or -1 if this list does not contain this element.
	 */
	public int indexOf(E element);

	
	/**
	 * Removes the element at the specified position in this list (optional operation). Shifts any subsequent elements to the left (subtracts one from their indices). Returns the element that was removed from the list. 
	 * @param index index 	the index of the element to be removed
	 * @return removed element
	 */
	public E remove(int index);
	
	/**
	 * Removes the first occurrence of the specified element from this list, if it is present (optional operation). 
	 * @param element element 	element to be removed from this list, if present. May be null, if the underlying implementation supports null elements.
	 * @return true if this list contained the specified element.
	 */
	public boolean remove(E element);
	
	/**
	 * Removes those elements from this list which qualify for the given predicate
	 * @param ipredicate predicate which is used to remove elements
	 */
	public void removeBy(IPredicate ipredicate);
	
	/**
	 * 
	 * @return the size of this list
	 */
	public int size();
	
	/**
	 * 
	 * @return true if this list is empty
	 */
	public boolean isEmpty();

	
	/**
	 * Inserts the specified element in the list at the specified index position.
	 * @param element element 	element to be inserted. May be null, if the underlying implementation supports null elements.
	 * @param index index 		particular index position where element should be inserted
	 */
	public void insert(E element,int index);

	
	
	/**
	 * Replace the element at the specified position in this list with the  element. 
	 * @param element element 	element to be stored at the specified position. May be null, if the underlying implementation supports null elements.
	 * @param index index 		index of the element to replace
	 */
	public void replace(E element,int index);
	
	
	/**
	 * Performs natural order sorting on the list with ascending order
	 */
	public <T extends Comparable<? super T>> void sortByNaturalOrder();
	
	
	/**
	 * Performs natural order sorting
	 * @param ascendingOrder every element order type (Ascending or Descending)
	 */
	public <T extends Comparable<? super T>> void sortByNaturalOrder(boolean ascendingOrder);
	
	/**
	 * Performs natural order sorting on the list with provided order information
	 * @param listElementOrdering special format with which each element's ASC or DESC order can be specified
	 * 							will be a string in the special format like [asc|desc,false|true] <br>
	 * 							asc There is atleast one element to sort by in the ascending order <br>
	 * 							desc There is atleast one element to sort by in the descending order <br>
	 * 							false means descending order <br>
	 * 							true means ascending order <br>
	 */
	public <T extends Comparable<? super T>> void sortByNaturalOrder(String listElementOrdering);
	
	
	
	/**
	 * Sorts this list with the given comparator. The bound ? super E also accepts a comparator
	 * written for a supertype of the elements. The comparator's ascendingOrder result states the
	 * intended direction, so one compare method can serve both directions.
	 */
	public void sortBy(IComparator<? super E> comparator);
}
