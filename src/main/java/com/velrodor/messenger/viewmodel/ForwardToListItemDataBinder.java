/*
 * Binds one row of a two-level forward-to list. Header rows show a topic with its image and a
 * selection mark, and data rows show a message's subject or body. ForwardToListItemModel.type
 * chooses the kind of row, and selected text is colored and made bold through SpannableStringUtil.
 * Both kinds of row then set the expand/collapse button from havingChildren.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.dtos.MessageTypeImDTO;
import com.velrodor.messenger.sync.dtos.MessageTypePostDTO;
import com.velrodor.messenger.util.ImageBinder;
import com.velrodor.messenger.util.SpannableStringUtil;
import com.velrodor.messenger.views.IForwardToListItemBindView;

public class ForwardToListItemDataBinder extends DataBinder<IForwardToListItemBindView> {

    public ForwardToListItemDataBinder(IForwardToListItemBindView view) {
        super(view);
    }

    @Override
    public boolean onBind(Object... params) {
        // Only a call with exactly one parameter binds; any other count leaves the view untouched.
        if (params.length == 1) {
            ForwardToListItemModel item = (ForwardToListItemModel) params[0];

            getView().addTag(item);

            String  selectionColor = "#757575";
            // Any type other than TOPIC_ITEM_TYPE_DATA is bound as a header row.
            if (item.type == ForwardToListItemModel.TOPIC_ITEM_TYPE_DATA) {
                String message = null;
                // Post messages use their subject; any other typed message is cast to an IM
                // message and uses its body, so a different type would fail the cast.
                if (item.messageDTO.typedDTO.isInstanceOf(MessageTypePostDTO.class)) {
                    message = ((MessageTypePostDTO) item.messageDTO.typedDTO).subject;
                }else {
                    message = ((MessageTypeImDTO) item.messageDTO.typedDTO).body;
                }
                // Labels begin with a single space before the text.
                ISpannableStringBuilder labelBuilder = SpannableStringUtil.getNewSpannableStringBuilder(" ");
                // bind message subject
                if (message != null) {
                    // A null message sets no label at all, while an empty one shows EMPTY POST.
                    if(mStringUtils.isNullOrEmpty(message)){
                        labelBuilder.appendString("EMPTY POST");
                    }else{
                        labelBuilder.appendString(message);
                    }

                    // Selection also changes the content icon from the default color to the
                    // highlight color.
                    if(item.messageDTO.isSelected) {
                        // style 1 is bold
                        SpannableStringUtil.spanText("#009688", 1, labelBuilder, message);
                        selectionColor = "#009688";
                    }

                    getView().setItemLabel(labelBuilder);
                }

                getView().showContentAndHideHeaderLayout();
                getView().setContentSelectedIconColor(selectionColor);

            }else {
                ImageBinder.bind(item.topicDTO.topic_image_attachment, getView());
                //bind header label
                ISpannableStringBuilder topicLabelBuilder = SpannableStringUtil.getNewSpannableStringBuilder(" ");

                // A null or empty header name leaves only the leading space.
                if (!mStringUtils.isNullOrEmpty(item.headerName))
                    topicLabelBuilder.appendString(item.headerName);

                if (item.isSelected){
                    // spanText ignores a null header name, so the selection mark still shows, just
                    // without styled text.
                    SpannableStringUtil.spanText("#009688", 1, topicLabelBuilder, item.headerName);
                    getView().showSelectionMark();
                }else{
                    getView().hideSelectionMark();
                }
                getView().setHeaderLabel(topicLabelBuilder);

                getView().hideContentAndShowHeaderLayout();
                getView().setExpandIconSelected(item.isExpanded);
            }

            // A row with children gets the selector drawable for its button; a row without
            // children has the button hidden.
            if(item.havingChildren){
                getView().setExpandCollapseButtonResId(R.drawable.ic_expand_collapse_selector);
            }else{
                getView().hideExpandCollapseButton();
            }
        }
        return false;
    }
}
