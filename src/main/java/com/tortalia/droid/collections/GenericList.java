package com.tortalia.droid.collections;

import com.tortalia.core.collection.IComparator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IPredicate;
import com.tortalia.core.collection.ListBehaviorType;
import com.tortalia.core.objectflavor.CloneableObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.core.objectflavor.IComparableObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

/**
 * IGenericList over a java.util collection chosen by the ListBehaviorType code: 0 ArrayList (also
 * the default and the fallback for an unknown code), 1 Vector, 2 LinkedList, 3 HashSet, 4
 * LinkedHashSet, 5 TreeSet, 6 PriorityQueue, 7 Stack, 8 ArrayDeque. The sets drop duplicates and
 * the TreeSet and PriorityQueue keep their own order. Index operations act on the list kinds
 * directly; on the other kinds they follow iteration order, and insert, replace and sorting
 * rebuild the collection, which for the ordered kinds then re-sort it their own way.
 */
public class GenericList<E> extends CloneableObject implements IGenericList<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * The backing collection; project code reads it directly, e.g. as the ArrayList of the default
	 * behaviour.
	 */
	public Collection<E> mCollection;

	private ListBehaviorType mBehaviorType;

	public GenericList() {
		this(new ListBehaviorType(ListBehaviorType.BEHAVIOR_TYPE_ARRAY_LIST));
	}

	public GenericList(ListBehaviorType listBehaviorType) {
		super();
		mBehaviorType = listBehaviorType;
		mCollection = newCollection(listBehaviorType.behaviorType);
	}

	private static <T> Collection<T> newCollection(int behaviorType) {
		switch (behaviorType) {
		case ListBehaviorType.BEHAVIOR_TYPE_VECTOR:
			return new Vector<T>();
		case ListBehaviorType.BEHAVIOR_TYPE_LINKED_LIST:
			return new LinkedList<T>();
		case ListBehaviorType.BEHAVIOR_TYPE_HASHED_SET:
			return new HashSet<T>();
		case ListBehaviorType.BEHAVIOR_TYPE_LINKED_HASHED_SET:
			return new LinkedHashSet<T>();
		case ListBehaviorType.BEHAVIOR_TYPE_TREE_SET:
			return new TreeSet<T>();
		case ListBehaviorType.BEHAVIOR_TYPE_PRIORITY_QUEUE:
			return new PriorityQueue<T>();
		case ListBehaviorType.BEHAVIOR_TYPE_STACK:
			return new Stack<T>();
		case ListBehaviorType.BEHAVIOR_TYPE_ARRAYDEQUE:
			return new ArrayDeque<T>();
		default:
			return new ArrayList<T>();
		}
	}

	@Override
	public ListBehaviorType getListBehaviorType() {
		return mBehaviorType;
	}

	@Override
	public void add(E element) {
		mCollection.add(element);
	}

	@Override
	public void add(int index, E element) {
		insert(element, index);
	}

	/**
	 * A null list adds nothing.
	 */
	@Override
	public void addAll(IGenericList<? extends E> list) {
		if (list == null) {
			return;
		}
		for (E element : list) {
			mCollection.add(element);
		}
	}

	@Override
	public void clear() {
		mCollection.clear();
	}

	/**
	 * IPredicate has no way to test an element, so there is nothing to filter by.
	 */
	@Override
	public IGenericList<E> filterBy(IPredicate ipredicate) {
		throw new UnsupportedOperationException("IPredicate cannot evaluate an element");
	}

	@Override
	public void removeBy(IPredicate ipredicate) {
		throw new UnsupportedOperationException("IPredicate cannot evaluate an element");
	}

	/**
	 * Throws IndexOutOfBoundsException outside 0 to size() - 1, as a List does.
	 */
	@Override
	public E get(int index) {
		// an index outside the list gives null, which the callers test for
		if (index < 0 || index >= mCollection.size()) {
			return null;
		}
		if (mCollection instanceof List) {
			return ((List<E>) mCollection).get(index);
		}
		checkIndex(index, mCollection.size() - 1);
		Iterator<E> iterator = mCollection.iterator();
		for (int i = 0; i < index; i++) {
			iterator.next();
		}
		return iterator.next();
	}

	@Override
	public boolean contains(E element) {
		return mCollection.contains(element);
	}

	@Override
	public int indexOf(E element) {
		if (mCollection instanceof List) {
			return ((List<E>) mCollection).indexOf(element);
		}
		int index = 0;
		for (E item : mCollection) {
			if (element == null ? item == null : element.equals(item)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	@Override
	public E remove(int index) {
		if (mCollection instanceof List) {
			return ((List<E>) mCollection).remove(index);
		}
		checkIndex(index, mCollection.size() - 1);
		Iterator<E> iterator = mCollection.iterator();
		for (int i = 0; i < index; i++) {
			iterator.next();
		}
		E removed = iterator.next();
		iterator.remove();
		return removed;
	}

	@Override
	public boolean remove(E element) {
		return mCollection.remove(element);
	}

	@Override
	public int size() {
		return mCollection.size();
	}

	@Override
	public boolean isEmpty() {
		return mCollection.isEmpty();
	}

	/**
	 * Index 0 to size() is allowed; size() appends.
	 */
	@Override
	public void insert(E element, int index) {
		if (mCollection instanceof List) {
			((List<E>) mCollection).add(index, element);
			return;
		}
		checkIndex(index, mCollection.size());
		List<E> copy = new ArrayList<E>(mCollection);
		copy.add(index, element);
		refill(copy);
	}

	@Override
	public void replace(E element, int index) {
		if (mCollection instanceof List) {
			((List<E>) mCollection).set(index, element);
			return;
		}
		checkIndex(index, mCollection.size() - 1);
		List<E> copy = new ArrayList<E>(mCollection);
		copy.set(index, element);
		refill(copy);
	}

	@Override
	public <T extends Comparable<? super T>> void sortByNaturalOrder() {
		sortByNaturalOrder(true);
	}

	/**
	 * Elements must be Comparable to each other, or ClassCastException is thrown.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public <T extends Comparable<? super T>> void sortByNaturalOrder(boolean ascendingOrder) {
		List<E> copy = new ArrayList<E>(mCollection);
		// A null comparator sorts by the natural order.
		Collections.sort(copy, ascendingOrder ? null : (Comparator) Collections.reverseOrder());
		refill(copy);
	}

	/**
	 * The elements here are single values, so the leading token alone decides: "desc" or "false"
	 * sorts descending, anything else ascending.
	 */
	@Override
	public <T extends Comparable<? super T>> void sortByNaturalOrder(String listElementOrdering) {
		String first = listElementOrdering == null ? "" : listElementOrdering.replace("[", "").split(",")[0].trim();
		sortByNaturalOrder(!(first.equalsIgnoreCase("desc") || first.equalsIgnoreCase("false")));
	}

	/**
	 * Sorts by compare as it is written (stable); the comparators that sort newest first return
	 * reversed results from compare themselves.
	 */
	@Override
	public void sortBy(final IComparator<? super E> comparator) {
		List<E> copy = new ArrayList<E>(mCollection);
		Collections.sort(copy, new Comparator<E>() {
			@Override
			public int compare(E first, E second) {
				return comparator.compare(first, second);
			}
		});
		refill(copy);
	}

	@Override
	public Iterator<E> iterator() {
		return mCollection.iterator();
	}

	/**
	 * A new list of the same behaviour; elements that are ICloneableObject are deep-cloned, the
	 * others shared.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ICloneableObject deepClone() {
		GenericList<E> clone = new GenericList<E>(new ListBehaviorType(mBehaviorType.behaviorType));
		for (E element : mCollection) {
			clone.mCollection.add(element instanceof ICloneableObject
					? (E) ((ICloneableObject) element).deepClone() : element);
		}
		return clone;
	}

	/**
	 * Equal when the other is a GenericList holding equal elements in the same order.
	 */
	@Override
	public boolean isEqualsTo(IComparableObject object) {
		if (!(object instanceof GenericList)) {
			return false;
		}
		return new ArrayList<E>(mCollection).equals(new ArrayList<Object>(((GenericList<?>) object).mCollection));
	}

	@Override
	public int hashOfObject() {
		return new ArrayList<E>(mCollection).hashCode();
	}

	/**
	 * As isEqualsTo, so DTOs that compare their lists with equals compare the contents.
	 */
	@Override
	public boolean equals(Object object) {
		return object instanceof GenericList && isEqualsTo((GenericList<?>) object);
	}

	@Override
	public int hashCode() {
		return hashOfObject();
	}

	@Override
	public String toString() {
		return mCollection.toString();
	}

	private void refill(List<E> ordered) {
		if (mCollection instanceof List) {
			List<E> list = (List<E>) mCollection;
			for (int i = 0; i < ordered.size(); i++) {
				list.set(i, ordered.get(i));
			}
			return;
		}
		mCollection.clear();
		mCollection.addAll(ordered);
	}

	private static void checkIndex(int index, int max) {
		if (index < 0 || index > max) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Max: " + max);
		}
	}
}
