/*
 * Extends the IM payload with location entries and a list of recipient strings; deepClone copies
 * both lists, and equals and hashCode add both lists after the IM body and base fields.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.collections.GenericList;

public class MessageTypeImLocationDTO extends MessageTypeImDTO {

	private static final long serialVersionUID = 1L;
	public static final String CLASS_NAME = MessageTypeImLocationDTO.class.getName();
	
	public IGenericList<LocationDTO> location_list;
	/**
	 * Can be a list of any of the UserDomainTypesDTO
	 */
	public IGenericList<String> to_recipient_list;

	public MessageTypeImLocationDTO() {
		this.CRUDOperation = "U";
	}

	/** {@inheritDoc} */
	@Override
	public MessageTypeImLocationDTO newEmptyTypedDTO() {
		return new MessageTypeImLocationDTO();
	}


	/** {@inheritDoc} */
	@Override
	public MessageTypeImLocationDTO deepClone() {
		MessageTypeImLocationDTO clone = new MessageTypeImLocationDTO();
		super.deepClone(clone);
		// body is set here because the inherited one-argument deepClone runs, not
		// MessageTypeImDTO.deepClone().
		clone.body = body;
		
		// A null list stays null in the clone instead of becoming empty.
		if(location_list != null) {
			clone.location_list = (IGenericList<LocationDTO>) location_list.deepClone();
		}

		if(to_recipient_list != null) {
			// A new GenericList holds the same strings, so adding to or removing from the clone's
			// recipients leaves the original list unchanged.
			clone.to_recipient_list = new GenericList<String>();
			clone.to_recipient_list.addAll(to_recipient_list);
		}

		return clone;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		MessageTypeImLocationDTO that = (MessageTypeImLocationDTO) o;

		if (location_list != null ? !location_list.equals(that.location_list)
				: that.location_list != null)
			return false;
		return to_recipient_list != null ? to_recipient_list.equals(that.to_recipient_list)
				: that.to_recipient_list == null;

	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (location_list != null ? location_list.hashCode() : 0);
		// Example: base 2 with both lists null gives (2 * 31 + 0) * 31 + 0 = 1922.
		result = 31 * result + (to_recipient_list != null ? to_recipient_list.hashCode() : 0);
		return result;
	}
}
