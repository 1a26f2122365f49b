/*
 * Binds one geofence row. The constructor looks up the row's child views once and routes clicks on
 * the cell, data area, static map, options icon and draw button to one shared listener. The
 * remaining methods are setters and show/hide calls for a data binder, whose class name is passed
 * to the base class. The static map loads asynchronously through Glide. lastImageUrl holds the URL
 * of the request in flight, so repeated binds with the same URL do not restart it. The Glide
 * callbacks clear that URL when the load finishes or fails, so a later bind loads again.
 * loadPlaceHolderImage must run before setImageView for the world placeholder to show.
 */
package com.velrodor.falcontrack.droid.ui.geofence;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.viewmodel.GeoListItemDataBinder;
import com.velrodor.falcontrack.views.IGeoListItemBindView;
import com.velrodor.messenger.droid.util.ViewCompatUtil;

final class GeoListViewHolder extends VanilaRecyclerBindableViewHolder<GeoDTO> implements RequestListener, IGeoListItemBindView {

	private RelativeLayout    cellLayout;
	private RelativeLayout    dataLayout;
	private RelativeLayout    fallbackLayout;
	private ImageView         staticMapView;
	private ImageView         placeOptionsView;
	private TextView          placeNameLabel;
	private TextView          addressLabel;
	private TextView          membersAndGroupsLabel;
	private Button            drawGeofenceButton;
	/**
	 * URL of the last request started and not yet ended. While it is null, the next setImageView
	 * always starts a load.
	 */
	private String            lastImageUrl;

	private View.OnClickListener                     clickListener;
	private Drawable                                 placeHolder;
	/**
	 * Target of the previous request. It is kept so that a new request can clear it first, and a
	 * recycled row does not receive an older image.
	 */
	private Target<Bitmap> imageTarget;

	GeoListViewHolder(View view, View.OnClickListener listener) {
		// Passes the binder's class name to the base holder.
		super(view, GeoListItemDataBinder.class.getName());
		this.clickListener = listener;
		this.cellLayout = (RelativeLayout) this.mView.findViewById(com.velrodor.falcontrack.droid.R.id.geolist_cell_layout);
		this.staticMapView = (ImageView) this.mView.findViewById(com.velrodor.falcontrack.droid.R.id.geolist_static_map);
		this.staticMapView.setOnClickListener(this.clickListener);
		this.placeOptionsView = (ImageView) this.mView.findViewById(com.velrodor.falcontrack.droid.R.id.geolist_place_options);
		// The options icon is tinted once here, not on each bind, because the holder is reused
		// across rows.
		ViewCompatUtil.setDrawableTintByFix(this.placeOptionsView.getDrawable(), this.getView().getContext(), com.velrodor.falcontrack.droid.R.color.color_757575);
		this.placeNameLabel = (TextView) this.mView.findViewById(com.velrodor.falcontrack.droid.R.id.geolist_place_name_label);
		this.membersAndGroupsLabel = (TextView) this.mView.findViewById(com.velrodor.falcontrack.droid.R.id.geolist_members_and_groups_label);
		// One listener serves the cell, data layout, map, options icon and draw button, so it must
		// tell them apart by the clicked view.
		this.cellLayout.setOnClickListener(this.clickListener);
		this.placeOptionsView.setOnClickListener(this.clickListener);
		this.dataLayout = (RelativeLayout) this.mView.findViewById(com.velrodor.falcontrack.droid.R.id.geolist_data_layout);
		this.dataLayout.setOnClickListener(this.clickListener);
		this.fallbackLayout = (RelativeLayout) this.mView.findViewById(com.velrodor.falcontrack.droid.R.id.geolist_fallback_layout);
		this.addressLabel = (TextView) this.mView.findViewById(com.velrodor.falcontrack.droid.R.id.geolist_geo_address);
		this.drawGeofenceButton = (Button) this.mView.findViewById(com.velrodor.falcontrack.droid.R.id.geolist_geo_draw);
		this.drawGeofenceButton.setOnClickListener(this.clickListener);
	}

	@Override
	public final void setGeoListPlace(final String place) {
		this.placeNameLabel.setText(place);
	}

