package com.velrodor.messenger.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.viewmodel.ChatOptionsModel;

/**
 * Bindable with an Integer model; the attachment choices come in as a list of ChatOptionsModel.
 */
public interface IChatAttachOptionsView extends IBindableView<Integer> {

    /**
     * set the item list into rv of attachment options
     */
    void setAttachmentList(IGenericList<ChatOptionsModel> chatOptionsList);

}
