/*
 * Carries the outcome of a network request: raw response and error bytes, a suggested file name,
 * the originating request and the response headers. clone builds a new instance field by field,
 * copying both byte arrays and calling clone on the request and on each header, which go into a
 * fresh list from the platform factory. deepClone returns that same result. equals and hashCode
 * use the same five fields and compare byte arrays by content. CRUDOperation takes no part in any
 * of these, so a clone always starts with "U".
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;

import java.util.Arrays;

public class NetResponseDTO extends DataObject implements ICloneableObject, Cloneable  {
	public static final String CLASS_NAME = NetResponseDTO.class.getName();
	private static final long serialVersionUID = 1L;
	public byte[] Response;
	public byte[] Error;
	public String SuggestedFileName;
	public NetRequestDTO NetRequest;
	public IGenericList<HttpHeaderDTO> ResponseHttpHeaderList;

	//crud operation -U/D/A
	public String CRUDOperation = "U";
	
	public NetResponseDTO() {
	}
	
	@Override
	public NetResponseDTO clone()  {
		// Fields that are null stay null in the copy rather than being given empty values.
		NetResponseDTO d = new NetResponseDTO();
		if(Response != null ) {
			d.Response = Response.clone();
		}
		if(Error != null ) {
			d.Error = Error.clone();
		}
		d.SuggestedFileName = SuggestedFileName;

	    if(NetRequest != null) {
	    	d.NetRequest = NetRequest.clone();
	    }

	    if(ResponseHttpHeaderList != null) {
	    	// A fresh list means adding or removing headers on the clone leaves the source list
	    	// unchanged, and each element is itself cloned.
	    	IGenericList<HttpHeaderDTO> HttpHeaderList = PlatformFactoryLocator.getPlatformFactory().newList();
	    	for(HttpHeaderDTO e : ResponseHttpHeaderList) {
	    		HttpHeaderList.add(e.clone());
	    	}
	    	d.ResponseHttpHeaderList = HttpHeaderList;
	    }
	    return d;
	    
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.hashCode hashes by content, matching the Arrays.equals checks in equals, so
		// objects that are equal also get equal hash codes.
		result = prime * result + ((Response == null) ? 0 : Arrays.hashCode(Response));
		result = prime * result + ((Error == null) ? 0 : Arrays.hashCode(Error));
		result = prime * result
				+ ((SuggestedFileName == null) ? 0
						: SuggestedFileName.hashCode());
		result = prime * result
				+ ((NetRequest == null) ? 0 : NetRequest.hashCode());
		result = prime
				* result
				+ ((ResponseHttpHeaderList == null) ? 0
						: ResponseHttpHeaderList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so an instance of a subclass never equals a plain
		// NetResponseDTO.
		if (getClass() != obj.getClass())
			return false;
		NetResponseDTO other = (NetResponseDTO) obj;
		if (Response == null) {
			if (other.Response != null)
				return false;
		} else if (!Arrays.equals(Response, other.Response))
			return false;
		if (Error == null) {
			if (other.Error != null)
				return false;
		} else if (!Arrays.equals(Error, other.Error))
			return false;
		if (SuggestedFileName == null) {
			if (other.SuggestedFileName != null)
				return false;
		} else if (!SuggestedFileName.equals(other.SuggestedFileName))
			return false;
		if (NetRequest == null) {
			if (other.NetRequest != null)
				return false;
		} else if (!NetRequest.equals(other.NetRequest))
			return false;
		if (ResponseHttpHeaderList == null) {
			if (other.ResponseHttpHeaderList != null)
				return false;
		} else if (!ResponseHttpHeaderList
				.equals(other.ResponseHttpHeaderList))
			return false;
		return true;
	}
	
	@Override
	public ICloneableObject deepClone() {
		return this.clone();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NetResponseDTO{");
		builder.append("SuggestedFileName='").append(SuggestedFileName).append('\'');
		builder.append(", NetRequest type =") .append(NetRequest == null ? null : NetRequest.RequestType);
		builder.append(", NetRequest Object =") .append(NetRequest == null ? null : NetRequest.ContainedObjectUniqueId);
		// new String(byte[]) decodes with the platform default charset, so the bytes are shown as
		// text whatever they contain.
		builder.append(", Error=").append(Error == null ?  null : new String(Error));
		builder.append(", Response=").append(Response != null ? new String(Response) : null);
		builder.append('}');
		return builder.toString();
	}
	
	

}
