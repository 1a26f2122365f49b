package com.velrodor.falcontrack.util;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface IImageStub extends IVanilaObject {

	// shows the image at the provided path.
	public void setImageView(String locationPath, String mimeType);


	// Primarily used by the ImageBinder class.
	public void loadPlaceHolderImage(String thumbnail, String placeholderText, String mimeType, long attachmentLength);

	public String getImagePlaceHolderText();
	
}
