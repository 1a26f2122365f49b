/*
 * Builds the type-to-class table once when the class loads and serves it to
 * MessageTypeEnricher.enrichMessageDTO, which parses content JSON into the returned class.
 */
package com.velrodor.messenger.sync.enricher;

import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImApiDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImDTO;
import com.velrodor.messenger.sync.dtos.MessageTypePostDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeSystemDTO;
import com.velrodor.messenger.sync.dtos.MessageTypedDTO;

/**
 * Maps message_type to the class its content JSON is parsed into. Types IM, POST, SYSTEM and IM_API
 * are registered here; put adds or replaces others.
 */
public class MessageTypeConfig {
	/**
	 * Shared static table; put changes it for all later get calls.
	 */
	private static IGenericMap<Integer, Class<? extends MessageTypedDTO>> messageTypeClasses;
	
	static {
		messageTypeClasses = MobilePlatformFactoryLocator.getMobilePlatformFactory().newMap();
		
		messageTypeClasses.put(MessageDTO.MESSAGE_TYPE_IM, MessageTypeImDTO.class);
		messageTypeClasses.put(MessageDTO.MESSAGE_TYPE_POST, MessageTypePostDTO.class);
		messageTypeClasses.put(MessageDTO.MESSAGE_TYPE_SYSTEM, MessageTypeSystemDTO.class);
		messageTypeClasses.put(MessageDTO.MESSAGE_TYPE_IM_API, MessageTypeImApiDTO.class);
	}
	
	/**
	 * Replaces any class already registered for the type.
	 */
	public static void put(int pMessageType, Class<? extends MessageTypedDTO> pDataClass) throws VanilaException {
		messageTypeClasses.put(Integer.valueOf(pMessageType), pDataClass);
	}
	
	/**
	 * Unknown types throw VanilaException; enrichMessageDTO catches and prints it, leaving the
	 * message unparsed. Because 3 is redirected, a class put under 3 is never returned.
	 */
	public static Class<? extends MessageTypedDTO> get(int pMessageType) throws VanilaException {
		// type 3 is looked up as 101
		if(pMessageType == 3) {
			pMessageType = 101;
			System.out.println("MessageTypeConfig : get 3 -> 101");
		}
		if(!messageTypeClasses.containsKey(Integer.valueOf(pMessageType))) 
			throw new VanilaException("Unsupported Message Type");
		return messageTypeClasses.get(Integer.valueOf(pMessageType));
	}	
}
