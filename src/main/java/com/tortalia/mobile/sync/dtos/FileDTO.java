/*
 * Describes one file by name, URI, size, MIME type and last-modified value. Further FileDTO
 * entries can nest in file_list to form a tree.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

@SuppressWarnings(value = {"unchecked"})
public class FileDTO extends DataObject {

    // transient keeps CRUDOperation out of Java serialization, but toString still prints it.
    public transient String CRUDOperation = "U";

    public final static String CLASS_NAME = FileDTO.class.getName();

    public String fileName;
    public String fileUri;
    public long fileSize;
    public String mimeType;
    public long lastModified;

    public IGenericList<FileDTO> file_list;

    // file_list is not printed, so nested entries never appear in this text.
    @Override
    public String toString() {
        return "FileDTO{" +
                "CRUDOperation='" + CRUDOperation + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileUri='" + fileUri + '\'' +
                ", fileSize=" + fileSize +
                ", mimeType='" + mimeType + '\'' +
                ", lastModified='" + lastModified + '\'' +
                '}';
    }
}
