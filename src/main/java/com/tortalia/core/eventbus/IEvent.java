/*
 * Marker type for values passed to the event bus; it adds no members.
 */
package com.tortalia.core.eventbus;

import com.tortalia.core.objectflavor.IComparableObject;

public interface IEvent extends IComparableObject{



}
