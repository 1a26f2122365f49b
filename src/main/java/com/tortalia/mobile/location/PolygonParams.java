/*
 * Holds the settings for a map polygon: a vertex list, a hole list, fill and stroke colors, stroke
 * width, joint type and pattern, z-index, and visible, geodesic and clickable flags, plus a caller
 * tag and identifier. The defaults are fill "#00000000", stroke "#0000FF", and visible but not
 * geodesic or clickable. isEqualsTo and hashOfObject give ComparableObject value equality over
 * every field except strokeWidth.
 */
package com.tortalia.mobile.location;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.ComparableObject;
import com.tortalia.core.objectflavor.IComparableObject;

public class PolygonParams extends ComparableObject {
	public IGenericList<? extends VanilaLocation> locations;
	/**
	 * This is a single list of positions, kept separate from locations and compared and hashed on
	 * its own.
	 */
	public IGenericList<? extends VanilaLocation> hole;

	public String fillColor = "#00000000";

	public float zIndex;

	public String strokeColor = "#0000FF";

	/**
	 * strokeWidth defaults to 0 and is not used in isEqualsTo or hashOfObject, so polygons that
	 * differ only in width compare equal.
	 */
	public float strokeWidth;

	// JointType
	public int strokeJointType;
	public IGenericList<? extends IPatternItem> strokePattern;

	public boolean isVisible = true;
	public boolean isGeodesic = false;
	public boolean isClickable = false;

    public Object tag;
    public String identifier;

	public PolygonParams() {
		isVisible = true;
	}

	@Override
	public boolean isEqualsTo(IComparableObject o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		PolygonParams polygonParams = (PolygonParams) o;

		if (isClickable != polygonParams.isClickable)
			return false;
		if (isGeodesic != polygonParams.isGeodesic)
			return false;
		if (isVisible != polygonParams.isVisible)
			return false;
		// The joint type is compared as a plain int, so only the exact same constant counts as
		// equal.
		if (strokeJointType != polygonParams.strokeJointType)
			return false;
		if (Float.compare(polygonParams.zIndex, zIndex) != 0)
			return false;
		// Both location lists are compared with their own equals, so the result depends on how
		// IGenericList defines list equality.
		if (locations != null ? !locations.equals(polygonParams.locations) : polygonParams.locations != null)
			return false;
		if (hole != null ? !hole.equals(polygonParams.hole) : polygonParams.hole != null)
			return false;
		if (fillColor != null ? !fillColor.equals(polygonParams.fillColor) : polygonParams.fillColor != null)
			return false;
		if (strokeColor != null ? !strokeColor.equals(polygonParams.strokeColor) : polygonParams.strokeColor != null)
			return false;
		if (strokePattern != null ? !strokePattern.equals(polygonParams.strokePattern) : polygonParams.strokePattern != null)
			return false;
		if (identifier != null ? !identifier.equals(polygonParams.identifier) : polygonParams.identifier != null)
			return false;
		return tag != null ? tag.equals(polygonParams.tag) : polygonParams.tag == null;

	}

	@Override
	public int hashOfObject() {
		// The locations hash is offset by 31 before mixing; for example, a null list gives 31.
		int result = 31 + (locations != null ? locations.hashCode() : 0);
		result = 31 * result + (hole != null ? hole.hashCode() : 0);
		result = 31 * result + (isClickable ? 1 : 0);
		result = 31 * result + (fillColor != null ? fillColor.hashCode() : 0);
		result = 31 * result + (isGeodesic ? 1 : 0);
		result = 31 * result + (strokeColor != null ? strokeColor.hashCode() : 0);
		result = 31 * result + (isVisible ? 1 : 0);
		// The joint type is added as its int value; for example, JointType.ROUND adds 2 after the
		// multiplication.
		result = 31 * result + strokeJointType;
		result = 31 * result + (strokePattern != null ? strokePattern.hashCode() : 0);
		// -0.0f != +0.0f is false, so either zero z-index adds 0, which matches Float.compare
		// equality since equal floats share bits.
		result = 31 * result + (zIndex != +0.0f ? Float.floatToIntBits(zIndex) : 0);
		result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
    	result = 31 * result + (tag != null ? tag.hashCode() : 0);
		return result;
	}
}