	@Override
	public final void setGeoListGroupsLabel(final ISpannableStringBuilder spannableStringBuilder) {
		// Assumes the builder passed in is a SpannableStringBuilderWrapper; its mBuilder holds the
		// text the TextView displays.
		final SpannableStringBuilderWrapper wrapper = (SpannableStringBuilderWrapper) spannableStringBuilder;
		this.membersAndGroupsLabel.setText(wrapper.mBuilder);
	}

	@Override
	public final void setGeoListAddress(final String address) {
		this.placeNameLabel.setText(address);
	}

	@Override
	public final void showGeoGroupListLabel() {
		this.membersAndGroupsLabel.setVisibility(View.VISIBLE);
	}

	@Override
	public final void hideGeoGroupListLabel() {
		this.membersAndGroupsLabel.setVisibility(View.GONE);
	}

	@Override
	public final void hideStaticMapImageView() {
		this.staticMapView.setVisibility(View.GONE);
	}

	@Override
	public final void showStaticMapImageView() {
		this.staticMapView.setVisibility(View.VISIBLE);
	}

	@Override
	public final void showMoreOptionsIcon(final boolean visible) {
		// GONE, unlike INVISIBLE, also frees the space the icon takes in the row layout.
		this.placeOptionsView.setVisibility(visible? View.VISIBLE: View.GONE);
	}

	@Override
	public final void hideAddressLabel() {
		this.addressLabel.setVisibility(View.GONE);
	}

	@Override
	public final void setAndShowAddressLabel(final String address) {
		// The label is made visible before its text is set, so a label hidden by an earlier row
		// shows again.
		this.addressLabel.setVisibility(View.VISIBLE);
		this.addressLabel.setText(address);
	}

	@Override
	public final void hideDrawGeofenceButton() {
		this.drawGeofenceButton.setVisibility(View.GONE);
	}

	@Override
	public final void showDrawGeofenceButton() {
		this.drawGeofenceButton.setVisibility(View.VISIBLE);
	}

	@Override
	public final void hideFallbackLayout() {
		this.fallbackLayout.setVisibility(View.GONE);
	}

	@Override
	public final void showFallbackLayout() {
		this.fallbackLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public final void loadPlaceHolderImage(final String thumbnail, final String placeholderText, final String mimeType, final long attachmentSize) {
		// Only the drawable is stored; all four arguments are ignored. The drawable becomes the
		// placeholder for the next setImageView request.
		this.placeHolder = ContextCompat.getDrawable(this.staticMapView.getContext(), com.velrodor.falcontrack.droid.R.drawable.staticmap_world);
	}

	@Override
	public final void setImageView(final String imageUrl, final String mimeType) {
		// For example, binding "a.png" twice while its load is pending skips the second call.
		// After onResourceReady resets lastImageUrl, a third bind with "a.png" loads it again.
		if ((this.lastImageUrl == null) || (!this.lastImageUrl.equals(imageUrl))) {
			this.lastImageUrl = imageUrl;
			// Cancels the earlier request on this holder before a new one targets the same view.
			if (imageTarget != null) Glide.clear (this.imageTarget);
			try {
				// asBitmap fits BitmapImageViewTarget. thumbnail(0.1f) first shows a version at a
				// tenth of full size. Skipping the memory cache and using DiskCacheStrategy.NONE
				// makes every load fetch from the source again.
				this.imageTarget = Glide
						     .with(this.staticMapView.getContext()).load(imageUrl)
						     .asBitmap()
						     .placeholder(this.placeHolder)
						     .thumbnail(0.1f)
						     .listener(this)
						     .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
						     .into(new BitmapImageViewTarget(this.staticMapView));
			}
			catch (final Exception e) {
				// If building the request throws, the error is only printed and lastImageUrl keeps
				// the new URL, so a later bind with that URL does not retry.
				e.printStackTrace();
			}
		}
	}

	@Override
	public final boolean onResourceReady(final Object resource, final Object model, final Target target, final boolean isFromMemoryCache, final boolean isFirstResource) {
		// Returning false lets Glide put the bitmap into the target itself.
		this.lastImageUrl = null;
		return false;
	}

	@Override
	public final boolean onException(final Exception exception, final Object model, final Target target, final boolean isFirstResource) {
		// Resetting the URL lets the next bind retry. Returning false keeps Glide's default
		// failure handling.
		this.lastImageUrl = null;
		Glide.clear (target);
		return false;
	}

	@Override
	public final String getImagePlaceHolderText() {
		return "";
	}
}
