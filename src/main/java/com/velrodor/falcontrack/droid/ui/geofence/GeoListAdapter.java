/*
 * Supplies a RecyclerView with one row per GeoDTO and hands each row's holder the geo, its groups
 * and its attachment. setData replaces all three collections together and redraws the list. Until
 * setData runs, the list reports zero rows. Every row root and its holder share the one click
 * listener given to the constructor.
 */
package com.velrodor.falcontrack.droid.ui.geofence;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

final class GeoListAdapter extends RecyclerView.Adapter {

	private LayoutInflater                        inflater;
	private View.OnClickListener                  clickListener;
	private IGenericList<GeoDTO>                  geos;
	private IGenericMap<GeoDTO, IGenericList<GroupDTO>> groupsByGeo;
	private IGenericMap<String, AttachmentDTO> attachmentsByUuid;

	@Override
	public final void onBindViewHolder(final RecyclerView.ViewHolder holder,
			int index) {
		// The cast holds because onCreateViewHolder builds only GeoListViewHolder instances.
		final GeoListViewHolder viewHolder = (GeoListViewHolder) holder;
		final GeoDTO geo = this.geos.get(index);
		// Groups are keyed by the GeoDTO object itself, while attachments are keyed by the geo's
		// geo_uuid string.
		viewHolder.onBind(geo, this.groupsByGeo.get(geo), this.attachmentsByUuid.get(geo.geo_uuid));
	}

	GeoListAdapter(Context context, View.OnClickListener listener) {
		this.inflater = LayoutInflater.from (context);
		this.clickListener = listener;
	}

	@Override
	public final int getItemCount() {
		// Guards the state before the first setData call, when geos is still null.
		return (this.geos != null) ? this.geos.size(): 0;
	}

	public final void setData(IGenericList<GeoDTO> geos, IGenericMap<GeoDTO, IGenericList<GroupDTO>> groups,
			IGenericMap<String, AttachmentDTO> attachmentsByUuid) {
		this.geos = geos;
		this.groupsByGeo = groups;
		this.attachmentsByUuid = attachmentsByUuid;
		// There is no per-item diff, so every visible row is rebound.
		this.notifyDataSetChanged();
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder (
			final ViewGroup parent,
			int viewType) {
		// Inflating against the parent without attaching keeps the item root's layout_ attributes.
		final View root = this.inflater.inflate(R.layout.geo_list_item_view, parent, false);
		root.setOnClickListener(this.clickListener);
		return new GeoListViewHolder(root, clickListener);
	}
}
