/*
 * Shows media attachments in a three-column grid with an empty-state label and, when a
 * MediaListController drives it, a row of filter chips for all, images, videos and documents. The
 * controller type decides the wiring: a NullController hides the chips and sends item clicks to
 * the parent view's MediaController, while any other controller is cast to MediaListController and
 * gets filter clicks, attachment clicks and visibility changes from onPageFocusGain and
 * onPageFocusLost. A list that arrives through setDataModel before onCreateView has built the
 * adapter is kept in pendingDataModel and applied in onStart. Opening an attachment builds an
 * ACTION_VIEW intent and hands it to another app.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaSupportFragment;
import com.tortalia.droid.util.PermissionUtils;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.mobile.mvp.NullController;
import com.tortalia.mobile.rx.Observer;
import com.tortalia.mobile.rx.Operation;
import com.velrodor.droid.widget.NpaGridLayoutManager;
import com.velrodor.messenger.controllers.MediaController;
import com.velrodor.messenger.controllers.MediaListController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.util.MimeUtils;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.viewmodel.MediaModel;
import com.velrodor.messenger.views.IMediaListView;

import java.io.File;

public class MediaListFragment extends VanilaSupportFragment implements View.OnClickListener, IMediaListView {

    private MediaListAdapter adapter;

    private RecyclerView recyclerView;

    private View chipLayout;

    private TextView allFilterLabel, imagesFilterLabel, videosFilterLabel, documentsFilterLabel;

    /**
     * Holds a list handed to setDataModel while adapter is still null, so onStart can apply it
     * once the view exists.
     */
    private IGenericList<MediaModel> pendingDataModel;

    public static final int NO_OF_COLUMNS_2 = 3;
    public static final int NO_OF_COLUMNS_3 = 3;

    private TextView emptyView;

    private View selectedFilterView;

    /**
     * Created in onCreate and used to post the delayed chip selection, which onDestroyView
     * cancels.
     */
    private Handler handler;

    private Runnable selectionRunnable;

    public static MediaListFragment newInstance(boolean isStandAlone) {
        MediaListFragment fragment = new MediaListFragment();
        Bundle args = new Bundle();
        // Only the standalone case stores the MediaListController class name under ARG_CONTROLLER;
        // otherwise the arguments bundle stays empty.
        if(isStandAlone){
            args.putString("ARG_CONTROLLER", MediaListController.class.getName());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messenger_mime_media_list_view, container,false);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.media_list);

        NpaGridLayoutManager npaGridLayoutManager = new NpaGridLayoutManager(getActivity().getApplicationContext(), NO_OF_COLUMNS_3);
        adapter = new MediaListAdapter(getActivity().getLayoutInflater(), npaGridLayoutManager, this);
        // Stable ids let RecyclerView match item views across data changes, so the adapter must
        // give each item a unique id.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(npaGridLayoutManager);

        chipLayout = view.findViewById(R.id.messenger_media_chip_layout);
        // Every controller other than a NullController is cast to MediaListController below, so
        // any other type would throw ClassCastException here.
        if(mController instanceof NullController) {
            chipLayout.setVisibility(View.GONE);
            adapter.setImageLoadMode(0);
        } else {
            chipLayout.setVisibility(View.VISIBLE);
            // The fragment starts in the hidden state (load mode 2 and onViewHidden) until
            // onPageFocusGain switches it to mode 1.
            adapter.setImageLoadMode(2);
            ((MediaListController)mController).onViewHidden();

            allFilterLabel = (TextView) view.findViewById(R.id.messenger_media_all_filter_label);
            imagesFilterLabel = (TextView) view.findViewById(R.id.messenger_media_images_filter_label);
            videosFilterLabel = (TextView) view.findViewById(R.id.messenger_media_videos_filter_label);
            documentsFilterLabel = (TextView) view.findViewById(R.id.messenger_media_documents_filter_label);

            allFilterLabel.setOnClickListener(this);
            imagesFilterLabel.setOnClickListener(this);
            videosFilterLabel.setOnClickListener(this);
            documentsFilterLabel.setOnClickListener(this);

            // The "all" chip starts selected and is recorded so that the first selectFilter call
            // can clear it.
            allFilterLabel.setSelected(true);
            selectedFilterView = allFilterLabel;
        }

        // The operation passed here only completes its observer with null, so nothing in this
        // fragment waits on the check's result.
        PermissionUtils.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getActivity(),
            new Operation<Object, Object>() {
                @Override
                public Operation<Object, Object> perform(Observer<Object, Object> observer, Object[] observables) {
                    if(observer != null) {
                        observer.complete(null);
                    }
                    return null;
                }
            });

        return view;
    }

    @Override
    public void hideListAndShowNoDataLabelWith(String label) {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        emptyView.setText(label);
    }

    @Override
    public void showListAndHideNoDataLabel() {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showAttachmentView(AttachmentDTO attachmentDTO) {
        // Writes the fallback into the DTO itself, so a null mime type becomes "jpg" before
        // MimeUtils.getType maps it for the intent.
        if(attachmentDTO.mime_type == null){
            attachmentDTO.mime_type = "jpg";
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        File media = new File(attachmentDTO.attachment_path);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String packageName = getActivity().getApplicationContext().getPackageName();
            intent.setDataAndType(FileProvider.getUriForFile(getActivity().getApplicationContext(), packageName + ".provider", media), MimeUtils.getType(attachmentDTO.mime_type));
            // Lets the receiving app read the content URI without holding storage permission
            // itself.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else{
            intent.setDataAndType(Uri.fromFile(media), MimeUtils.getType(attachmentDTO.mime_type));
        }
        // When no installed app handles the resolved type, a short toast replaces the crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No app found to open this file", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void hideChipList() {
        chipLayout.setVisibility(View.GONE);
    }

    @Override
    public void showChipList() {
        chipLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void notifyItemRangeInserted(int positionStart, int itemCount) {
        adapter.notifyItemRangeInserted(positionStart, itemCount);
    }

    @Override
    public void setDataModel(IGenericList<MediaModel> list) {
        // The adapter is null until onCreateView runs, so an early list is only stored; a null
        // list at that stage is stored as null and so never replayed.
        if(adapter != null) {
            if(list == null){
                // A null list counts as empty: the grid becomes INVISIBLE and the label shows this
                // text.
                hideListAndShowNoDataLabelWith("No media to display");
                return;
            }
            showListAndHideNoDataLabel();
            adapter.setItems(list);
        } else{
            pendingDataModel = list;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart comes after onCreateView, so the adapter exists by now; clearing the field stops
        // the same list from being applied again on a later start.
        if(pendingDataModel != null) {
            setDataModel(pendingDataModel);
            pendingDataModel = null;
        }
    }

    public void onPageFocusGain() {
        // A NullController fragment ignores focus changes, and its load mode stays at 0 from
        // onCreateView.
        if(mController instanceof MediaListController) {
            adapter.setImageLoadMode(1);
            ((MediaListController)mController).onViewVisible();
        }
    }

    public void onPageFocusLost() {
        if(mController instanceof MediaListController) {
            adapter.setImageLoadMode(2);
            ((MediaListController)mController).onViewHidden();
        }
    }

    @Override
    public void onClick(View v) {
        // Each chip notifies the controller first and then moves the visual selection.
        if(v.getId() == R.id.messenger_media_all_filter_label){
            ((MediaListController)mController).onAllClick();
            selectFilter(v);
        } else if(v.getId() == R.id.messenger_media_images_filter_label){
            ((MediaListController)mController).onImagesClick();
            selectFilter(v);
        } else if(v.getId() == R.id.messenger_media_videos_filter_label){
            ((MediaListController)mController).onVideosClick();
            selectFilter(v);
        } else if(v.getId() == R.id.messenger_media_documents_filter_label){
            ((MediaListController)mController).onDocumentsClick();
            selectFilter(v);
        } else{
            // Any other clicked view is a grid item whose tag holds its MediaModel. Only
            // MEDIA_ITEM_TYPE_DATA opens an attachment.
            MediaModel mediaModel = (MediaModel) v.getTag();
            // Only MEDIA_ITEM_TYPE_DATA items reach a controller; clicks on other item types do
            // nothing.
            if (mediaModel.mediaType == MediaModel.MEDIA_ITEM_TYPE_DATA) {
                if(mController instanceof MediaListController) {
                    ((MediaListController)mController).onAttachmentClick(mediaModel.attachmentDTO);
                } else{
                    // Without a MediaListController, the parent view's controller must be a
                    // MediaController or this cast throws.
                    MediaController controller = (MediaController) getParentView().getController();
                    controller.onAttachmentClick(mediaModel.attachmentDTO);
                }
            }
        }
    }

    /**
     * The old chip is deselected at once, but the new one is selected only after 20 ms on the
     * handler; selectedFilterView is updated right away, so the next click clears the right chip.
     */
    private void selectFilter(final View selectedLabel){
        if(selectedFilterView != null){
            selectedFilterView.setSelected(false);
        }
        selectedFilterView = selectedLabel;
        selectionRunnable = new Runnable() {
            @Override
            public void run() {
                selectedLabel.setSelected(true);
            }
        };
        handler.postDelayed(selectionRunnable, 20);
    }

    @Override
    public void onDestroyView() {
        // Removes a selection still waiting to run, so it cannot touch a label after the view is
        // torn down.
        if(selectionRunnable != null){
            handler.removeCallbacks(selectionRunnable);
        }
        ViewUtils.unbindReferences(chipLayout);
        ViewUtils.unbindReferences(recyclerView);
        super.onDestroyView();
    }
}
