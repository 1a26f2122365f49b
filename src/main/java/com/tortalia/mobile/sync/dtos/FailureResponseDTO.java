/*
 * Describes a failed request: an error category code, a message, the request type, the id of the
 * object involved, a failure counter, processing stats and the related DataObject. equals and
 * hashCode use the same five fields. Instances that differ only in failureCount or processingStats
 * therefore compare equal and hash alike.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;

@SuppressWarnings(value = {"unchecked"})
public class FailureResponseDTO extends DataObject
{
    public String CRUDOperation = "U";

    // These are codes 0 to 5 for the type field; nothing here checks that type actually holds one
    // of them.
    public static final int ERROR_TYPE_INTERNAL = 0;
    public static final int ERROR_TYPE_AUTH_FAILURE = 1;
    public static final int ERROR_TYPE_BUSINESS_EXCEPTION = 2;
    public static final int ERROR_TYPE_SERVER_EXCEPTION = 3;
    public static final int ERROR_TYPE_NO_NETWORK = 4;
    public static final int ERROR_TYPE_API_EXCEPTION = 5;
    public final static String CLASS_NAME = FailureResponseDTO.class.getName();

    private static final long serialVersionUID = 1L;

    public int failureCount;
    public int type;
    public String message;
    public String RequestType;
    public String ContainedObjectUniqueId;
    public NetRequestStatsDTO processingStats;
    public DataObject dataObject;

    // A null field matches only a null field. dataObject is compared through its own equals, so
    // how deep that check goes depends on the class held there.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FailureResponseDTO that = (FailureResponseDTO) o;

        if (type != that.type) return false;
        if (ContainedObjectUniqueId != null ? !ContainedObjectUniqueId.equals(that.ContainedObjectUniqueId) : that.ContainedObjectUniqueId != null)
            return false;
        if (RequestType != null ? !RequestType.equals(that.RequestType) : that.RequestType != null)
            return false;
        if (dataObject != null ? !dataObject.equals(that.dataObject) : that.dataObject != null)
            return false;
        if (message != null ? !message.equals(that.message) : that.message != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Example: type 2 with all four references null gives 2, 62, 1922, 59582 and finally
        // 1847042.
        int result = type;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (RequestType != null ? RequestType.hashCode() : 0);
        result = 31 * result + (ContainedObjectUniqueId != null ? ContainedObjectUniqueId.hashCode() : 0);
        result = 31 * result + (dataObject != null ? dataObject.hashCode() : 0);
        return result;
    }
}
