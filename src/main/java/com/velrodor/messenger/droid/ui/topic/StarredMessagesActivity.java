/*
 * Lists starred messages vertically under a toolbar that shows only a title and an up control.
 * Clicks, long-clicks, back, delete and favourite actions go to a StarredMessagesController, taken
 * from mController in onCreateController. The controller drives the screen back through
 * IStarredMessagesView: it sets data, toggles the list and the empty label, opens a chat and
 * shows, refreshes or hides a contextual action mode. The action mode lives in actionMode and
 * actionModeCallback; the callback's destroyed flag stops the activity from finishing a mode that
 * is already ending. A chat opens by placing the message and reply token in static fields on
 * ChatActivity before starting it.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.mobile.job.AsyncToken;
import com.velrodor.droid.widget.CloseableRecyclerView;
import com.velrodor.droid.widget.NpaLinearLayoutManager;
import com.velrodor.messenger.controllers.StarredMessagesController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.ui.chat.ChatActivity;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.views.IStarredMessagesView;

public class StarredMessagesActivity extends VanilaAppCompatActivity implements View.OnClickListener, View.OnLongClickListener, IStarredMessagesView {

    private CloseableRecyclerView recyclerView;

    private TextView emptyView;

    private StarredMessagesAdapter adapter;

    private ActionMode actionMode;

    private ContextualOptionsCallback actionModeCallback;

    private StarredMessagesController controller;

    private TextView headerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messenger_starred_messages_list_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        View toolbarInfoView = getLayoutInflater().inflate(R.layout.toolbar_topic_info_view, null);
        toolbar.addView(toolbarInfoView);
        setSupportActionBar(toolbar);

        ImageView toolbarImage = (ImageView) toolbarInfoView.findViewById(R.id.toolbar_image);
        headerText = (TextView) toolbarInfoView.findViewById(R.id.toolbar_header_text);
        TextView subText = (TextView) toolbarInfoView.findViewById(R.id.toolbar_sub_text);
        View navUpLayout = toolbarInfoView.findViewById(R.id.toolbar_navigation_up_layout);
        navUpLayout.setOnClickListener(this);
        toolbarImage.setVisibility(View.GONE);
        // The shared toolbar layout has an image and a subtitle that this screen does not use, so
        // both are hidden.
        subText.setVisibility(View.GONE);

        recyclerView = (CloseableRecyclerView) findViewById(R.id.messenger_starred_messages_recyclerview);

        NpaLinearLayoutManager linearLayoutManager = new NpaLinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter gets whatever controller holds at this point; the field is assigned only in
        // onCreateController.
        adapter = new StarredMessagesAdapter(getLayoutInflater(), this, this, controller);
        recyclerView.setAdapter(adapter);

        emptyView = (TextView) findViewById(R.id.empty_view);
    }

    @Override
    protected void onCreateController(String identifier, Bundle params) {
        super.onCreateController(identifier, params);
        // mController must be a StarredMessagesController, or this cast throws.
        controller = (StarredMessagesController) mController;
    }

    @Override
    public void setTitleWith(String title) {
        headerText.setText(title);
    }

    @Override
    public void showPostListView(MessageDTO parentMessage, AsyncToken<IGenericList<MessageDTO>> parentAsyncReplyList) {
        //Do nothing
    }

    @Override
    public void setDataModel(IGenericList<MessageDTO> parentStarredMessagesList) {
        adapter.setMessages(parentStarredMessagesList);
    }

    @Override
    public void hideDataModel() {
        recyclerView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showDataModel() {
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setNoDataLabel(String string) {
        emptyView.setText(string);
    }

    @Override
    public void showNoDataLabel() {
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideNoDataLabel() {
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void showChatView(MessageDTO parentMessage, AsyncToken<IGenericList<MessageDTO>> parentAsyncReplyList) {
        // The message and reply token reach ChatActivity through its static fields rather than the
        // intent, so both are set before startActivity.
        ChatActivity.sStaticTokenReference = parentAsyncReplyList;
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        intent.putExtra("ARG_IS_FROM_STARRED_SCREEN", true);
        ChatActivity.sStarredMessage = parentMessage;
        startActivity(intent);
    }

    @Override
    public void showInfoMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void hideContextualOptionsView() {
        if(actionMode != null) {
            // If the mode has already been destroyed, for example by the user closing it, finish
            // is skipped; both references are then cleared so the next showContextualOptionsView
            // starts a new mode.
            if(actionModeCallback != null && !actionModeCallback.actionModeDestroyed) {
                actionMode.finish();
            }
            actionModeCallback = null;
            actionMode = null;
        }
    }

    @Override
    public void showContextualOptionsView(IGenericList<MessageDTO> starredList, int checkedCount) {
        // Only one action mode is started; while one exists, repeat calls do nothing, and the list
        // and count arguments are not read.
        if(actionMode == null){
            actionModeCallback = new ContextualOptionsCallback(controller);
            actionMode = startActionMode(actionModeCallback);
        }
    }

    @Override
    public void invalidateContextualOptionsView(IGenericList<MessageDTO> messageList, int checkedCount) {
        if(actionMode != null) {
            // Invalidating makes the framework call onPrepareActionMode again, which rebinds the
            // favourite icon's listener and drawable.
            actionMode.invalidate();
        }
    }

    @Override
    public void setSelectedCount(String selectedCount) {
        if(actionMode != null) {
            actionMode.setTitle(selectedCount);
        }
    }

    @Override
    public void showCallerView() {
        finish();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.toolbar_navigation_up_layout) {
            controller.onBackPressed();
        } else {
            // Any view other than the up control is a list row whose tag holds its MessageDTO.
            MessageDTO clickedMessage = (MessageDTO) v.getTag();
            controller.onStarredMessageItemClick(clickedMessage);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        MessageDTO messageDTO = (MessageDTO) v.getTag();
        controller.onStarredMessageItemLongClick(messageDTO);
        // Returning true consumes the long press, so no normal click follows it.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Views are unbound and the fields cleared before super.onDestroy, so the activity keeps
        // no references to them afterwards.
        ViewUtils.unbindReferences(emptyView);
        ViewUtils.unbindReferences(recyclerView);
        this.emptyView = null;
        this.recyclerView = null;
        super.onDestroy();
    }

    /**
     * Being static, the callback holds no reference to the activity, only to the controller.
     */
    private final static class ContextualOptionsCallback implements ActionMode.Callback {

        private boolean actionModeDestroyed;

        private ImageView favIcon;

        private StarredMessagesController controller;

        ContextualOptionsCallback(StarredMessagesController controller) {
            this.controller = controller;
        }

        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.menu_starred_messages_list_view_longclick_context_menu, menu);
            return true;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The favourite item uses a custom action view, so its ImageView gets its own click
            // listener, which passes the icon's current selected state to the controller.
            MenuItem favItem = menu.findItem(R.id.menu_favourite);

            View view = favItem.getActionView();
            favIcon = (ImageView) view.findViewById(R.id.messenger_menu_imageview_for_favicon);

            favIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.onFavouriteMenuItemClick(favIcon.isSelected());
                }
            });

            Drawable drawable = ContextCompat.getDrawable(favIcon.getContext(), R.drawable.ic_fav_menu_selector);
            // Tints the selector drawable white with SRC_ATOP so it stands out against the action
            // bar.
            drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP));

            favIcon.setImageDrawable(drawable);
            return true;
        }

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if(item.getItemId() == R.id.menu_delete){
                controller.onDeleteMenuItemClick();
                return true;
            }

            // Returning false for any other item lets the click go on to other handlers.
            return false;
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            // The flag is set before the controller is told, so hideContextualOptionsView does not
            // finish a mode that is already ending.
            actionModeDestroyed = true;
            controller.onBackPressed();
        }
    }
}
