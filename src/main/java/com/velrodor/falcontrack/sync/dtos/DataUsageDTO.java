/*
 * Data object carrying five int flags, one for each media kind, plus a CRUDOperation field that
 * starts as "U" on every new instance.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;

public class DataUsageDTO extends DataObject {
    public static final String TAG = "DataUsageDTO";
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.dtos.DataUsageDTO";

    private static final long serialVersionUID = 1L;

    public int isAllMediaChecked;
    public int isPhotoChecked;
    public int isVideoChecked;
    public int isAudioChecked;
    public int isDocumentChecked;

    public String CRUDOperation = "U";
}
