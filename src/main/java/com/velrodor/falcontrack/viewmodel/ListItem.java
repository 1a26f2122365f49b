/*
 * Data holder for a list row with main text, optional sub text and a checkbox visibility flag; the
 * flag stays false unless the three-argument constructor sets it.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.io.DataObject;

public class ListItem extends DataObject {
    public String mainText, subText;
    public boolean checkBoxVisibility;

    public ListItem(String main) {
        mainText = main;
    }

    public ListItem(String main, String sub) {
        mainText = main;
        subText = sub;
    }

    public ListItem(String main, String sub, boolean check) {
        mainText = main;
        subText = sub;
        checkBoxVisibility = check;
    }
}
