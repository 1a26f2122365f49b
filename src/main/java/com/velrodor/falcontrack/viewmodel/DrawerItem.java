/*
 * Holds one drawer entry: an icon given as a resource id or as a URL, a label, an optional header
 * identifier, a tag, and visible and id fields. Equality and hashing go through ComparableObject's
 * isEqualsTo and hashOfObject, and toString returns stringify.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.objectflavor.ComparableObject;
import com.tortalia.core.objectflavor.IComparableObject;

public class DrawerItem extends ComparableObject
{
    public String mIconUrl;

    public String mIconResId;

    public String label;

    public String mHeaderIdentifier;

    public Object tag;

    public boolean visible;

    public int id;

    /**
     * Resource-id entry: mIconUrl and mHeaderIdentifier stay null, and every new item starts
     * visible.
     */
    public DrawerItem(String iconResId, String label)
    {
        mIconResId = iconResId;

        this.label = label;

        this.visible = true;
    }

    /**
     * URL-icon entry with a header identifier; mIconResId stays null.
     */
    public DrawerItem(String iconUrl, String label, String headerIdentifier)
    {
        mIconUrl = iconUrl;

        this.label = label;

        this.mHeaderIdentifier = headerIdentifier;

        this.visible = true;
    }

    @Override
    public String stringify()
    {
        // The text leaves out visible and id.
        return "DrawerItem{" +
                "mIconUrl='" + mIconUrl + '\'' +
                ", mIconResId='" + mIconResId + '\'' +
                ", label='" + label + '\'' +
                ", mHeaderIdentifier='" + mHeaderIdentifier + '\'' +
                ", tag=" + tag +
                '}';
    }

    @Override
    public boolean isEqualsTo(IComparableObject o) {

        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        // The superclass equals must hold first; after that the fields are compared.
        if (!super.equals(o)) return false;

        DrawerItem that = (DrawerItem) o;

        // mIconResId, label, mHeaderIdentifier and tag are compared with null-safe checks.
        // mIconUrl, visible and id are not compared, so items that differ only in those fields
        // count as equal.
        if (mIconResId != null ? !mIconResId.equals(that.mIconResId) : that.mIconResId != null)
            return false;

        if (label != null ? !label.equals(that.label) : that.label != null) return false;

        if (mHeaderIdentifier != null ? !mHeaderIdentifier.equals(that.mHeaderIdentifier) : that.mHeaderIdentifier != null)
            return false;

        return tag != null ? tag.equals(that.tag) : that.tag == null;
    }

    @Override
    public int hashOfObject()
    {
        int result = 0;
        // Uses the same four fields as isEqualsTo, so equal items hash alike. Each step computes
        // 31*result plus the field's hash, and null adds 0; an item with all four fields null
        // hashes to 0.
        result = 31 * result + (mIconResId != null ? mIconResId.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (mHeaderIdentifier != null ? mHeaderIdentifier.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return stringify();
    }
}
