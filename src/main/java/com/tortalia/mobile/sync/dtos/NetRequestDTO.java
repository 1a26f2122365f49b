/*
 * Describes one outgoing network request, HTTP or MQTT, with its target, payload, format, retry
 * and polling settings, headers, an enclosed object and a linked stats object. Identity rests on
 * UniqueId alone, for equals and hashCode alike. The failure-type subscription list can be turned
 * into a separator-joined string and parsed back. clone builds a new instance through the
 * constructor, so each copy gets its own Stats pointing back at it, and deepClone wraps clone for
 * the ICloneableObject contract.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;

import java.util.StringTokenizer;

public class NetRequestDTO extends DataObject implements ICloneableObject, Cloneable {
    private static final long serialVersionUID = 1L;
    
    public static final String CLASS_NAME = NetRequestDTO.class.getName();

    public String CRUDOperation = "U";
    // unique id of this request
    public String UniqueId;
    public String ResponseType;
    /**
     * Holds one of the NETWORK_OPERATION_* codes below, 0 to 5, while the HTTP verb is also
     * carried as text in RequestType.
     */
    public int NetworkOperationType;
    public int ClearCacheFlag;  // set this to one of the two CLEAR_CACHE_REQUIRED or CLEAR_CACHE_NOT_REQUIRED

    public static final int CLEAR_CACHE_NOT_REQUIRED = 0;
    public static final int CLEAR_CACHE_REQUIRED = 1;
    
    // one of DATAFORMAT_PLAIN or DATAFORMAT_ENCRYPTED
    public int CurrentDataFormat;

    public static final int DATAFORMAT_PLAIN = 0;
    public static final int DATAFORMAT_ENCRYPTED = 1;
    
    public byte[] EncryptWith;
    
    // the url where the request is to be sent
    public String Url;
    
    public int IsSynchronousRequest;
    public boolean IsPersistable;
    public String DelegateClassName;
    // the actual request string
    public String RequestString;
    public int FailureCount;
    public long CreatedDateTime;
    public String ProtocolVersion;
    public int Priority;
    public boolean IsProcessing;
    public char CRUDType;
    public String RequestType;          // one of the HTTP GET, POST, PUT, DELETE, PATCH

    public static final char CRUD_OPERATION_CREATE = 'C';
    public static final char CRUD_OPERATION_READ = 'R';
    public static final char CRUD_OPERATION_UPDATE = 'U';
    public static final char CRUD_OPERATION_DELETE = 'D';

    public final static int NETWORK_OPERATION_HTTP_GET = 0;
    public final static int NETWORK_OPERATION_HTTP_POST = 1;
    public final static int NETWORK_OPERATION_HTTP_PUT = 2;
    public final static int NETWORK_OPERATION_HTTP_PATCH = 3;
    public final static int NETWORK_OPERATION_HTTP_DELETE = 4;
    public final static int NETWORK_OPERATION_MQTT = 5;

    public long PollingIntervalInMillis;
    
    public String ContainedObjectUniqueId;
    
    public int RetryLimitOnFailure;
    
    public int TreatAnyKindOfResponseAsSuccess;
    
    public IGenericList<HttpHeaderDTO> RequestHttpHeaderList;
    
    public DataObject EnclosedDto;
    public int ServeMode;

    public static final int SERVE_MODE_QUEUE = 0;
    public static final int SERVE_MODE_IMMEDIATE = 1;
    public boolean OverwriteEarlierRequests;
    
    /**
     * List of failure event types to be notified about for this request. May be null.
     */
    public IGenericList<Integer> SubscribedFailureTypeNotifyingList;
   
    /**
     * Created in the constructor, so it is non-null on every new instance unless reassigned.
     */
    public NetRequestStatsDTO Stats;
    
    public NetRequestDTO() {
        // The stats object points back at this request; clone relies on this constructor to give
        // each copy its own linked Stats instead of sharing one.
        Stats = new NetRequestStatsDTO();
        Stats.NetRequest = this;
        // by default, always treat as something of the read kind
        CRUDType = CRUD_OPERATION_READ;
    }

    /**
     * 
     * @param separator  - the separator placed between items
     * @return  - the separator-joined string of the SubscribedFailureTypeNotifyingList items, or null if the list is null or empty
     */
    public String getCSVRepresentationOfSubscribedFailureTypeNotifyingList(String separator) {
        StringBuilder stringBuilder = null;
        String csvRepresentation = null;
        // A null or empty list returns null, not "". Example with [3, 7] and ";": the loop builds
        // "3;7;" of length 4, and cutting one separator length leaves "3;7".
        if(SubscribedFailureTypeNotifyingList != null && SubscribedFailureTypeNotifyingList.size() > 0) {
            stringBuilder = new StringBuilder();
            for (Integer failedEventTypeId : SubscribedFailureTypeNotifyingList) {
                stringBuilder.append(failedEventTypeId.intValue());
                stringBuilder.append(separator);
            }
            // We don't need that last separator alone
            csvRepresentation = stringBuilder.toString().substring(0, stringBuilder.length()-separator.length());
        }
        return csvRepresentation;
    }
    
    /**
     * 
     * @param commaSeparatedString
     * @param separator - delimiter characters for tokenizing
     */
    public void setCSVRepresentationOfSubscribedFailureTypeNotifyingList(String commaSeparatedString, String separator) {
        // A null string leaves the current list untouched, while "" assigns an empty list.
        if(commaSeparatedString != null) {
            // StringTokenizer treats each character of separator as a delimiter and skips empty
            // tokens, so "3,,7" with "," gives [3, 7] and "3, 7" with ", " also gives [3, 7].
            StringTokenizer stringTokenizer = new StringTokenizer(commaSeparatedString, separator);
            IGenericList<Integer> list = PlatformFactoryLocator.getPlatformFactory().newList();
            while(stringTokenizer.hasMoreTokens()){
                // A non-numeric token throws NumberFormatException before the assignment below,
                // leaving the field as it was.
                list.add(Integer.parseInt(stringTokenizer.nextToken()));
            }
            // The parsed list replaces the field outright; nothing is appended to the old list.
            SubscribedFailureTypeNotifyingList = list;
        }
    }

    @Override
    public ICloneableObject deepClone() {
        // Runtime exceptions propagate as they are. Any other exception is wrapped in
        // VanilaException with the original as cause, which goes out inside a RuntimeException
        // since deepClone declares no checked exception.
        try {
            // Calls the field-by-field clone below rather than Object.clone.
            return clone();
        } catch(RuntimeException e) {
            throw e;
        } catch(Exception e) {
            // checked exceptions are wrapped
            VanilaException ex = new VanilaException();
            ex.initCause(e);
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public NetRequestDTO clone() {
        // Building through the constructor gives the copy a fresh Stats and resets CRUDType, which
        // the copy below then overwrites.
        NetRequestDTO instance = new NetRequestDTO();
        
        instance.UniqueId = UniqueId;
        instance.RequestType = RequestType;
        instance.ResponseType = ResponseType;
        instance.NetworkOperationType = NetworkOperationType;
        instance.ClearCacheFlag = ClearCacheFlag;
        instance.CurrentDataFormat = CurrentDataFormat;
        instance.Url = Url;
        instance.IsSynchronousRequest = IsSynchronousRequest;
        instance.IsPersistable = IsPersistable;
        instance.DelegateClassName = DelegateClassName;
        instance.RequestString = RequestString;
        instance.FailureCount = FailureCount;
        instance.CreatedDateTime = CreatedDateTime;
        instance.ProtocolVersion = ProtocolVersion;
        instance.Priority = Priority;
        instance.IsProcessing = IsProcessing;
        instance.CRUDType = CRUDType;
        instance.PollingIntervalInMillis = PollingIntervalInMillis;
        instance.TreatAnyKindOfResponseAsSuccess = TreatAnyKindOfResponseAsSuccess;
        
        // A new list is filled so that adding to or removing from the clone's list leaves the
        // source untouched; the Integer entries themselves are immutable.
        if (SubscribedFailureTypeNotifyingList != null) {
            IGenericList<Integer> tempList = PlatformFactoryLocator.getPlatformFactory().newList();
            for (Integer failedEventTypeId : SubscribedFailureTypeNotifyingList) {
                tempList.add(failedEventTypeId);
            }
            instance.SubscribedFailureTypeNotifyingList = tempList;
        }
        
        instance.ContainedObjectUniqueId = ContainedObjectUniqueId;
        instance.RetryLimitOnFailure = RetryLimitOnFailure;
        
        if(RequestHttpHeaderList != null) {
            IGenericList<HttpHeaderDTO> tempList = PlatformFactoryLocator.getPlatformFactory().newList();
            for (HttpHeaderDTO httpHeaderDTO : RequestHttpHeaderList) {
                // Each header is copied through HttpHeaderDTO.clone, so the two requests do not
                // share header list entries.
                tempList.add(httpHeaderDTO.clone());
            }
            instance.RequestHttpHeaderList = tempList;
        }
        // EncryptWith, EnclosedDto, ServeMode and OverwriteEarlierRequests are not copied and keep
        // their defaults in the clone, and CRUDOperation is "U" from its initializer.
        return instance;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only UniqueId is hashed, so a null id gives 31 * 1 + 0 = 31.
        result = prime * result + ((UniqueId == null) ? 0 : UniqueId.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NetRequestDTO other = (NetRequestDTO) obj;
        // Two requests with null UniqueId are equal to each other, whatever their other fields
        // hold.
        if (UniqueId == null) {
            if (other.UniqueId != null)
                return false;
        } else if (!UniqueId.equals(other.UniqueId))
            return false;
        return true;
    }
    
    @Override
    public String toString() {
        // RequestString, headers and the enclosed object are not printed.
        return "NetRequestDTO [UniqueId=" + UniqueId + ", Url=" + Url + ", RequestType="
                + RequestType + ", ContainedObjectUniqueId=" + ContainedObjectUniqueId + ", DelegateClassName="
                + DelegateClassName + ", FailureCount=" + FailureCount + "]";
    }
}
