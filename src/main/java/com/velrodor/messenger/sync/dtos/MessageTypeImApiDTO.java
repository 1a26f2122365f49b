package com.velrodor.messenger.sync.dtos;

/**
 *	Built for Communication with Business Apps 
 */
public class MessageTypeImApiDTO extends MessageTypedDTO {

	private static final long serialVersionUID = 1L;
	public static final String CLASS_NAME = MessageTypeImApiDTO.class.getName();
	
	public String typeData; // A JSONified object data
	public String typeClass;

	/**
	 * To update multiple instances of the same message windows, a property is set to update one instance without having
	 * to update others
	 */
	public boolean overwriteEarlierIdenticalMessage;


	public MessageTypeImApiDTO() {
		this.CRUDOperation = "U";
	}

	/** {@inheritDoc} */
	@Override
	public MessageTypeImApiDTO newEmptyTypedDTO() {
		return new MessageTypeImApiDTO();
	}


	/** {@inheritDoc} */
	@Override
	public MessageTypeImApiDTO deepClone() {
		MessageTypeImApiDTO clone = new MessageTypeImApiDTO();
		// super.deepClone fills the base fields into this clone first. typeData, typeClass and
		// overwriteEarlierIdenticalMessage are added on top of them here.
		super.deepClone(clone);
		
		clone.typeData = typeData;
		clone.typeClass = typeClass;
		clone.overwriteEarlierIdenticalMessage = overwriteEarlierIdenticalMessage;
		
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

		MessageTypeImApiDTO that = (MessageTypeImApiDTO) o;

		// Equality adds only typeData to the base comparison, and typeClass and
		// overwriteEarlierIdenticalMessage take no part. hashCode uses the same fields.
		return typeData != null ? typeData.equals(that.typeData)
				: that.typeData == null;
	}


	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (typeData != null ? typeData.hashCode() : 0);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "MessageTypeImDTO{CRUDOperation='" + CRUDOperation + '\'' + ", body='" + typeData
				+ "'" + ", attachment_list=" + attachment_list + '}';
	}
}
