package com.tortalia.droid.job;

import com.tortalia.mobile.job.IPrioritable;

import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one FIFO queue per priority value. Queues are drained in ascending numeric order, so
 * priority 0 is served before 4.
 */
public class ConcurrentPriorityQueue<T extends IPrioritable> implements Iterable<T> {

	private ConcurrentHashMap<Integer, Queue<T>> queuesByPriority = new ConcurrentHashMap<Integer, Queue<T>>();
	
	// Known priorities, kept in ascending order
	private CopyOnWriteArrayList<Integer> priorities = new CopyOnWriteArrayList<Integer>();
	
	
	/**
	 * Appends the specified element to the tail of the queue for its priority.
	 */
	public void add(T obj)
	{
		Integer priority = obj.getPriority();
		Queue<T> queue = queuesByPriority.get(priority);
		if (queue == null)
		{
			Queue<T> created = new ConcurrentLinkedQueue<T>();
			
			queue = queuesByPriority.putIfAbsent(priority, created);
			if (queue == null) queue = created;
			
			priorities.addIfAbsent(priority); //should be in order to be iterated for polling.
			if (priorities.size() > 1)
			{
				try
				{
					// If sorting fails, the exception is only printed, and the priorities keep the
					// order in which they were added.
					Collections.sort(this.priorities);
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		queue.add(obj);
	}
	/**
	 * Retrieves and removes the head of the first non-empty priority queue, or returns null if all are empty.
	 */
	public T poll()
	{
		T item = null;
		// Priorities are walked in ascending order. The first non-empty queue supplies the item,
		// and order is FIFO within a priority.
		for(Integer priority : priorities)
		{
			Queue<T> queue = queuesByPriority.get(priority);
			if (queue != null && queue.size() != 0)
			{
				item = queue.poll();
				if (item != null) break;
			}
		}

		return item;
	}

	/**
	 * Retrieves, but does not remove, the head of the first non-empty priority queue, or returns null if all are empty.
	 */
	public T peek()
	{
		T item = null;
		for(Integer priority : priorities)
		{
			Queue<T> queue = queuesByPriority.get(priority);
			if (queue.size() != 0)
			{
				item = queue.peek();
				break;
			}
		}
		return item;
	}
	
	/**
	 * Retrieves and removes the head of the first non-empty priority queue, or returns null if all are empty.
	 */
	public T remove()
	{
		T item = null;
		for(Integer priority : priorities)
		{
			Queue<T> queue = queuesByPriority.get(priority);
			if (queue.size() != 0)
			{
				// Like poll, this returns null when every queue is empty rather than throwing.
				item = queue.poll();
				if (item != null) break;
			}
		}
		return item;
	}

	/**
	 * Returns true if any of the priority queues contains the given element.
	 */
	public boolean contains(T obj1)
	{
		boolean result = false;
		
		for (Integer priority : priorities)
		{
			Queue<T> queue = queuesByPriority.get(priority);
			
			if (queue.size() == 0) continue;
			
			result = queue.contains(obj1);
			
			if (result == true)
			{
				break;
			}
			
		}
		return result;
	}
	
	/**
	 * Returns the number of elements in all combined sets of priority queues.
	 */
	public int size()
	{
		int size = 0;

		for(Integer priority : priorities)
		{
			// This sums each queue in turn, so it is not an atomic count while other threads add
			// or poll.
			size += queuesByPriority.get(priority).size();
		}
		return size;
	}

	/**
	 * Returns an iterator over all the elements contained in all combined sets
	 */
	@Override
	public Iterator<T> iterator()
	{
		// This is a snapshot copy, ordered by priority and then FIFO. Removing through the
		// iterator leaves this queue unchanged.
		Queue<T> combinedQueue = new ConcurrentLinkedQueue<T>();

		for(Integer priority : priorities)
		{
			Queue<T> queue = queuesByPriority.get(priority);

			combinedQueue.addAll(queue);
		}
		return combinedQueue.iterator();
	}
	
    public void clear()
    {
        // Queues stay registered, so a concurrent add or poll never meets a priority without one.
        for (Queue<T> queue : queuesByPriority.values())
        {
            queue.clear();
        }
    }

}
