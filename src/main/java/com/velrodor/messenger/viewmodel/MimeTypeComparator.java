/*
 * Orders attachments by mime_type with the platform string utility's compareToIgnoreCaseOfYWithX,
 * which is fetched once when the comparator is built and reused for every comparison.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.AbstractComparator;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

public class MimeTypeComparator extends AbstractComparator<AttachmentDTO> {

    private IStringUtils stringUtils;

    public MimeTypeComparator(){
        stringUtils = MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils();
    }

    @Override
    public int compare(AttachmentDTO o1, AttachmentDTO o2) {
        return stringUtils.compareToIgnoreCaseOfYWithX(o1.mime_type, o2.mime_type);
    }
}
