/*
 * Gives the attach-options view one of two fixed option lists. onCreate builds both lists once,
 * and onBind picks one by a mode integer passed as the first parameter. onCreate must run before
 * onBind, or the lists are still null when they are handed to the view.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.views.IChatAttachOptionsView;

/***
 * View model for chat attach options:
 * default page and More page both list options
 * to choose for.
 */
public class ChatAttachOptionsDataBinder extends DataBinder<IChatAttachOptionsView> {
    /**
     * Set from the last onBind call; it is only read within that call.
     */
    private int mode;
    private IGenericList<ChatOptionsModel> attachmentOptions;
    private IGenericList<ChatOptionsModel> moreOptions;

    public static final int CHAT_OPTION_GALLERY = 0;
    public static final int CHAT_OPTION_CAMERA = 1;
    public static final int CHAT_OPTION_DOCUMENT = 2;
    public static final int CHAT_OPTION_LOCATION = 3;
    public static final int CHAT_OPTION_EVENT = 4;
    public static final int CHAT_OPTION_MORE = 5;

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_MORE = 1;

    public ChatAttachOptionsDataBinder(IChatAttachOptionsView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        attachmentOptions = mMobilePlatformFactory.newList();
        attachmentOptions.add(new ChatOptionsModel("Gallery", R.drawable.ic_library_add_black_24dp, CHAT_OPTION_GALLERY));
        attachmentOptions.add(new ChatOptionsModel("Camera", R.drawable.ic_photo_camera_black_24dp, CHAT_OPTION_CAMERA));
        attachmentOptions.add(new ChatOptionsModel( "Document", R.drawable.ic_file_document_black_24dp,CHAT_OPTION_DOCUMENT));

        moreOptions = mMobilePlatformFactory.newList();
        // The More options reuse item types 0 to 2, the same values as the gallery, camera and
        // document constants, so a handler must know which list an item came from.
        moreOptions.add(new ChatOptionsModel("Survey", R.drawable.ic_poll_black_24dp,0));
        moreOptions.add(new ChatOptionsModel("Audio", R.drawable.ic_record_rec_black_24dp,1));
        moreOptions.add(new ChatOptionsModel("Contact", R.drawable.ic_account_box_black_24dp,2));
    }

    @Override
    public boolean onBind(Object... params) {
        // params[0] must be a non-null Integer; any value other than MODE_DEFAULT, such as
        // MODE_MORE or 7, shows the More list.
        mode = ((Integer)params[0]).intValue();

        if(mode == MODE_DEFAULT){
            getView().setAttachmentList(attachmentOptions);
        }else{
            getView().setAttachmentList(moreOptions);
        }
        return true;
    }
}
