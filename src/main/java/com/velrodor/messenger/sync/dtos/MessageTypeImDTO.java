/*
 * Person-to-person typed payload that adds body text to MessageTypedDTO; deepClone, equals and
 * hashCode each run the base-class version first and then add body on top.
 */
package com.velrodor.messenger.sync.dtos;

/**
 *  Meant for person to person communication
 */
public class MessageTypeImDTO extends MessageTypedDTO {

	private static final long serialVersionUID = 1L;
	public static final String CLASS_NAME = MessageTypeImDTO.class.getName();
	
	public String body;

	public MessageTypeImDTO() {
		this.CRUDOperation = "U";
	}

	/** {@inheritDoc} */
	@Override
	public MessageTypeImDTO newEmptyTypedDTO() {
		return new MessageTypeImDTO();
	}


	/** {@inheritDoc} */
	@Override
	public MessageTypeImDTO deepClone() {
		MessageTypeImDTO clone = new MessageTypeImDTO();
		// The inherited one-argument deepClone fills the base fields into the new instance; only
		// body is copied below.
		super.deepClone(clone);
		
		clone.body = body;
		
		return clone;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// Base-class fields must match first; equal bodies alone are not enough.
		if (!super.equals(o))
			return false;

		MessageTypeImDTO that = (MessageTypeImDTO) o;

		return body != null ? body.equals(that.body) : that.body == null;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Example: base hash 5 with a null body gives 5 * 31 + 0 = 155.
		result = 31 * result + (body != null ? body.hashCode() : 0);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "MessageTypeImDTO{CRUDOperation='" + CRUDOperation + '\'' + ", body='" + body
				+ "'" + ", attachment_list=" + attachment_list + '}';
	}
}
