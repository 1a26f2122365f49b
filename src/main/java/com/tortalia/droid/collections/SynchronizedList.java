/*
 * Guards an IGenericList with the view's own monitor. Each list operation takes the lock, calls
 * the same method on the current list and returns its result. Only calls made through this view
 * are ordered against each other; reading the list with list(), or holding it elsewhere, skips the
 * lock. replace(T) and foreach run loops of their own inside the lock, and isEqualsTo unwraps
 * another view before comparing.
 */
package com.tortalia.droid.collections;

import com.tortalia.core.collection.IComparator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IPredicate;
import com.tortalia.core.collection.ISynchronizedList;
import com.tortalia.core.collection.ListBehaviorType;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.core.objectflavor.IComparableObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A view of a list that runs every operation locked on the view. The list itself is not copied, so
 * changes through the view show in it; setList points the view at another list. iterator()
 * walks a snapshot taken under the lock; foreach walks the list itself while holding it.
 */
public class SynchronizedList<T> implements ISynchronizedList<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Apart from the constructor, read and written only inside synchronized blocks, so a setList
	 * is seen by every later call.
	 */
	private IGenericList<T> mList;

	public SynchronizedList(IGenericList<T> list) {
		mList = list;
	}

	@Override
	public void setList(IGenericList<T> iGenericList) {
		synchronized (this) {
			mList = iGenericList;
		}
	}

	@Override
	public IGenericList<T> list() {
		// Hands out the list itself; whatever the caller then does with it runs without this lock.
		synchronized (this) {
			return mList;
		}
	}

	/**
	 * Stops at the first callback that returns true.
	 */
	@Override
	public void foreach(LoopItemCallback<T> callback) {
		// The callback runs while the lock is held, so other threads wait until the loop ends.
		// Adding or removing through this view inside the callback changes the list under the
		// running iterator; on an ArrayList-backed list, the next step then throws
		// ConcurrentModificationException.
		synchronized (this) {
			for (T item : mList) {
				if (callback.item(item)) {
					break;
				}
			}
		}
	}

	/**
	 * Puts the object in place of the first element that matches it: by isEqualsTo when both are
	 * IComparableObject, else by equals. Nothing changes when none matches.
	 */
	@Override
	public void replace(T t) {
		synchronized (this) {
			// Counts positions in iteration order, which is the order the index of
			// replace(element, index) refers to.
			int index = 0;
			for (T item : mList) {
				if (matches(item, t)) {
					mList.replace(t, index);
					// Returns at once, so the loop never steps on after the list has changed.
					return;
				}
				index++;
			}
		}
	}

	private static boolean matches(Object item, Object t) {
		// Null matches only null: (null, null) is true, (null, x) is false.
		if (item == null || t == null) {
			return item == t;
		}
		// isEqualsTo is used only when both sides are IComparableObject; a mix falls back to
		// equals.
		if (item instanceof IComparableObject && t instanceof IComparableObject) {
			return ((IComparableObject) item).isEqualsTo((IComparableObject) t);
		}
		return item.equals(t);
	}

	@Override
	public ListBehaviorType getListBehaviorType() {
		synchronized (this) {
			return mList.getListBehaviorType();
		}
	}

	@Override
	public void add(T element) {
		synchronized (this) {
			mList.add(element);
		}
	}

	@Override
	public void add(int index, T element) {
		synchronized (this) {
			mList.add(index, element);
		}
	}

	@Override
	public void addAll(IGenericList<? extends T> list) {
		synchronized (this) {
			mList.addAll(list);
		}
	}

	@Override
	public void clear() {
		synchronized (this) {
			mList.clear();
		}
	}

	@Override
	public IGenericList<T> filterBy(IPredicate ipredicate) {
		synchronized (this) {
			return mList.filterBy(ipredicate);
		}
	}

	@Override
	public T get(int index) {
		synchronized (this) {
			return mList.get(index);
		}
	}

	@Override
	public boolean contains(T element) {
		synchronized (this) {
			return mList.contains(element);
		}
	}

	@Override
	public int indexOf(T element) {
		synchronized (this) {
			return mList.indexOf(element);
		}
	}

	@Override
	public T remove(int index) {
		synchronized (this) {
			return mList.remove(index);
		}
	}

	@Override
	public boolean remove(T element) {
		synchronized (this) {
			return mList.remove(element);
		}
	}

	@Override
	public void removeBy(IPredicate ipredicate) {
		synchronized (this) {
			mList.removeBy(ipredicate);
		}
	}

	@Override
	public int size() {
		synchronized (this) {
			return mList.size();
		}
	}

	@Override
	public boolean isEmpty() {
		synchronized (this) {
			return mList.isEmpty();
		}
	}

	@Override
	public void insert(T element, int index) {
		synchronized (this) {
			mList.insert(element, index);
		}
	}

	@Override
	public void replace(T element, int index) {
		synchronized (this) {
			mList.replace(element, index);
		}
	}

	@Override
	public <C extends Comparable<? super C>> void sortByNaturalOrder() {
		synchronized (this) {
			mList.sortByNaturalOrder();
		}
	}

	@Override
	public <C extends Comparable<? super C>> void sortByNaturalOrder(boolean ascendingOrder) {
		synchronized (this) {
			mList.sortByNaturalOrder(ascendingOrder);
		}
	}

	@Override
	public <C extends Comparable<? super C>> void sortByNaturalOrder(String listElementOrdering) {
		synchronized (this) {
			mList.sortByNaturalOrder(listElementOrdering);
		}
	}

	@Override
	public void sortBy(IComparator<? super T> comparator) {
		synchronized (this) {
			mList.sortBy(comparator);
		}
	}

	@Override
	public Iterator<T> iterator() {
		synchronized (this) {
			// Copied under the lock, so the returned iterator sees none of the later changes, and
			// removing through it touches only the copy.
			ArrayList<T> snapshot = new ArrayList<T>();
			for (T item : mList) {
				snapshot.add(item);
			}
			return snapshot.iterator();
		}
	}

	/**
	 * A new synchronized view over a deep clone of the list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ICloneableObject deepClone() {
		synchronized (this) {
			// The clone has its own monitor, so it is locked apart from this view.
			return new SynchronizedList<T>((IGenericList<T>) mList.deepClone());
		}
	}

	@Override
	public boolean isEqualsTo(IComparableObject obj) {
		// The other view's list is read under that view's lock, which is released before this one
		// is taken. So two views comparing each other at once never wait for a lock while holding
		// their own.
		IComparableObject other = obj instanceof SynchronizedList ? ((SynchronizedList<?>) obj).list() : obj;
		synchronized (this) {
			return mList.isEqualsTo(other);
		}
	}

	@Override
	public boolean isInstanceOf(Class<?> clazz) {
		return clazz != null && clazz.isAssignableFrom(getClass());
	}

	@Override
	public int hashOfObject() {
		synchronized (this) {
			return mList.hashOfObject();
		}
	}

	@Override
	public String getClassName() {
		return getClass().getName();
	}

	@Override
	public String stringify() {
		synchronized (this) {
			return mList.stringify();
		}
	}
}
