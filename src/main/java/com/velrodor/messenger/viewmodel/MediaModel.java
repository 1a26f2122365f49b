/*
 * Holds one entry of a media list: either a header carrying headerName or a data item carrying an
 * AttachmentDTO, told apart by mediaType. Equality and hashing use only mediaType, attachmentDTO
 * and headerName, so two entries built at different times still compare equal.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.io.DataObject;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

public class MediaModel extends DataObject {
    public static final int MEDIA_ITEM_TYPE_HEADER = 0;
    public static final int MEDIA_ITEM_TYPE_DATA = 1;

    private static final long serialVersionUID = 1L;
    public AttachmentDTO attachmentDTO;
    public String headerName;
    public int mediaType; // 0 = header, 1 = data
    public long created_datetime;
    /**
     * Shown as the numeric prefix of a PDF's name in MediaListItemDataBinder.
     */
    public int atIndex;

    static final public String CLASS_NAME =
            "com.velrodor.messenger.viewmodel.MediaModel";


    public MediaModel(String headerName, AttachmentDTO attachmentDTO, int mediaType) {
        this.headerName = headerName;
        this.attachmentDTO = attachmentDTO;
        this.mediaType = mediaType;
        // Stamped from the platform clock, in milliseconds, at construction.
        this.created_datetime = PlatformFactoryLocator.getPlatformFactory().newDateTime().getTimeInMilliseconds();
    }

    @Override
    public String toString() {
        return "MediaDTO{" +
                "attachmentDTO=" + attachmentDTO +
                ", headerName='" + headerName + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaModel that = (MediaModel) o;
        if(mediaType != that.mediaType)
            return false;
        // A null attachmentDTO matches only another null.
        if (attachmentDTO != null ? !attachmentDTO.equals(that.attachmentDTO) : that.attachmentDTO != null)
            return false;
        return headerName != null ? headerName.equals(that.headerName) : that.headerName == null;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal models hash alike.
        int result = attachmentDTO != null ? attachmentDTO.hashCode() : 0;
        result = 31 * result + (headerName != null ? headerName.hashCode() : 0);
        result = 31 * result + mediaType;
        return result;
    }
}
