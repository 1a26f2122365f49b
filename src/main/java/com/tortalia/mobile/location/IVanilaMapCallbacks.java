/*
 * Listener registered through IVanilaMap.setCallbacksListener to hear about camera moves, zoom
 * changes, animation completion or cancellation, and whether the map is available or loaded.
 */
package com.tortalia.mobile.location;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface IVanilaMapCallbacks extends IVanilaObject {
	void onAnimationCancel();

	void onCameraMoveStarted();

	void onCameraPositionChange(float zoomLevel);

	void onAnimationComplete();

	void onMapAvailable();

	void onMapNotAvailable();

	void onMapLoaded();
}
