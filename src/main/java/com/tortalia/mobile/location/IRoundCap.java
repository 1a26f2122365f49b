/*
 * Line cap type created by ILocationApi.newRoundCap, with no members beyond ICap.
 */
package com.tortalia.mobile.location;

public interface IRoundCap extends ICap {
}
