/*
 * Backs the dialog's list with one row per permission model, putting the label in the row's header
 * and the description in its body.
 */
package com.velrodor.messenger.droid.permission;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.viewmodel.PermissionsInfoModel;

public class PermissionInfoLabelAdapter extends RecyclerView.Adapter<PermissionInfoLabelViewHolder> {
	private Context context;
	private IGenericList<PermissionsInfoModel> models;
	private LayoutInflater inflater;


	PermissionInfoLabelAdapter(Context context,IGenericList<PermissionsInfoModel> models) {
		this.context = context;
		this.models = models;
		// The inflater comes from the context passed in, which the dialog supplies as the
		// application context.
		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public PermissionInfoLabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = this.inflater.inflate(R.layout.permmissions_info_label_list_item, parent, false);
		return new PermissionInfoLabelViewHolder(view);
	}

	@Override
	public void onBindViewHolder(PermissionInfoLabelViewHolder holder, int position) {
		PermissionsInfoModel model = models.get(position);
		holder.headerView.setText(model.permissionLabel);
		holder.descriptionView.setText(model.permissionDescription);
	}

	@Override
	public int getItemCount() {
		// A null list shows as an empty list instead of failing.
		return this.models == null?0:this.models.size();
	}


	/**
	 * Swaps in another batch and redraws every row; the dialog uses this to show the next queued
	 * batch without building a new dialog.
	 */
	public void setDataModel(IGenericList<PermissionsInfoModel> models) {
		this.models = models;
		notifyDataSetChanged();
	}
}
