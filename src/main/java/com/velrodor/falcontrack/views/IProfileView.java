/*
 * Declares the profile setup screen with name, caption, phone and icon fields and a maximum name
 * length with a remaining-length string. It has next controls at both the top and the bottom, plus
 * storage permission checks. Image picking goes through the ICroppableImagePickerDelegate returned
 * by newOrGetCroppableImagePickerDelegate.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.imagecapture.common.ICroppableImagePickerDelegate;
import com.tortalia.mobile.mvp.IView;

public interface IProfileView extends IView
{
	void showTopNextButton();
	void hideTopNextButton();

	void showBottomNextView();
	void hideBottomNextView();

	String getFilesOutputPath(String filePath);
	void setName(String name);
	void setCaption(String caption);
	void setPhoneNumber(String phoneNumber);
	void setIcon(String icon);

	void showHomeView();
	void showProgress(boolean show, String message);

	void setErrorMessage(String errorMessage);

	void setMaxNameLength(int maxNameLength);

	void setRemainingNameLength(String remainingNameLength);

	void showCallerView();

	boolean isStoragePermissionGranted();
	void checkForStoragePermission();

	ICroppableImagePickerDelegate newOrGetCroppableImagePickerDelegate();
}
