/*
 * Adds a raw iCalendar string to the post typed DTO; newEmptyTypedDTO returns a blank instance of
 * this subclass rather than of the post type.
 */
package com.velrodor.messenger.sync.dtos;

/**
 *  Post message carrying iCalendar data
 */
public class MessageTypeICalDTO extends MessageTypePostDTO {

	private static final long serialVersionUID = 1L;
	public static final String CLASS_NAME = MessageTypeICalDTO.class.getName();
	
	/**
	 * Raw iCalendar data
	 */
	public String rfc5546FormatRawData;
	

	public MessageTypeICalDTO() {
		this.CRUDOperation = "U";
	}

	/** {@inheritDoc} */
	@Override
	public MessageTypeICalDTO newEmptyTypedDTO() {
		return new MessageTypeICalDTO();
	}
}
