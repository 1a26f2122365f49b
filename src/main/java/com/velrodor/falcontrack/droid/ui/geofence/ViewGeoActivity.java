/*
 * Shows one geofence: a static map, a list of members with their observation settings, an optional
 * group filter spinner, and edit and delete menu items. The activity is the IViewGeoView for a
 * ViewGeoController. It gets the controller in onCreateController, loads it from the intent's geo,
 * group and add-mode extras, and exposes view methods for showing, hiding and filling each part of
 * the screen. Input from the menu, done button, member row controls, spinner, popup menus and
 * delete dialog is forwarded to the controller. onCreate calls onNewIntent, so each intent
 * rebuilds the content view and the member adapter the same way.
 */
package com.velrodor.falcontrack.droid.ui.geofence;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.velrodor.droid.widget.CloseableRecyclerView;
import com.velrodor.falcontrack.controllers.ViewGeoController;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.util.IImageStub;
import com.velrodor.falcontrack.util.ImageBinder;
import com.velrodor.falcontrack.viewmodel.MemberGeoInterestModel;
import com.velrodor.falcontrack.views.IViewGeoView;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

import java.util.ArrayList;

public class ViewGeoActivity extends VanilaAppCompatActivity implements PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener, View.OnClickListener, IImageStub, IViewGeoView {

	/**
	 * Intent extra keys read in onCreateController. The geo and group extras must be Serializable
	 * DTOs.
	 */
	public static final String      ARG_SELECTED_GEO      = "ARG_SELECTED_GEO";
	public static final String      ARG_SELECTED_GROUP    = "ARG_SELECTED_GROUP";
	public static final String      ARG_IS_IN_ADD_MODE    = "ARG_IS_IN_ADD_MODE";
	private             TextView    toolbarHeaderText;
	private             TextView    emptyView;
	private             TextView    deleteInfoLabel;

	private Button             doneButton;
	private CloseableRecyclerView  memberListView;
	private Spinner groupFilterSpinner;

