/*
 * Shows one folder tile with a cover image, the folder name and an attachment count.
 * FolderListItemDataBinder, named in the constructor, fills these in through
 * IFolderListItemBindView callbacks. In document mode the constructor replaces the cover with a
 * fixed document icon, sizes it to the 48dp dimension and tints it, and setImageView then leaves
 * it in place. Otherwise Glide loads the cover from a local file path.
 */
package com.velrodor.messenger.droid.ui.filecurator;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.FolderDTO;
import com.velrodor.messenger.viewmodel.FolderListItemDataBinder;
import com.velrodor.messenger.views.IFolderListItemBindView;

import java.io.File;

final class FolderAlbumViewHolder extends VanilaRecyclerBindableViewHolder<FolderDTO>
    implements View.OnClickListener, IFolderListItemBindView {

    private ImageView imageView;
    private TextView folderNameView;
    private TextView countView;
    private boolean useDocumentIcon;

    FolderAlbumViewHolder(View view, boolean useDocumentIcon) {
        super(view, FolderListItemDataBinder.class.getName());
        this.useDocumentIcon = useDocumentIcon;
        this.imageView = (ImageView) mView.findViewById(R.id.messenger_file_curator_photo_album_item_image_view);
        this.folderNameView = (TextView) mView.findViewById(R.id.messenger_file_curator_photo_album_item_folder_name);
        this.countView = (TextView) mView.findViewById(R.id.messenger_file_curator_photo_album_item_file_count);
        if(this.useDocumentIcon) {
            this.imageView.setImageResource(R.drawable.ic_description_white_48dp);
            // The cast requires the image view's parent in the item layout to be a RelativeLayout;
            // any other parent makes it throw ClassCastException.
            RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams) this.imageView.getLayoutParams();
            // getDimension returns a float pixel size for the current density, and the cast
            // truncates it; for example, 48dp at density 2.625 gives 126.0, so 126 px.
            layoutParams.width=(int) this.imageView.getResources().getDimension(R.dimen.dimen_48dp);
            layoutParams.height=(int) this.imageView.getResources().getDimension(R.dimen.dimen_48dp);
            // Setting the params again triggers a new layout pass at the new size.
            this.imageView.setLayoutParams(layoutParams);
            // The tint comes after setImageResource so it applies to the new icon's drawable, not
            // the one from the layout.
            ViewCompatUtil.setDrawableTintByFix(this.imageView.getDrawable(), android.graphics.Color.parseColor("#F44336"));
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void setImageView(final String path) {
        // This if guards only the next statement. In document mode the icon set in the constructor
        // stays.
        if(!this.useDocumentIcon)
        com.bumptech.glide.Glide.with(this.imageView.getContext())
                .load(android.net.Uri.fromFile(new File(path)))
                .placeholder(R.drawable.ic_guardian_default)
                .into(this.imageView);
    }

    @Override
    public void setFolderName(String folderName) {
        this.folderNameView.setText(folderName);
    }

    @Override
    public void setAttachmentCount(String count) {
        // The count arrives as ready-made text; nothing here formats or pluralizes it.
        this.countView.setText(count);
    }
}
