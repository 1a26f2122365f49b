/*
 * Loads the device's folder list in a background job and shows it, or a no-data label, in the
 * view. Folders can also arrive from the view one at a time through onAsyncFolderLoaded, or all at
 * once through onFolderListPrepared. The loading flag keeps a refocused empty page from starting
 * another job while one runs.
 */
package com.velrodor.messenger.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.job.BgAsyncJob;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.messenger.sync.dtos.FolderDTO;
import com.velrodor.messenger.views.IFolderListView;

public class FolderListController extends Presenter<IFolderListView> {

    private IGenericList<FolderDTO> folders;
    private boolean loading;

    public FolderListController(IFolderListView iView) {
        super(iView);
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        onPageFocusedLoadModel(false);
    }

    public void onPageFocusedLoadModel(boolean isVisible) {
        // A load starts when nothing has been loaded yet, or when the list is empty, the page is
        // visible and no job is running. The first call, with false, still loads because folders
        // is null, while an empty list on a hidden page just shows the no-data label.
        if (folders == null || (folders.size() == 0 && isVisible && !loading)) {
            getView().showProgress(true, "Please wait...");
            new LoadFoldersJob().post();
        } else {
            refreshListView();
        }
    }


    public void onFolderListItemClick(FolderDTO folder) {
        getView().showFileListView(folder);
    }

    private void refreshListView() {
        if (folders == null || folders.isEmpty()) {
            getView().showNoDataLabelAndHideList();
            getView().setNoDataLabel("No Folders to display..");
            return;
        }
        getView().hideNoDataLabelAndShowList();
        getView().setDataModel(folders);
    }

    /**
     * execute fills folders from the view, and finish hides the progress and redraws the list;
     * both do nothing once the view is gone.
     */
    private final class LoadFoldersJob extends BgAsyncJob {
        @Override
        public final void execute() {
            if (getView() == null) {
                return;
            }
            loading = true;
            folders = getView().loadNativeFolderList();
        }

        @Override
        public final void finish() {
            if (getView() != null) {
                getView().showProgress(false, null);
                loading = false;
                refreshListView();
            }
        }
    }

    /**
     * Appends without redrawing; the list appears only once refreshListView runs.
     */
    public void onAsyncFolderLoaded(FolderDTO folderDTO) {
        if (this.folders == null) {
            this.folders = mMobilePlatformFactory.newList();
        }
        this.folders.add(folderDTO);
    }

    public void onFolderListPrepared(IGenericList<FolderDTO> folders) {
        getView().showProgress(false, null);
        this.loading = false;
        this.folders = folders;
        refreshListView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getView().showProgress(false, null);
    }

    @Override
    public void onDestroy() {
        folders = null;
        super.onDestroy();
    }
}
