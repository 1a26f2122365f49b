/*
 * Holds one polyline's drawing options and points as public mutable fields with defaults, and
 * defines value equality over width, zIndex, color, isGeodesic, isVisible and locations only;
 * isEqualsTo and hashOfObject both use that same set.
 */
package com.tortalia.mobile.location;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.ComparableObject;
import com.tortalia.core.objectflavor.IComparableObject;

public class PolylineParams extends ComparableObject {
	public float width = 10;
	public float zIndex = 0;
	public IGenericList< ? extends VanilaLocation> locations;
	public IGenericList< ? extends IPatternItem> pattern;
	public String color = "#0000FF";
	public boolean isClickable = false;
	public boolean isGeodesic = false;
	public boolean isVisible = true;
	public int jointType;
	public String identifier;
	public Object tag;

	public PolylineParams() {
		isVisible = true;
	}

	@Override
	public boolean isEqualsTo(IComparableObject obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		PolylineParams that = (PolylineParams) obj;

		if (Float.compare(that.width, width) != 0) return false;
		if (Float.compare(that.zIndex, zIndex) != 0) return false;
		if (isGeodesic != that.isGeodesic) return false;
		if (isVisible != that.isVisible) return false;
		if (color != null ? !color.equals(that.color) : that.color != null)
			return false;
		// List equality is the locations list's own equals; null matches only null.
		return locations != null ? locations.equals(that.locations) : that.locations == null;
	}

	@Override
	public int hashOfObject() {
		int result = 1;
		// -0.0f is not != +0.0f, so it hashes to 0, while Float.compare in isEqualsTo treats the
		// two as unequal; this only lets unequal objects share a hash.
		result = 31 * result + (width != +0.0f ? Float.floatToIntBits(width) : 0);
		result = 31 * result + (zIndex != +0.0f ? Float.floatToIntBits(zIndex) : 0);
		result = 31 * result + (color != null ? color.hashCode() : 0);
		result = 31 * result + (isGeodesic ? 1 : 0);
		result = 31 * result + (isVisible ? 1 : 0);
		result = 31 * result + (locations != null ? locations.hashCode() : 0);
		return result;
	}
}
