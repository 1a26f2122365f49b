/*
 * Names a folder by name and path and holds its attachment list. equals and hashCode use only name
 * and path, ignoring the attachments and the CRUD marker, so two folders with the same name and
 * path but different contents are equal.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class FolderDTO extends DataObject{
	
	public static final String CLASS_NAME = FolderDTO.class.getName();
	
	private static final long serialVersionUID = 1L;
	
	public String name;		
	public String path;
	public IGenericList<AttachmentDTO> attachmentList;
	
	// U:update, D:deleted
	public String CRUDOperation		= "U";	
		

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		FolderDTO folderDTO = (FolderDTO) o;

		if (name != null ? !name.equals(folderDTO.name) : folderDTO.name != null) {
			return false;
		}
		return !(path != null ? !path.equals(folderDTO.path) : folderDTO.path != null);

	}

	@Override public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (path != null ? path.hashCode() : 0);
		return result;
	}

	@Override public String toString() {
		// attachmentList is appended through its own toString, so a long list gives a long string;
		// a null list prints as null.
		return "FolderDTO [name=" + name + ", path=" + path + ", attachmentList="
				+ attachmentList + "]";
	}	

}
