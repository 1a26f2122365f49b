/*
 * Plain data holder for one attach option: a display title, an image resource id and an integer
 * item type, with a getter and setter for each.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.core.io.DataObject;

public class ChatOptionsModel extends DataObject {
    public String mTitle;
    public int mImage;
    public int mItemType;

    /**
     * The constructor is package-private, so options are created only from within the viewmodel
     * package.
     */
    ChatOptionsModel(String title, int image, int itemType) {
        mTitle = title;
        mImage = image;
        mItemType = itemType;
    }

    public String getName() {
        return mTitle;
    }

    public void setName(String title) {
        mTitle = title;
    }

    public int getImage() {
        return mImage;
    }

    public void setImage(int image) {
        mImage = image;
    }

    public int getItemType() {
        return mItemType;
    }

    public void setItemType(int itemType) {
        mItemType = itemType;
    }
}
