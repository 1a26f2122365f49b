/*
 * Describes a file to send: name and folder, target Url, content bytes, HTTP headers and the
 * enclosing request type. equals and hashCode match FileDownloadDTO field for field and are keyed
 * on FileName, FolderPath, Url and EnclosedRequestType. Content bytes and headers therefore never
 * affect equality.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

@SuppressWarnings(value = {"unchecked"})
public class FileUploadDTO extends DataObject
{
    private static final String TAG = "FileUploadDTO";

    public String CRUDOperation = "U";

    public final static String CLASS_NAME = FileUploadDTO.class.getName();
    private static final long serialVersionUID = 1L;

    public String FileName;
    public String FolderPath;
    public String Url;
    // The whole content is held in memory as one array and is not compared by equals, so two
    // uploads of different bytes to the same path are equal.
    public byte[] FileContentBytes;
    public IGenericList<HttpHeaderDTO> HeaderList;
    public String EnclosedRequestType;


    // Example: FileName "a" (hash 97) with the other fields null gives 31+97=128, then 3968,
    // 123008 and finally 3813248.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((FileName == null) ? 0 : FileName.hashCode());
        result = prime * result
                + ((FolderPath == null) ? 0 : FolderPath.hashCode());
        result = prime * result + ((Url == null) ? 0 : Url.hashCode());
        result = prime
                * result
                + ((EnclosedRequestType == null) ? 0 : EnclosedRequestType
                .hashCode());
        return result;
    }

    // A null field equals only a null field in the other object. The order of the checks does not
    // change the result, only how soon a mismatch returns false.
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileUploadDTO other = (FileUploadDTO) obj;
        if (FileName == null) {
            if (other.FileName != null)
                return false;
        } else if (!FileName.equals(other.FileName))
            return false;
        if (FolderPath == null) {
            if (other.FolderPath != null)
                return false;
        } else if (!FolderPath.equals(other.FolderPath))
            return false;
        if (Url == null) {
            if (other.Url != null)
                return false;
        } else if (!Url.equals(other.Url))
            return false;
        if (EnclosedRequestType == null) {
            if (other.EnclosedRequestType != null)
                return false;
        } else if (!EnclosedRequestType.equals(other.EnclosedRequestType))
            return false;
        return true;
    }



    // A setter call replaces the field's default "U"; the getter reads the same public field.
    public String getCRUDOperation()
    {
        return CRUDOperation;
    }

    public void setCRUDOperation(String crudOperation)
    {
        this.CRUDOperation = crudOperation;
    }

    @Override
    public String toString()
    {
        return "FileDownloadDTO{" +
                "FileName='" + FileName + '\'' +
                ", FolderPath='" + FolderPath + '\'' +
                ", DownloadUrl='" + Url + '\'' +
                ", EnclosedRequestType='" + EnclosedRequestType +'\''+
                '}';
    }


}
