/*
 * Describes one settings row: title and subtitle text plus two int icon values, filled in through
 * one of two constructors.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;

public class SettingsDTO extends DataObject {
    public static final String CLASS_NAME = SettingsDTO.class.getName();

    public int imageIcon;
    public String titleText;
    public String subTitleText;
    public int imageEditIcon;

    public SettingsDTO(String titleText,String subTitleText,int imageIcon,int editIcon){
        this.titleText = titleText;
        this.imageIcon = imageIcon;
        this.subTitleText = subTitleText;
        this.imageEditIcon = editIcon;
    }

    /**
     * This shorter form leaves subTitleText null and imageEditIcon at 0.
     */
    public SettingsDTO(String titleText,int imageIcon){
        this.titleText = titleText;
        this.imageIcon = imageIcon;
    }

}
