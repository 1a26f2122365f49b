/*
 * Describes a file to fetch: the target file name and folder, the source Url, the request type it
 * is wrapped in, HTTP headers and a byte array for content. equals and hashCode rest on FileName,
 * FolderPath, Url and EnclosedRequestType only. Two requests for the same file and place are
 * therefore equal even when their headers or bytes differ.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

import java.lang.ref.WeakReference;

@SuppressWarnings(value = {"unchecked"})
public class FileDownloadDTO extends DataObject
{
    private static final String TAG = "FileDownloadDTO";
    
    public String CRUDOperation = "U"; 
    
    public final static String CLASS_NAME = FileDownloadDTO.class.getName();
    
    private static final long serialVersionUID = 1L;
    public String FileName;
    public String FolderPath;
    public String Url;
    public String EnclosedRequestType;
    // Held weakly and marked transient, so the referent can be reclaimed by the garbage collector
    // at any time and is skipped by Java serialization. Readers must handle both a null field and
    // a null get().
    public transient WeakReference<Object> NativeObject;
    public IGenericList<HttpHeaderDTO> HeaderList;
    public byte[] FileContentBytes;

    
    // Uses the 31-multiplier fold starting at 1. Example: with all four fields null the result is
    // 31, 961, 29791 and then 923521.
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

    // The getClass() check, rather than instanceof, means an instance of a subclass never equals a
    // plain FileDownloadDTO.
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileDownloadDTO other = (FileDownloadDTO) obj;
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



    // Both accessors work on the public CRUDOperation field, so direct field access and these
    // methods are interchangeable.
    public String getCRUDOperation()
    {
        return CRUDOperation;
    }

    public void setCRUDOperation(String crudOperation)
    {
        this.CRUDOperation = crudOperation;
    }

    // Prints Url under the label DownloadUrl and leaves out the headers, the byte array and the
    // native object.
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
