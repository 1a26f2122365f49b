/*
 * Binds one ChatOptionsModel to an attach-option row: the model becomes the row's tag, and its
 * image resource and name fill the icon and the title.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.messenger.views.IChatAttachmentItemBindView;

public class ChatAttachmentItemDataBinder extends DataBinder<IChatAttachmentItemBindView> {
    public ChatAttachmentItemDataBinder(IChatAttachmentItemBindView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onBind(Object... params) {
        // params[0] must be a ChatOptionsModel; onBind always returns false.
        ChatOptionsModel optionsModel = (ChatOptionsModel) params[0];
        getView().addTag(optionsModel);
        getView().setImageView(optionsModel.getImage());
        getView().setItemTitle(optionsModel.getName());
        return false;
    }
}
