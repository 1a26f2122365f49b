/*
 * A RecyclerView row holder for one GroupDTO that implements IGroupListItemBindView, so the data
 * binder named in the constructor decides which of its views show. The name row and the
 * more-options icon report clicks to one listener that the caller supplies, and each of them
 * carries the row's model as its tag. The save tick sends the edited label to the controller. When
 * the label is edited, the EditText is made visible and filled, and focus and the keyboard are
 * requested one message later.
 */
package com.velrodor.falcontrack.droid.ui.groups;

import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.velrodor.falcontrack.controllers.GroupListController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.viewmodel.GroupListItemDataBinder;
import com.velrodor.falcontrack.views.IGroupListItemBindView;
import com.velrodor.messenger.droid.util.ViewCompatUtil;

public class GroupListItemViewHolder
        extends VanilaRecyclerBindableViewHolder<GroupDTO>
        implements IGroupListItemBindView {

    private View.OnClickListener clickListener;
    private GroupListController groupListController;
    private CheckedTextView nameCheckedTextView;
    private ImageView optionIcon;
    private ImageView saveIcon;
    private TextView groupMemberTextView;
    private EditText nameEditText;
    private GroupListFragment fragment;

    GroupListItemViewHolder(View view, final View.OnClickListener clickListener,
                            final GroupListController groupListController,
                            GroupListFragment groupListFragment) {
        // The base holder receives the binder's class name, not a binder instance.
        super(view, GroupListItemDataBinder.class.getName());

        this.clickListener = clickListener;
        this.groupListController = groupListController;
        this.fragment = groupListFragment;
        this.optionIcon = (ImageView) mView.findViewById(R.id.group_list_option);

        ViewCompatUtil.setDrawableTintByFix(optionIcon.getDrawable(), getView().getContext(), R.color.color_757575);
        // The option icon and the name row share the caller's listener, so that listener can only
        // tell rows apart through the tags that addTag sets.
        optionIcon.setOnClickListener(this.clickListener);

        groupMemberTextView = (TextView) mView.findViewById(R.id.group_new_member_textview_for_add_member);
        nameCheckedTextView = (CheckedTextView) mView.findViewById(R.id.group_list_item_name);
        nameCheckedTextView.setOnClickListener(this.clickListener);

        nameEditText = (EditText) mView.findViewById(R.id.group_list_item_name_edittext);
        saveIcon = (ImageView) mView.findViewById(R.id.group_list_item_save_icon);
        ViewCompatUtil.setDrawableTintByFix(saveIcon.getDrawable(), getView().getContext(), R.color.color_757575);
        saveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String label = nameEditText.getText().toString();
                // The label is read when the tick is clicked, not when editing starts. It is sent
                // with mTag, the base holder's tag for the row as currently bound.
                GroupListItemViewHolder.this.groupListController.onSaveGroupLabelChangeClick(label, mTag);
            }
        });
    }

    @Override
    public void addTag(GroupDTO model) {
        // The base tag is set first. The same model is then put on both clickable views, so a
        // rebound row never reports the model from its previous position.
        super.addTag(model);
        this.optionIcon.setTag(model);
        this.nameCheckedTextView.setTag(model);
    }

    @Override
    public void setGroupMemberList(String memberListString) {
        groupMemberTextView.setText(memberListString);
    }

    @Override
    public void setName(ISpannableStringBuilder sb) {
        // Only SpannableStringBuilderWrapper instances are accepted here, because any other
        // ISpannableStringBuilder fails the cast.
        nameCheckedTextView.setText(((SpannableStringBuilderWrapper) sb).mBuilder, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onGroupListCheckedTextViewClicked(boolean isChecked) {
        // The keyboard is closed before the check state changes, so a pending label edit loses its
        // keyboard when a row is toggled.
        fragment.hideSoftKeyboard();
        nameCheckedTextView.setChecked(isChecked);
    }

    @Override
    public void showEditTextView(String name) {
        nameEditText.setText(name);
        // The Handler uses the looper of the calling thread. Posting lets the text and visibility
        // changes settle before focus is taken. For a name such as "Family", the cursor lands at
        // index 6, after the last character.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                nameEditText.requestFocus();
                fragment.showSoftKeyboard();
                nameEditText.setSelection(nameEditText.getText().length());
            }
        });
    }

    @Override
    public void emptyCheckedTextViewText() {
        nameCheckedTextView.setText("");
    }

    @Override
    public void showGroupLabelEditText() {
        nameEditText.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideGroupLabelEditText() {
        nameEditText.setVisibility(View.GONE);
    }

    @Override
    public void showGroupMemberLayout() {
        groupMemberTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideGroupMemberLayout() {
        groupMemberTextView.setVisibility(View.GONE);
    }

    @Override
    public void showGroupCheckedTextView() {
        nameCheckedTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showTickImageView() {
        saveIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideTickImageView() {
        saveIcon.setVisibility(View.GONE);
    }

    @Override
    public void showMoreOptionsIcon(boolean value) {
        if (value) {
            optionIcon.setVisibility(View.VISIBLE);
        } else {
            optionIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void showCheckBox() {

    }

    @Override
    public void hideCheckBox() {
        // The check mark and any compound drawables are removed, the row is unchecked and made
        // non-clickable, and only a small start padding is left.
        nameCheckedTextView.setCheckMarkDrawable(null);

        // The relative setter clears start/end drawables on API 17 and above, which is where that
        // method was added. Older devices only have left/right drawables.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            nameCheckedTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        else
            nameCheckedTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        nameCheckedTextView.setChecked(false);
        nameCheckedTextView.setClickable(false);

        // getDimension returns pixels as a float, and the cast truncates it. For example, 4dp at
        // density 2.625 gives 10.5, which becomes 10.
        int padding = (int) mView.getContext().getResources().getDimension(R.dimen.dimen_4dp);
        nameCheckedTextView.setPadding(padding, 0, 0, 0);
    }
}
