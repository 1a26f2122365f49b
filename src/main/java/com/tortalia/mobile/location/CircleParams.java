/*
 * Holds the settings for a map circle: center, radius, stroke width, color and pattern, fill
 * color, clickable and visible flags, and z-index, plus a caller tag and identifier. By default
 * the stroke is 10 wide with color "#0000FF", and the circle is visible and not clickable.
 * isEqualsTo and hashOfObject give ComparableObject value equality over every one of these fields.
 */
package com.tortalia.mobile.location;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.ComparableObject;
import com.tortalia.core.objectflavor.IComparableObject;

public class CircleParams extends ComparableObject {
    public VanilaLocation center;
    public double radius = 0;
    public float strokeWidth = 10;
    public String strokeColor = "#0000FF";
    /**
     * This is a list of stroke pattern items such as those from ILocationApi.newDot, newDash or
     * newGap; null means no pattern is set.
     */
    public IGenericList<? extends IPatternItem> strokePattern;
    public String fillColor;
    public boolean isClickable = false;
    public boolean isVisible = true;
    public float zIndex = 0;

    public Object tag;
    public String identifier;

    @Override
    public boolean isEqualsTo(IComparableObject o) {
        if (this == o)
            return true;
        // Comparing getClass means an instance of a subclass never equals a plain CircleParams,
        // even with the same field values.
        if (o == null || getClass() != o.getClass())
            return false;

        CircleParams that = (CircleParams) o;

        // Double.compare and Float.compare count NaN as equal to itself and tell 0.0 apart from
        // -0.0, unlike ==.
        if (Double.compare(that.radius, radius) != 0)
            return false;
        if (Float.compare(that.strokeWidth, strokeWidth) != 0)
            return false;
        if (isClickable != that.isClickable)
            return false;
        if (isVisible != that.isVisible)
            return false;
        if (Float.compare(that.zIndex, zIndex) != 0)
            return false;
        // For each nullable field, two nulls count as equal, while null against a non-null value
        // does not.
        if (center != null ? !center.equals(that.center) : that.center != null)
            return false;
        if (strokeColor != null ? !strokeColor.equals(that.strokeColor) : that.strokeColor != null)
            return false;
        if (strokePattern != null ? !strokePattern.equals(that.strokePattern) : that.strokePattern != null)
            return false;
        if (fillColor != null ? !fillColor.equals(that.fillColor) : that.fillColor != null)
            return false;
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null)
            return false;
        return tag != null ? tag.equals(that.tag) : that.tag == null;

    }

    @Override
    public int hashOfObject() {
        int result = center != null ? center.hashCode() : 0;
        // The center hash is folded as 31 * (31 + h); for example, a null center gives 961 before
        // the radius is added.
        result = 31 * (31 + result);
        long temp;
        temp = Double.doubleToLongBits(radius);
        // The radius bits are folded by XORing their upper and lower 32 bits, then added without
        // another multiplication by 31.
        result += (int) (temp ^ (temp >>> 32));
        // -0.0f != +0.0f is false, so both zeros hash to 0; this stays consistent with equality
        // because values that Float.compare treats as equal have the same bits.
        result = 31 * result + (strokeWidth != +0.0f ? Float.floatToIntBits(strokeWidth) : 0);
        result = 31 * result + (strokeColor != null ? strokeColor.hashCode() : 0);
        result = 31 * result + (strokePattern != null ? strokePattern.hashCode() : 0);
        result = 31 * result + (fillColor != null ? fillColor.hashCode() : 0);
        result = 31 * result + (isClickable ? 1 : 0);
        result = 31 * result + (isVisible ? 1 : 0);
        result = 31 * result + (zIndex != +0.0f ? Float.floatToIntBits(zIndex) : 0);
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        return result;
    }
}
