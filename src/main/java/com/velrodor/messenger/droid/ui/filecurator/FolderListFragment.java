/*
 * Shows the storage folders holding the curator's kind of files as a two-column grid, and serves
 * as the view its FolderListController drives. onCreateView reads the filter type from the hosting
 * FileCuratorActivity and builds the adapter. loadNativeFolderList depends on that filter type, so
 * onCreateView must run before the controller asks for folders. The controller pushes results
 * through setDataModel and toggles the empty label, list and progress views. A tapped cell goes
 * back to the controller, which can hand the chosen folder to the activity through
 * showFileListView.
 */
package com.velrodor.messenger.droid.ui.filecurator;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaSupportFragment;
import com.velrodor.droid.widget.NpaGridLayoutManager;
import com.velrodor.messenger.controllers.FolderListController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.util.NativeFolderLoader;
import com.velrodor.messenger.sync.dtos.FolderDTO;
import com.velrodor.messenger.views.IFolderListView;

import java.util.Arrays;
import java.util.List;

/**
 * The file curator's albums: the storage folders that hold files of the curator's kind, each with
 * its first file as cover and its count.
 */
public class FolderListFragment extends VanilaSupportFragment implements IFolderListView, View.OnClickListener {

    /**
     * Passed to the loader for every filter type other than documents.
     */
    private static final List<String> MEDIA_EXTENSIONS = Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".mp4");
    private static final List<String> DOCUMENT_EXTENSIONS = Arrays.asList(".pdf", ".doc", ".docx", ".xls", ".xlsx",
            ".ppt", ".pptx", ".txt");

    private FolderAlbumAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private View progressView;
    /**
     * Set only in onCreateView, from the host activity.
     */
    private int filterType;

    public static FolderListFragment newInstance() {
        FolderListFragment fragment = new FolderListFragment();
        Bundle args = new Bundle();
        // The controller travels as a class name in the arguments, and mController is later cast
        // to FolderListController.
        args.putString("ARG_CONTROLLER", FolderListController.class.getName());
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messenger_file_curator_list_view, container, false);
        // The cast requires the host to be a FileCuratorActivity; any other host throws
        // ClassCastException here.
        filterType = ((FileCuratorActivity) getActivity()).getFilterType();
        recyclerView = (RecyclerView) view.findViewById(R.id.messenger_file_curator_list);
        recyclerView.setLayoutManager(new NpaGridLayoutManager(getActivity().getApplicationContext(), 2));
        // Type 4 shows document folders with the document icon.
        adapter = new FolderAlbumAdapter(inflater, this, (FolderListController) mController,
                filterType == FileCuratorActivity.FILTER_TYPE_DOCUMENTS ? 4 : filterType);
        recyclerView.setAdapter(adapter);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        progressView = view.findViewById(R.id.messenger_file_curator_progress);
        return view;
    }

    @Override
    public void setDataModel(IGenericList<FolderDTO> folderList) {
        // The adapter is given the whole list at once, so each call replaces what the grid shows.
        adapter.setFolders(folderList);
    }

    @Override
    public void setNoDataLabel(String noDataLabel) {
        emptyView.setText(noDataLabel);
    }

    /**
     * Runs on the controller's background job.
     */
    @Override
    public IGenericList<FolderDTO> loadNativeFolderList() {
        // Runs off the main thread, so it reads only filterType and the constant lists, never
        // views.
        return new NativeFolderLoader().loadNativeFolderList(
                filterType == FileCuratorActivity.FILTER_TYPE_DOCUMENTS ? DOCUMENT_EXTENSIONS : MEDIA_EXTENSIONS);
    }

    @Override
    public void showNoDataLabelAndHideList() {
        emptyView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the list's space in the layout, while the empty label uses GONE when
        // hidden.
        recyclerView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideNoDataLabelAndShowList() {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgress(boolean show, String message) {
        // The message is not shown; only the progress view's visibility changes.
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by the controller after a folder tap; the activity then switches to that folder's
     * files.
     */
    @Override
    public void showFileListView(FolderDTO folderDTO) {
        ((FileCuratorActivity) getActivity()).showFileList(folderDTO);
    }

    /**
     * A row's view carries its folder as its tag.
     */
    @Override
    public void onClick(View view) {
        ((FolderListController) mController).onFolderListItemClick((FolderDTO) view.getTag());
    }
}
