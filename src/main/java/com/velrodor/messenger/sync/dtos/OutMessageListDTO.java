/*
 * Wraps a list of outgoing message entries; the list is obtained from the mobile platform factory
 * whenever an instance is created.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

import java.io.ObjectStreamClass;

public class OutMessageListDTO extends DataObject {

    /**
     * Computed at class load from the class's current structure, so it equals the UID the JVM
     * would derive by default and changes whenever that structure changes.
     */
    private static final long serialVersionUID = ObjectStreamClass.lookup(
            OutMessageListDTO.class).getSerialVersionUID();
    public static final String CLASS_NAME = "com.velrodor.messenger.sync.dtos.OutMessageListDTO";

    public static final String TAG = "OutMessageListDTO";

    public IGenericList<OutMessageDTO> out_message_list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();

}