	/**
	 * Set in onCreateController and set to null in onDestroy, so callbacks arriving after
	 * destruction find no controller.
	 */
	ViewGeoController controller;
	private ArrayAdapter<String> groupFilterAdapter;
	private GeoMemberListAdapter memberAdapter;
	private Drawable               placeHolderDrawable;
	private ImageView   staticMapView;
	/**
	 * Cached menu visibilities. They are read whenever the options menu is rebuilt.
	 */
	private boolean     editItemVisible;
	private boolean     deleteItemVisible;
	private BottomSheetBehavior bottomSheetBehavior;
	/**
	 * Held in a field so that the dialog's button and cancel listeners can dismiss it.
	 */
	AlertDialog deleteDialog;
	private Handler handler;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// First launch goes through the same view-building path as later intents.
		this.onNewIntent(this.getIntent());
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		this.handler = new Handler();
		this.setContentView(R.layout.view_geo_view);
		final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar_actionbar);
		// The custom toolbar content is inflated without a parent and then added to the toolbar.
		// It holds both the header text and the group filter spinner.
		final View    root    = this.getLayoutInflater().inflate(R.layout.toolbar_view_geo_view, null);
		this.toolbarHeaderText = (TextView) root.findViewById(R.id.toolbar_header_text);
		toolbar.addView(root);
		this.setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				ViewGeoActivity.this.onBackPressed();
			}
		});
		// The action bar is only touched when setSupportActionBar has actually produced one.
		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().setHomeButtonEnabled(true);
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		this.groupFilterSpinner = (Spinner) root.findViewById(R.id.spinnerListView);

		this.memberListView = (CloseableRecyclerView) this.findViewById(R.id.geoview_member_list_view);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
		this.memberListView.setLayoutManager(layoutManager);
		this.staticMapView = (ImageView) this.findViewById(R.id.geoview_static_geo_map);
		// The activity is passed three times, once for each of the adapter's listener and image
		// parameters.
		this.memberAdapter = new GeoMemberListAdapter(this.getLayoutInflater(), this.controller, this, this, this);
		this.memberListView.setAdapter(this.memberAdapter);
		this.emptyView = (TextView) this.findViewById(R.id.empty_view);
		this.doneButton = (Button) this.findViewById(R.id.geoconfig_done_button);
		this.doneButton.setOnClickListener(this);
		this.bottomSheetBehavior = BottomSheetBehavior.from(this.findViewById(R.id.view_geo_view_bottom_sheet));
		// Both callbacks are empty, so sliding and state changes of the bottom sheet trigger
		// nothing.
		this.bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public final void onStateChanged(@NonNull final View bottomSheet, int newState) {
			}

			@Override
			public final void onSlide(@NonNull final View bottomSheet, final float slideOffset) {
			}
		});
	}

	@Override
	public void hideDoneButton() {
		this.doneButton.setVisibility(View.GONE);
	}

	@Override
	public void showDoneButton() {
		this.doneButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideGroupFilterList() {
		this.groupFilterSpinner.setVisibility(View.GONE);
	}

	@Override
	public void setAndShowGroupFilterList(final IGenericList<GroupDTO> list) {
		this.groupFilterSpinner.setVisibility(View.VISIBLE);
		// The adapter is built only on the first call; later calls only show the spinner and keep
		// the first labels and list. Labels follow list order, so position i maps to list.get(i).
		// For example, with groups [A, B], selecting position 1 sends B to the controller.
		if (this.groupFilterAdapter == null) {
			ArrayList<String> labels = new ArrayList<>();
			for (GroupDTO group : list) {
				labels.add(group.group_label);
			}
			this.groupFilterAdapter = new ArrayAdapter<>(this.getApplicationContext(), R.layout.view_geo_list_item, labels);
			this.groupFilterAdapter.setDropDownViewResource(R.layout.view_geo_list_item);
			this.groupFilterSpinner.setAdapter(this.groupFilterAdapter);
			this.groupFilterSpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
				@Override public final void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
					ViewGeoActivity.this.controller.onGroupFilterItemClick(list.get(position));
				}
				@Override public final void onNothingSelected(final AdapterView<?> adapterView) {
				}
			});
		}
	}

	@Override
	public void hideNoDataLabelAndShowList() {
		// Only the empty label is hidden here; setDataModel makes the list visible again.
		this.emptyView.setVisibility(View.GONE);
	}

	@Override
	public void setAndShowNoDataLabel(String text) {
		this.memberListView.setVisibility(View.GONE);
		this.emptyView.setText(text);
		this.emptyView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreateController(final String name, final Bundle bundle) {
		super.onCreateController(name, bundle);
		// The base class assigns mController before this cast, so the controller exists before
		// loadWith runs.
		this.controller = (ViewGeoController) this.mController;

		final GeoDTO   geo   = (GeoDTO) this.getIntent().getSerializableExtra(ViewGeoActivity.ARG_SELECTED_GEO);
		final GroupDTO group = (GroupDTO) this.getIntent().getSerializableExtra(ViewGeoActivity.ARG_SELECTED_GROUP);
		// The group is enriched before the controller receives it.
		if (group != null) GroupModel.getInstance().enrich(group);
		// If the extra is missing, the screen opens in view mode rather than add mode.
		final boolean isInAddMode = this.getIntent().getBooleanExtra(ViewGeoActivity.ARG_IS_IN_ADD_MODE, false);
		this.controller.loadWith(geo, group, isInAddMode);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getMenuInflater().inflate(R.menu.view_geo_view_menu, menu);
		final MenuItem editItem = menu.findItem(R.id.action_view_geo_edit);
		final MenuItem deleteItem = menu.findItem(R.id.action_view_geo_delete);
		final Drawable editDrawable = editItem.getIcon();
		final Drawable deleteDrawable = deleteItem.getIcon();
		// Visibility comes from flags set by showMenuWithItemVisibilities. Its
		// invalidateOptionsMenu call makes this method run again.
		editItem.setVisible(this.editItemVisible);
		deleteItem.setVisible(this.deleteItemVisible);
		final int color = Color.parseColor("#757575");
		ViewCompatUtil.setDrawableTintByFix(editDrawable, color);
		ViewCompatUtil.setDrawableTintByFix(deleteDrawable, color);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.action_view_geo_edit) {
			this.controller.onEditButtonClick();
		}
		else if (item.getItemId() == R.id.action_view_geo_delete) {
			this.controller.onDeleteButtonClick();
		}
		// Every selection, including edit and delete, is also passed to super, which handles the
		// up button.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setDataModel(final IGenericList<MemberGeoInterestModel> members) {
		this.memberListView.setVisibility(View.VISIBLE);
		this.memberAdapter.setMembers(members);
	}

	@Override
	public void setTitleWith(String label) {
		this.toolbarHeaderText.setText(label);
	}

	@Override
	public void hideSoftKeyBoard() {
		ViewUtils.hideVirtualKeyboard(this);
	}

	@Override
	public void showMenuWithItemVisibilities(final boolean editable, final boolean deletable) {
		this.editItemVisible = editable;
		this.deleteItemVisible = deletable;
		this.invalidateOptionsMenu();
	}

	@Override
	public void onClick(final View v) {
		// Every id without its own case is treated as a member row click, so such views must carry
		// a MemberGeoInterestModel tag.
		switch (v.getId()) {
			// The spinner and the plain choice both report a distance selection, with true and
			// false respectively as the second argument.
			case R.id.geoconfig_distance_spinner:
				this.controller.onGeoDistanceSelected(this.getTaggedObject(v), true);
				break;
			case R.id.geoconfig_distance_choice:
				this.controller.onGeoDistanceSelected(this.getTaggedObject(v), false);
				break;
			case R.id.geoconfig_geoin_choice:
				// The observation choices send OBSERVE_IN, OBSERVE_OUT, OBSERVE_DURATION and
				// OBSERVE_NO_OF_VISITS. These are distinct single-bit values and must match what
				// the controller expects.
				this.controller.onGeoObservationChoiceSelected(this.getTaggedObject(v), GeoInterestDTO.OBSERVE_IN);
				break;
			case R.id.geoconfig_geoout_choice:
				this.controller.onGeoObservationChoiceSelected(this.getTaggedObject(v), GeoInterestDTO.OBSERVE_OUT);
				break;
			case R.id.geoconfig_timespent_choice:
				this.controller.onGeoObservationChoiceSelected(this.getTaggedObject(v), GeoInterestDTO.OBSERVE_DURATION);
				break;
			case R.id.geoconfig_noofvisits_choice:
				this.controller.onGeoObservationChoiceSelected(this.getTaggedObject(v), GeoInterestDTO.OBSERVE_NO_OF_VISITS);
				break;
			case R.id.geoconfig_done_button:
				this.controller.onDoneButtonClick();
				break;
			default:
				this.controller.onMemberGeoViewModelClick((MemberGeoInterestModel) v.getTag());
				break;
		}
	}

	public MemberGeoInterestModel getTaggedObject(final View view) {
		// Requires the clicked control to sit exactly four parents below the row view that holds
		// the MemberGeoInterestModel tag. Changing the row's nesting breaks this cast or the
		// lookup.
		final View parentView = (View) view.getParent().getParent().getParent().getParent();
		return (MemberGeoInterestModel) parentView.getTag();
	}

	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		final int choice = item.getItemId();
		// The checked state is toggled before it is read. An unchecked item that is clicked
		// becomes checked, and the controller receives true.
		item.setChecked(!item.isChecked());
		final View actionView = item.getActionView();
		// The member comes from the item's action view tag. An item without an action view is
		// toggled but not reported.
		if (actionView != null) {
			final MemberGeoInterestModel member = (MemberGeoInterestModel) actionView.getTag();
			this.controller.onGeoDistanceChoiceSelected(choice, item.isChecked(), member);
		}
		// Returns false, so the click is reported as not consumed.
		return false;
	}

	@Override
	public void onDismiss(final PopupMenu menu) {
		// The member is read from the first item's action view, so the popup menu needs at least
		// one item.
		final View actionView = menu.getMenu()
		                            .getItem(0)
		                            .getActionView();
		if (actionView != null) {
			final MemberGeoInterestModel member = (MemberGeoInterestModel) actionView.getTag();
			this.controller.onHideGeoDistanceSelected(member);
		}
	}

	@Override
	public void setStaticMapDataModelAndShow(final AttachmentDTO attachment) {
		this.staticMapView.setVisibility(View.VISIBLE);
		// The map is shown first, then the attachment goes to ImageBinder with this activity as
		// its IImageStub.
		ImageBinder.bind(attachment, this);
	}

	@Override
	public void hideStaticMapImageView() {
		this.staticMapView.setVisibility(View.GONE);
	}

	@Override
	public void showAddGeoView(final GeoDTO geo, final GroupDTO group) {
		final Intent intent = new Intent(this.getApplicationContext(), AddGeoActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, an AddGeoActivity already on the back stack is brought
		// forward and receives onNewIntent, and the activities above it are removed. This screen
		// then finishes.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXTRA_GEO", geo);
		intent.putExtra("EXTRA_GROUP", group);
		this.startActivity(intent);
		this.finish();
	}

	@Override
	public void setGeoDeleteDialogInfoLabel(final ISpannableStringBuilder spannableStringBuilder) {
		final SpannableStringBuilderWrapper wrapper = (SpannableStringBuilderWrapper) spannableStringBuilder;
		// deleteInfoLabel is only assigned in showGeoDeleteConfirmationDialog, so this method must
		// be called after that dialog is shown.
		this.deleteInfoLabel.setText(wrapper.mBuilder);
	}

	@Override
	public void showMessage(final String message) {
		// Uses the application context, so the toast does not hold a reference to this activity.
		Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG)
		     .show();
	}

	@Override
	public void showCallerView() {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		// The controller and map view are released before super.onDestroy.
		this.controller = null;
		ViewUtils.unbindReferences(this.staticMapView);
		this.staticMapView = null;
		super.onDestroy();
	}

	@Override
	public void loadPlaceHolderImage(final String thumbnail, final String placeholderText, final String mimeType, final long attachmentSize) {
		this.placeHolderDrawable = ContextCompat.getDrawable(this.staticMapView.getContext(), R.drawable.staticmap_world);
	}

	@Override
	public void setImageView(final String imageUrl, final String mimeType) {
		try {
			// Loads the placeholder on first use. The null arguments and -1L size are ignored by
			// loadPlaceHolderImage.
			if (this.placeHolderDrawable == null) this.loadPlaceHolderImage(null, null, null, -1L);
			// Unlike the list rows, this has no URL check, so every call starts a load. Memory and
			// disk caching are both off.
			Glide.with(this.staticMapView.getContext()).load(imageUrl)
			     .thumbnail(0.1f).placeholder(this.placeHolderDrawable).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
			     .into(this.staticMapView);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getImagePlaceHolderText() {
		return "";
	}

	@Override
	public void showGeoDeleteConfirmationDialog() {
		// The dialog is created empty and gets its content through setView.
		this.deleteDialog = new AlertDialog.Builder(this)
				                   .create();
		final View confirmView = this.getLayoutInflater().inflate(R.layout.delete_confirmation_dialog, null);
		this.deleteInfoLabel = (TextView) confirmView.findViewById(R.id.delete_confirmation_label);
		final Button confirmButton = (Button) confirmView.findViewById(R.id.delete_dialog_ok_button);
		final Button cancelButton = (Button) confirmView.findViewById(R.id.delete_dialog_cancel_button);

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				ViewGeoActivity.this.controller.onGeoDeleteDialogConfirmClick();
				// The controller is notified before the dialog closes.
				ViewGeoActivity.this.deleteDialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				ViewGeoActivity.this.deleteDialog.dismiss();
			}
		});
		this.deleteDialog.setView(confirmView);
		// Touching outside cancels the dialog, and the cancel listener then dismisses it.
		this.deleteDialog.setCanceledOnTouchOutside(true);
		this.deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				ViewGeoActivity.this.deleteDialog.dismiss();
			}
		});
		this.deleteDialog.show();
	}
}
