/*
 * Holds the settings for a map marker: position, title, snippet, icon, anchor points, draggable,
 * visible and flat flags, rotation, alpha and z-index, plus a caller tag and identifier. The
 * defaults set the icon anchor to (0.5, 1), the info-window anchor to (0.5, 0), alpha to 1, and
 * the marker to visible and not flat. isEqualsTo and hashOfObject give ComparableObject value
 * equality, but only over some of these fields.
 */
package com.tortalia.mobile.location;

import com.tortalia.core.objectflavor.ComparableObject;
import com.tortalia.core.objectflavor.IComparableObject;

public class MarkerParams extends ComparableObject {
    public VanilaLocation position;
    public String title;
    public String snippet;
    /**
     * The icon is an untyped object, so equality here depends on that object's own equals and
     * hashCode.
     */
    public Object wrappedIcon;
    public float anchorU = 0.5f;
    public float anchorV = 1;
    public boolean draggable;
    public boolean visible = true;
    public boolean flat = false;
    public float rotation;
    public float infoWindowAnchorU = 0.5f;
    public float infoWindowAnchorV = 0;
    public float alpha = 1;

    /**
     * tag, identifier and zIndex are not used in isEqualsTo or hashOfObject, so two markers that
     * differ only in these compare equal and hash alike.
     */
    public Object tag;
    public String identifier;
    public int zIndex;

    @Override
    public boolean isEqualsTo(IComparableObject o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MarkerParams that = (MarkerParams) o;

        // Float.compare counts NaN as equal to itself and tells 0.0f apart from -0.0f, unlike ==.
        if (Float.compare(that.anchorU, anchorU) != 0)
            return false;
        if (Float.compare(that.anchorV, anchorV) != 0)
            return false;
        if (draggable != that.draggable)
            return false;
        if (visible != that.visible)
            return false;
        if (flat != that.flat)
            return false;
        if (Float.compare(that.rotation, rotation) != 0)
            return false;
        if (Float.compare(that.infoWindowAnchorU, infoWindowAnchorU) != 0)
            return false;
        if (Float.compare(that.infoWindowAnchorV, infoWindowAnchorV) != 0)
            return false;
        if (Float.compare(that.alpha, alpha) != 0)
            return false;
        if (position != null ? !position.equals(that.position) : that.position != null)
            return false;
        if (title != null ? !title.equals(that.title) : that.title != null)
            return false;
        if (snippet != null ? !snippet.equals(that.snippet) : that.snippet != null)
            return false;
        // The negated ternary is true when both icons are null or when they are equal by equals.
        return !(wrappedIcon != null ? !wrappedIcon.equals(that.wrappedIcon) : that.wrappedIcon != null);

    }

    @Override
    public int hashOfObject() {
        int result = position != null ? position.hashCode() : 0;
        // The position hash is offset by 31 instead of multiplied; for example, a null position
        // starts the result at 31.
        result = 31 + result;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (snippet != null ? snippet.hashCode() : 0);
        result = 31 * result + (wrappedIcon != null ? wrappedIcon.hashCode() : 0);
        // -0.0f != +0.0f is false, so either zero adds 0; a non-zero value such as the default
        // 0.5f adds its raw float bits.
        result = 31 * result + (anchorU != +0.0f ? Float.floatToIntBits(anchorU) : 0);
        result = 31 * result + (anchorV != +0.0f ? Float.floatToIntBits(anchorV) : 0);
        result = 31 * result + (draggable ? 1 : 0);
        result = 31 * result + (visible ? 1 : 0);
        result = 31 * result + (flat ? 1 : 0);
        result = 31 * result + (rotation != +0.0f ? Float.floatToIntBits(rotation) : 0);
        result = 31 * result + (infoWindowAnchorU != +0.0f ? Float.floatToIntBits(infoWindowAnchorU) : 0);
        result = 31 * result + (infoWindowAnchorV != +0.0f ? Float.floatToIntBits(infoWindowAnchorV) : 0);
        result = 31 * result + (alpha != +0.0f ? Float.floatToIntBits(alpha) : 0);
        return result;
    }
}
