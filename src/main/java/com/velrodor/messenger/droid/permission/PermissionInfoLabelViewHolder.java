/*
 * Holds one permission row's header and description text views, found once when the row view is
 * created, so binding only sets text.
 */
package com.velrodor.messenger.droid.permission;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velrodor.messenger.droid.R;

public class PermissionInfoLabelViewHolder extends RecyclerView.ViewHolder{
	TextView headerView;
	TextView descriptionView;

	public PermissionInfoLabelViewHolder(View view) {
		super(view);
		this.headerView = view.findViewById(R.id.permission_info_header);
		this.descriptionView = view.findViewById(R.id.permission_info_description);
	}

}
