/*
 * Holds one document row showing a name and a readable size, set by
 * DocumentAttachmentListItemDataBinder through IDocumentAttachmentListItemBindView. Views are
 * looked up in onCreate rather than the constructor, so they exist only once the base class has
 * run that hook. The close icon reports the attachment currently bound to this holder to the
 * IMediaActionListener.
 */
package com.velrodor.messenger.droid.ui.messagetypes;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.viewmodel.DocumentAttachmentListItemDataBinder;
import com.velrodor.messenger.views.IDocumentAttachmentListItemBindView;
import com.velrodor.messenger.views.IMediaActionListener;

public class DocumentAttachmentListItemViewHolder extends VanilaRecyclerBindableViewHolder<AttachmentDTO>
    implements IDocumentAttachmentListItemBindView
{
    IMediaActionListener mediaActionListener;
    private TextView nameView;
    private TextView sizeView;
    private ImageView closeButton;

    public DocumentAttachmentListItemViewHolder(View view, IMediaActionListener mediaActionListener)
    {
        super(view, DocumentAttachmentListItemDataBinder.class.getName());
        // The close handler reads this field at click time, not when onCreate runs, so assigning
        // it after super works even if the base constructor calls onCreate.
        this.mediaActionListener = mediaActionListener;
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();
        this.nameView = (TextView) mView.findViewById(R.id.messenger_compose_document_list_item_name);
        this.sizeView = (TextView) mView.findViewById(R.id.messenger_compose_document_list_item_size);
        this.closeButton = (ImageView) mView.findViewById(R.id.messenger_compose_document_list_item_close);
        this.closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // mTag is read when the button is tapped, so after recycling it names the
                // attachment most recently bound.
                mediaActionListener.onCloseAttachmentClick(mTag);
            }
        });
    }

    @Override
    public void setDocumentName(String name)
    {
        nameView.setText(name);
    }

    @Override
    public void setDocumentSize(long sizeInBytes)
    {
        // formatFileSize turns the raw byte count into a short string with a unit, formatted for
        // the context's locale.
        sizeView.setText(android.text.format.Formatter.formatFileSize(sizeView.getContext(), sizeInBytes));
    }

}
