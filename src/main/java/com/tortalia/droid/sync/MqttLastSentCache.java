/*
 * Keeps a short per-topic history of sent payloads so that a later payload can be matched against
 * it. put appends a payload to the topic's list and drops the oldest entry. contains compares byte
 * content and removes the first match it finds.
 */
package com.tortalia.droid.sync;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Simple per-topic cache of recently sent messages, used to detect duplicate sends.
 * A matched message is removed from the cache.
 * */
public class MqttLastSentCache {
	private int maxEntriesPerTopic;
	private ConcurrentHashMap<String, CopyOnWriteArrayList<byte[]>> cacheByTopic = 
		new ConcurrentHashMap<String, CopyOnWriteArrayList<byte[]>>();
	
	public MqttLastSentCache(int maxEntriesPerTopic) {
		this.maxEntriesPerTopic = maxEntriesPerTopic;
	}
	
	public void put(String topic, byte[] message){
	    CopyOnWriteArrayList<byte[]> messages = cacheByTopic.get(topic);
	    if (messages == null){
	        // putIfAbsent followed by get means threads racing on a new topic all end up appending
	        // to the same list.
	        cacheByTopic.putIfAbsent(topic, new CopyOnWriteArrayList<byte[]>());
	        messages = cacheByTopic.get(topic);
	    }
	    messages.add(message);
	    // With a limit of 3, the third put makes the size 3 and removes the head, so 2 entries
	    // remain.
	    if (messages.size() >= maxEntriesPerTopic){
	        messages.remove(0);
	    }
	}
	
	public boolean contains(String topic, byte[] message){
	    boolean contains = false;
	    CopyOnWriteArrayList<byte[]> messages = cacheByTopic.get(topic);
	    if (messages != null && messages.size() > 0){
	        int index = -1;
	        for (byte[] msg : messages){ 
	            // Arrays.equals compares content, so a different array holding the same bytes
	            // still matches.
	            contains = Arrays.equals(msg, message);
	            index++; 
	            if (contains){
	                // Removal happens while the loop iterates a snapshot, so it does not disturb
	                // the loop; the match is consumed, and a second contains call for the same
	                // bytes fails unless they were put again.
	                messages.remove(msg);
	                break;
	            }
	        }
	    }
	    return contains;
	}
	
}
