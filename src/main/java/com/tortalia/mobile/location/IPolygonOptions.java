/*
 * Options made from PolygonParams by ILocationApi.newPolygonOptions and passed to
 * IVanilaMap.addPolygon.
 */
package com.tortalia.mobile.location;

public interface IPolygonOptions {
	void build();
	PolygonParams getParams();
}
