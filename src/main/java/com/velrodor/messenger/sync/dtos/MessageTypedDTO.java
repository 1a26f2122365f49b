/*
 * Base for typed message payloads: it holds an operation flag, defaulting to "U", and an
 * attachment list paired with a synchronized wrapper that is used for iteration.
 * setattachment_list keeps the wrapper pointed at the current list. deepClone(target) gives the
 * target a fresh list and wrapper and fills it by iterating this object's wrapper. Subclasses
 * override newEmptyTypedDTO and deepClone and chain to the base equals and hashCode.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.ISynchronizedList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

public class MessageTypedDTO extends DataObject implements ICloneableObject {
    public static final String CLASS_NAME = "com.velrodor.messenger.sync.dtos.MessageTypedDTO";
    private static final long serialVersionUID = 1L;
    public String CRUDOperation;

    public IGenericList<AttachmentDTO> attachment_list;

    /**
     * transient, so Java serialization skips it, and it stays null after default deserialization
     * until setattachment_list assigns it.
     */
    public transient ISynchronizedList<AttachmentDTO> synchronizedAttachmentList;

    public MessageTypedDTO() {
        super();
        CRUDOperation = "U";
    }

    public MessageTypedDTO newEmptyTypedDTO() {
        return new MessageTypedDTO();
    }

    public MessageTypedDTO deepClone() {
        MessageTypedDTO dto = new MessageTypedDTO();
        deepClone(dto);
        return dto;
    }

    /**
     * When the source list is null, the target's attachment fields are left untouched. Otherwise
     * the target gets its own list, so adding to it leaves this list alone, but the AttachmentDTO
     * elements are shared. A non-empty list is read through this.synchronizedAttachmentList, so
     * that wrapper must already be set.
     */
    protected void deepClone(final MessageTypedDTO target) {
        if (this.attachment_list != null) {
            target.attachment_list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
            target.synchronizedAttachmentList = MobilePlatformFactoryLocator.getMobilePlatformFactory().newSynchronizedList(target.attachment_list);
            if (this.attachment_list.size() > 0) {
                this.synchronizedAttachmentList.foreach(new ISynchronizedList.LoopItemCallback() {
                    public final boolean item(Object o) {
                        AttachmentDTO dto = (AttachmentDTO) o;
                        // Adds the same element reference, not a copy. The callback returns false
                        // for every item.
                        target.attachment_list.add(dto);
                        return false;
                    }
                });
            }
        }
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MessageTypedDTO that = (MessageTypedDTO) o;

        // attachment_list alone decides equality at this level; CRUDOperation is ignored.
        return attachment_list != null ? attachment_list.equals(that.attachment_list) : that.attachment_list == null;

    }

    public int hashCode() {
        return attachment_list != null ? attachment_list.hashCode() : 0;
    }

    public void setattachment_list(IGenericList<AttachmentDTO> attachment_list) {
        this.attachment_list = attachment_list;
        // Creates the wrapper on first use. After that, the existing wrapper is repointed with
        // setList instead of being replaced.
        if (synchronizedAttachmentList == null) {
            this.synchronizedAttachmentList = MobilePlatformFactoryLocator.getMobilePlatformFactory().newSynchronizedList(attachment_list);
        } else {
            this.synchronizedAttachmentList.setList(attachment_list);
        }
    }

}
