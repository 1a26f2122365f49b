/*
 * Declares a folder list fragment. It shows a folder data model or a no-data label and offers
 * progress with a message. It opens a folder's file list.
 */
package com.velrodor.messenger.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IFragmentView;
import com.velrodor.messenger.sync.dtos.FolderDTO;

public interface IFolderListView extends IFragmentView {
	void setDataModel(IGenericList<FolderDTO> folderList);

	void setNoDataLabel(String noDataLabel);

	/**
	 * Unlike the setters, this returns a list, so the view itself supplies the native folders.
	 */
	IGenericList<FolderDTO> loadNativeFolderList();

	void showNoDataLabelAndHideList();

	void hideNoDataLabelAndShowList();

	void showProgress(boolean show, String message);

	void showFileListView(FolderDTO folderDTO);
}
