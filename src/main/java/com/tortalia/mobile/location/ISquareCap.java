/*
 * Line cap type created by ILocationApi.newSquareCap, with no members beyond ICap.
 */
package com.tortalia.mobile.location;

public interface ISquareCap extends ICap {
}
