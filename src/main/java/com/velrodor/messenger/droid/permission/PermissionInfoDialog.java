/*
 * Shows permission explanations one batch at a time in a single modal dialog, and queues further
 * batches by request code. showOrQueue stores each new batch in the static pendingRequests map,
 * and it builds the static current dialog only when none is showing. Pressing OK asks Android for
 * every permission in the shown batch. showNextOrDismiss then drops that batch and either swaps
 * the next queued batch into the same adapter or dismisses the dialog and clears current. A batch
 * is keyed by its first item's requestCode, so all of its items are expected to share one code.
 */
package com.velrodor.messenger.droid.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.droid.widget.CloseableRecyclerView;
import com.velrodor.droid.widget.NpaLinearLayoutManager;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.viewmodel.PermissionsInfoModel;

final class PermissionInfoDialog implements View.OnClickListener{
	/**
	 * The one live dialog; it holds its activity until the queue empties and the fields are
	 * cleared.
	 */
	private static PermissionInfoDialog current;
	private static IGenericMap<Integer,IGenericList<PermissionsInfoModel>> pendingRequests = MobilePlatformFactoryLocator.getMobilePlatformFactory().newMap();

	private Activity activity;
	private AlertDialog dialog;
	private IGenericList<PermissionsInfoModel> items;
	private PermissionInfoLabelAdapter adapter;

	static void showOrQueue(Activity activity,IGenericList<PermissionsInfoModel> items) {
		// A batch whose request code is already pending is ignored, so repeating a request while
		// it is shown or queued adds nothing. items must hold at least one entry.
		if ( pendingRequests.containsKey(items.get(0).requestCode)  ) {
			return;
		}
		pendingRequests.put(items.get(0).requestCode,items);
		// If a dialog is already on screen, the batch only waits in the map until
		// showNextOrDismiss reaches it.
		if ( current == null || !(current.dialog != null && current.dialog.isShowing())) {
			current = new PermissionInfoDialog(activity, items);
			current.dialog.show();
		}
	}

	private PermissionInfoDialog(Activity activity,IGenericList<PermissionsInfoModel> items) {
		this.activity = activity;
		this.items = items;
		dialog = new AlertDialog.Builder(this.activity).create();
		View v = this.activity.getLayoutInflater().inflate(R.layout.permissions_info_dialog,null);
		CloseableRecyclerView labelsView = v.findViewById(R.id.permissions_info_label_list);
		labelsView.setLayoutManager(new NpaLinearLayoutManager(this.activity.getApplicationContext()));
		adapter = new PermissionInfoLabelAdapter(this.activity.getApplicationContext(),this.items);
		labelsView.setAdapter(adapter);
		Button okBtn = v.findViewById(R.id.permissions_info_ok);
		Button cancelBtn = v.findViewById(R.id.permissions_info_cancel);
		// Cancel is hidden but still wired; for it, onClick advances the queue without requesting
		// anything.
		cancelBtn.setVisibility(View.GONE);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		dialog.setView(v);
		dialog.setCanceledOnTouchOutside(false);
		// Touches outside the dialog are ignored, but any dismissal, such as the back key, still
		// advances the queue through this listener.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public final void onDismiss(DialogInterface dialog) {
				showNextOrDismiss();
			}
		});
	}

	private void showNextOrDismiss() {
		// Once current has been cleared, later calls, such as the one from the dismiss listener,
		// do nothing.
		if ( current != null ) {
			pendingRequests.remove(items.get(0).requestCode);
			if (pendingRequests.size() > 0) {
				IGenericList<PermissionsInfoModel> next = pendingRequests.get(pendingRequests.getKeys().get(0));
				current.items = next;
				current.adapter.setDataModel(current.items);
			} else {
				if (current.dialog != null) {
					current.dialog.dismiss();
					current.dialog = null;
					current.activity = null;
				}
				current = null;
			}
		}
	}

	@Override
	public final void onClick(View v) {
		if ( v.getId() == R.id.permissions_info_ok ) {
			if (this.items != null && this.items.size() != 0) {
				IGenericList<PermissionsInfoModel> local = items;
				String[] permissions = new String[local.size()];
				int i = 0;
				for ( PermissionsInfoModel item : local ) {
					permissions[i++] = item.permissionType;
				}
				// One request code covers the whole batch; for example, the storage batch asks for
				// write and read storage together under the caller's code.
				int requestCode = items.get(0).requestCode;
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
				showNextOrDismiss();
			}
		} else if ( v.getId() == R.id.permissions_info_cancel ) {
			showNextOrDismiss();
		}
	}
}
