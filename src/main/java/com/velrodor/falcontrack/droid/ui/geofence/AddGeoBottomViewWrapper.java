/*
 * Drives the bottom sheet where a geofence being added or edited on the map is configured. The
 * constructor binds every widget and sends clicks, editor actions, label edits and popup picks to
 * a GeoSettingsController, which calls back through the IGeoSettingsView setters to switch modes,
 * tick choices and build the distance and group popups. show must run with a session before group
 * picks or showViewGeoView, since both read session. After the sheet settles or a mode changes,
 * the map container's bottom margin is set to the height the sheet covers and the activity's
 * AddGeoController is told the map size changed. The host activity is cast to AddGeoActivity,
 * IView and SeekBar.OnSeekBarChangeListener, so it must be all three.
 */
package com.velrodor.falcontrack.droid.ui.geofence;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.objectflavor.ComparableObject;
import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.mobile.mvp.IView;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.droid.text.AfterTextChangeWatcher;
import com.velrodor.falcontrack.controllers.AddGeoController;
import com.velrodor.falcontrack.controllers.GeoSettingsController;
import com.velrodor.falcontrack.domain.location.geofence.GeoDistanceValue;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.views.IGeoSettingsView;
import com.velrodor.messenger.droid.util.ViewCompatUtil;

public class AddGeoBottomViewWrapper extends ComparableObject
	implements PopupMenu.OnMenuItemClickListener, View.OnClickListener,IGeoSettingsView {

	private Activity activity;
	private View view;
	private GeoSettingsController controller;
	private EditText labelEditText;
	/**
	 * True when at least one distance popup item counts as chosen. It is reset when the popup is
	 * rebuilt or the distance text is emptied, and set by any distance pick; the popup's dismiss
	 * handler unchecks distanceChoice while it is false.
	 */
	boolean hasDistanceSelection;
	private ImageButton labelDoneButton;
	private TextView radiusUnitText;
	private TextView addInGroupLabel;
	private LinearLayout addMembersButton;
	private View addInGroupSeparator;
	private LinearLayout radiusRangeLayout;
	private RelativeLayout addInGroupLayout;
	private BottomSheetBehavior bottomSheet;
	private AfterTextChangeWatcher labelWatcher;
	private SeekBar radiusSeekBar;
	private TextView interestedInText;
	private CheckedTextView geoInChoice;
	private CheckedTextView geoOutChoice;
	private CheckedTextView timeSpentChoice;
	private CheckedTextView noOfVisitsChoice;
	CheckedTextView distanceChoice;
	private EditText distanceSpinner;
	private EditText customDistanceEditText;
	private RelativeLayout customDistanceLayout;
	private Button doneButton;
	private Handler handler;
	private TextView addMembersText;
	private EditText groupSpinner;
	private TextView addInGroupText;

	private View optionsLayout;
	private PopupMenu distancePopupMenu;
	private PopupMenu groupPopupMenu;
	/**
	 * Null until show is called; setSelectedGroup writes into it and showViewGeoView reads it.
	 */
	private AddGeoController.AddGeoSession session;

	/**
	 * initController runs first so controller exists before any listener below can fire.
	 * BottomSheetBehavior.from throws unless view is a CoordinatorLayout child with a bottom sheet
	 * behavior.
	 */
	AddGeoBottomViewWrapper(Activity activity, View view) {
		this.activity = activity;
		this.view = view;
		initController();
		handler = new Handler();
		bottomSheet = BottomSheetBehavior.from(this.view);
		bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public final void onStateChanged(@NonNull View bottomSheet, int newState) {
				switch (newState) {
					case BottomSheetBehavior.STATE_EXPANDED: {
						View mapContainerLayout = ((AddGeoActivity) AddGeoBottomViewWrapper.this.activity).mapContainerLayout;
						CoordinatorLayout parent = (CoordinatorLayout) mapContainerLayout.getParent();
						CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) mapContainerLayout.getLayoutParams();
						// Margin equals the part of the parent the sheet covers, so the map ends
						// at the sheet's top edge: parent height 1920 and sheet top 1200 give a
						// bottom margin of 720.
						lp.bottomMargin = parent.getHeight() - AddGeoBottomViewWrapper.this.view.getTop();
						mapContainerLayout.setLayoutParams(lp);
						((AddGeoController) ((AddGeoActivity) AddGeoBottomViewWrapper.this.activity).getController()).onMapViewSizeChange();
						break;
					}
					case BottomSheetBehavior.STATE_COLLAPSED: {
						View mapContainerLayout = ((AddGeoActivity) AddGeoBottomViewWrapper.this.activity).mapContainerLayout;
						CoordinatorLayout parent = (CoordinatorLayout) mapContainerLayout.getParent();
						CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) mapContainerLayout.getLayoutParams();
						lp.bottomMargin = parent.getHeight() - AddGeoBottomViewWrapper.this.view.getTop();
						mapContainerLayout.setLayoutParams(lp);
						((AddGeoController) ((AddGeoActivity) AddGeoBottomViewWrapper.this.activity).getController()).onMapViewSizeChange();
						break;
					} case BottomSheetBehavior.STATE_DRAGGING:
						break;
					case BottomSheetBehavior.STATE_HIDDEN:
						break;
				}
			}

			@Override public final void onSlide(@NonNull View view, float v) { }
		});
		labelEditText = (EditText) findView(R.id.geoconfig_interest_label);
		labelWatcher = new AfterTextChangeWatcher() {
			@Override public final void afterTextChanged(Editable s) {
				// setLabel raises ignore just before its setText, so that one programmatic change
				// is swallowed here and not reported as user editing; the flag is cleared on that
				// change.
				if (labelWatcher.ignore) {
					labelWatcher.ignore = false;
					return;
				}
				controller.onGeoLabelEditing(s.toString());
			}
		};
		labelEditText.addTextChangedListener(labelWatcher);
		labelEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Either a hardware Enter key event or the IME done action commits the label;
				// returning false leaves the event unconsumed so default handling still runs.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					controller.onGeoLabelEditComplete(textView.getText().toString());
				}
				return false;
			}
		});
		labelDoneButton = (ImageButton) findView(R.id.geoconfig_label_done);
		labelDoneButton.setVisibility(View.GONE);
		radiusRangeLayout = (LinearLayout) findView(R.id.geoconfig_radius_range_layout);
		radiusSeekBar = (SeekBar) findView(R.id.geoconfig_radius_range);
		// Radius changes go straight to the activity, not to this controller.
		radiusSeekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) this.activity);
		radiusUnitText = (TextView) findView(R.id.geoconfig_draw_circle_radius_unit_value);

		addInGroupLayout = (RelativeLayout) findView(R.id.geoconfig_add_in_group_layout);
		addInGroupLabel = (TextView) findView(R.id.geoconfig_add_in_group_label);
		// Default text for adding; show replaces it with the edit wording when the session is
		// editing.
		addInGroupLabel.setText("Add in groups");
		addInGroupSeparator = findView(R.id.geoconfig_add_in_group_separator);
		addMembersButton = (LinearLayout) findView(R.id.geoconfig_add_members_button);
		addMembersButton.setOnClickListener(this);

		addMembersText = (TextView) findView(R.id.geoconfig_add_members_textview);

		groupSpinner = (EditText) findView(R.id.geoconfig_add_in_group_spinner);
		groupSpinner.setVisibility(View.VISIBLE);
		groupSpinner.setOnClickListener(this);
		addInGroupText = (TextView) findView(R.id.geoconfig_add_in_group_text);
		addInGroupText.setVisibility(View.GONE);
		ViewCompatUtil.setTintListForCompoundDrawablesWithIntrinsicBounds(
			this.activity.getApplicationContext(), groupSpinner, -1, -1, R.color.color_757575, -1
		);

		optionsLayout = findView(R.id.geoconfig_options_layout);

		interestedInText = (TextView) findView(R.id.geoconfig_interested_in_text_view);

		geoInChoice = (CheckedTextView) findView(R.id.geoconfig_geoin_choice);
		geoOutChoice = (CheckedTextView) findView(R.id.geoconfig_geoout_choice);
		timeSpentChoice = (CheckedTextView) findView(R.id.geoconfig_timespent_choice);
		distanceChoice = (CheckedTextView) findView(R.id.geoconfig_distance_choice);
		noOfVisitsChoice = (CheckedTextView) findView(R.id.geoconfig_noofvisits_choice);
		distanceSpinner = (EditText) findView(R.id.geoconfig_distance_spinner);
		customDistanceLayout = (RelativeLayout) findView(R.id.geoconfig_custom_distance_layout);
		customDistanceEditText = (EditText) findView(R.id.geoconfig_custom_distance_edit_text);
		// Same commit rule as the label field: Enter or IME done passes the raw typed text to the
		// controller.
		customDistanceEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					controller.onCustomGeoDistanceValueEditComplete(textView.getText().toString());
				}
				return false;
			}
		});

		// Every choice and the distance field share onClick, which tells them apart by view id.
		geoInChoice.setOnClickListener(this);
		geoOutChoice.setOnClickListener(this);
		timeSpentChoice.setOnClickListener(this);
		distanceChoice.setOnClickListener(this);
		noOfVisitsChoice.setOnClickListener(this);
		distanceSpinner.setOnClickListener(this);

		doneButton = (Button) findView(R.id.geoconfig_done_button);
		ViewCompatUtil.setDrawableTintByFix(doneButton.getBackground(), Color.parseColor("#07B693"));

		ViewCompatUtil.setTintListForCompoundDrawablesWithIntrinsicBounds(
			this.activity.getApplicationContext(), doneButton, R.color.color_07B693, -1, -1, -1
		);

		doneButton.setOnClickListener(this);

	}

	/**
	 * Creates the controller, runs its onCreate, then registers it with the activity's presenter
	 * through getParentView, so activity must already be assigned when this runs.
	 */
	private void initController() {
		controller = new GeoSettingsController(this);
		controller.onCreate();
		getParentView().getController().addFragmentController(controller);
	}

	/**
	 * Order matters: the session is loaded before onStart, the sheet is expanded and the group row
	 * set up, and onResume comes last.
	 */
	public void show(Activity activity, AddGeoController.AddGeoSession session) {
		this.activity = activity;
		this.session = session;
		if (controller == null) {
			initController();
		}
		controller.loadWith(session);
		controller.onStart();
		bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

		// When editing and the session already has a group with a uuid, the group is shown as
		// fixed text and the picker is hidden; otherwise the picker stays available.
		if (this.session.isEditing) {
			addInGroupLabel.setText("Added in group");

		 	if(this.session.inGroup.group_uuid != null) {
				addInGroupText.setText(this.session.inGroup.group_label);
				groupSpinner.setVisibility(View.GONE);
				addInGroupText.setVisibility(View.VISIBLE);

			} else {
				groupSpinner.setVisibility(View.VISIBLE);
				addInGroupText.setVisibility(View.GONE);
			}
		} else {
			groupSpinner.setVisibility(View.VISIBLE);
			// When adding, the picker is always shown and is prefilled with the session group's
			// label if one with a uuid exists.
			if(this.session.inGroup != null) {
				if(this.session.inGroup.group_uuid != null) {
					groupSpinner.setText(this.session.inGroup.group_label);
				}
			}

		}
		controller.onResume();
	}

	/**
	 * The sheet callback then recomputes the map margin for the collapsed position.
	 */
	public void hide() {
		bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
	}

	@Override public IView getParentView() { return (IView) activity; }

	@Override public Presenter<?> getController() { return controller; }

	/**
	 * Equality and hashing fall back to object identity.
	 */
	@Override public boolean isEqualsTo(IComparableObject o) { return this.equals(o); }

	@Override public int hashOfObject() { return this.hashCode(); }

	final void setRadiusUnit(String unit) { radiusUnitText.setText(unit); }

	private View findView(int resId) { return view.findViewById(resId); }

	/**
	 * The fraction is dropped by the cast: a radius of 150.7 sets progress 150.
	 */
	final void setRadiusProgress(float radius) { radiusSeekBar.setProgress((int) radius); }

	/**
	 * Shows the radius, label, group and done rows and hides the options. The margin update is
	 * posted 100 ms later so view.getTop is read after the expand and visibility changes have been
	 * laid out, not from the old position.
	 */
	@Override public void setToSeekRadiusMode(int radius) {
		radiusRangeLayout.setVisibility(View.VISIBLE);
		radiusSeekBar.setProgress(radius);
		labelEditText.setVisibility(View.VISIBLE);
		addInGroupLayout.setVisibility(View.VISIBLE);
		optionsLayout.setVisibility(View.GONE);
		doneButton.setVisibility(View.VISIBLE);
		bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
		handler.postDelayed(new Runnable() {
			@Override public final void run() {
				View mapContainerLayout = ((AddGeoActivity) activity).mapContainerLayout;
				CoordinatorLayout parent = (CoordinatorLayout) mapContainerLayout.getParent();
				CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) mapContainerLayout.getLayoutParams();
				lp.bottomMargin = parent.getHeight() - view.getTop();
				mapContainerLayout.setLayoutParams(lp);
				((AddGeoController) ((AddGeoActivity) activity).getController()).onMapViewSizeChange();
			}
		}, 100);
	}

	@Override public void hideRadiusMode() { radiusRangeLayout.setVisibility(View.GONE); }

	/**
	 * Polygon editing is edit mode without the radius row.
	 */
	@Override public void setToPolygonEditMode() {
		hideRadiusMode();
		setToEditMode();
	}

	/**
	 * Nothing to do here: onMenuItemClick dismisses the distance popup itself.
	 */
	@Override
	public void hideDistancePopUp() {
	}

	/**
	 * Unlike seek-radius mode this leaves the radius row and options visibility as they are, then
	 * resizes the map after the same 100 ms delay.
	 */
	@Override public void setToEditMode() {
		labelEditText.setVisibility(View.VISIBLE);
		labelDoneButton.setVisibility(View.GONE);
		addInGroupLayout.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.VISIBLE);
		bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
		handler.postDelayed(new Runnable() {
			@Override public final void run() {
				View mapContainerLayout = ((AddGeoActivity) activity).mapContainerLayout;
				CoordinatorLayout parent = (CoordinatorLayout) mapContainerLayout.getParent();
				CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) mapContainerLayout.getLayoutParams();
				lp.bottomMargin = parent.getHeight() - view.getTop();
				mapContainerLayout.setLayoutParams(lp);
				((AddGeoController) ((AddGeoActivity) activity).getController()).onMapViewSizeChange();
			}
		}, 100);

	}

	/**
	 * The group name goes to both the picker and the fixed text, so whichever of the two is
	 * visible shows it.
	 */
	@Override public void setToShowGeoChoices(String selectedGroup) {
		optionsLayout.setVisibility(View.VISIBLE);
        addMembersText.setVisibility(View.GONE);
        groupSpinner.setText(selectedGroup);
		addInGroupText.setText(selectedGroup);
		handler.postDelayed(new Runnable() {
			@Override public final void run() {
				((AddGeoController) controller.getParentController()).mIgnorePaddingAdjusting = false;
				View mapContainerLayout = ((AddGeoActivity) activity).mapContainerLayout;
				CoordinatorLayout parent = (CoordinatorLayout) mapContainerLayout.getParent();
				CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) mapContainerLayout.getLayoutParams();
				lp.bottomMargin = parent.getHeight() - view.getTop();
				mapContainerLayout.setLayoutParams(lp);
				((AddGeoController) ((AddGeoActivity) activity).getController()).onMapViewSizeChange();
			}
		}, 100);
	}

	@Override public void hideAddMembersChoice() {
		addInGroupSeparator.setVisibility(View.GONE);
		addMembersButton.setVisibility(View.GONE);
	}

	@Override public void showAddMembersChoice() {
		addInGroupSeparator.setVisibility(View.VISIBLE);
		addMembersButton.setVisibility(View.VISIBLE);
	}

	/**
	 * ignore is raised before setText so the watcher skips this change. The caret is moved to the
	 * end; for a null title the text is set but the selection step is skipped.
	 */
	public void setLabel(String title) {
		labelWatcher.ignore = true;
		labelEditText.setText(title);
		if (title != null)
			labelEditText.setSelection(title.length());
	}

	/**
	 * An empty or null text clears hasDistanceSelection; non-empty text leaves it as it was.
	 */
	@Override public void setSelectedDistance(String str) {
		distanceSpinner.setText(str);
		if (str == null || str.length() == 0)
				hasDistanceSelection = false;
	}

	/**
	 * selectedGroup must be non-null. The group is stored on the session, which later goes into
	 * the view intent. Follower groups get the sharing prompt, following or single-following
	 * groups the interest prompt, and any other group leaves the prompt text unchanged.
	 */
	@Override
	public void setSelectedGroup(GroupDTO selectedGroup) {
		groupSpinner.setText(selectedGroup.group_label);
		addInGroupText.setText(selectedGroup.group_label);
		session.inGroup = selectedGroup;
		if(GroupModel.getInstance().isFollowerGroup(selectedGroup)) {
			interestedInText.setText("Share my place's");
		} else if (GroupModel.getInstance().isFollowingGroup(selectedGroup) || GroupModel.getInstance().isFollowingSingleGroup(selectedGroup)){
			interestedInText.setText("I'm interested in");
		}
	}

	public void clearPastDistanceSelection() {
		distanceSpinner.getText().clear();
	}

	public void clearPastCustomDistanceSelection() {
		customDistanceEditText.getText().clear();
	}
	public void setGeoInSelected(boolean selected) {  geoInChoice.setChecked(selected); }

	public void setGeoOutSelected(boolean selected) { geoOutChoice.setChecked(selected); }

	public void setGeoDistanceSelected(boolean selected) { distanceChoice.setChecked(selected); }

	/**
	 * Rebuilds the distance popup on each call in menu group 0, with item ids equal to list
	 * positions. Every item but the last takes its checked state from map via itemRes at the same
	 * index, so each of those must map to a non-null value. The last item is always unchecked and
	 * never counts: with 4 values, positions 0 to 2 are looked up and position 3 starts unchecked.
	 * arg decides whether the popup opens at once.
	 */
	@Override public void setDistanceValues(IGenericList<String> values, IGenericList<Integer> itemRes,
		IGenericMap<Integer, GeoDistanceValue> map, boolean arg) {
		distancePopupMenu = new PopupMenu(view.getContext(), distanceSpinner);
		distancePopupMenu.getMenu().setGroupVisible(0, true);
		distancePopupMenu.getMenu().setGroupEnabled(0, true);
		distancePopupMenu.getMenu().setGroupCheckable(0, true, false);
		Menu menu = distancePopupMenu.getMenu();
		hasDistanceSelection = false;
		boolean isSelected;
		for (int i = 0; i < values.size(); i++) {
			MenuItem item = menu.add(0, i, 0, values.get(i));
			item.setCheckable(true);
			item.setChecked(false);
			if (i == values.size() - 1) {
				isSelected = false;
				item.setChecked(false);
			} else {
				isSelected = map.get(itemRes.get(i)).isSelected;
				item.setChecked(isSelected);
				hasDistanceSelection |= isSelected;
			}
		}
		PopupMenu popup = distancePopupMenu;
		popup.setOnMenuItemClickListener(this);
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override public final void onDismiss(PopupMenu menu) {
				// Closing the popup with nothing chosen unticks the distance choice.
				if (!hasDistanceSelection) distanceChoice.setChecked(false);
			}
		});
		if (arg)
			popup.show();
	}

	/**
	 * Builds the group popup in menu group 1 with ids equal to list positions and opens it at
	 * once; onMenuItemClick hands the position back to the controller, so its list must be in the
	 * same order as values.
	 */
	@Override public void setGroupList(IGenericList<GroupDTO> values) {
		groupPopupMenu = new PopupMenu(view.getContext(), groupSpinner);
		groupPopupMenu.getMenu().setGroupVisible(1, true);
		groupPopupMenu.getMenu().setGroupEnabled(1, true);
		groupPopupMenu.getMenu().setGroupCheckable(1, true, false);
		Menu menu = groupPopupMenu.getMenu();
		for (int i = 0; i < values.size(); i++) {
			menu.add(1, i, 0, values.get(i).group_label);
		}
		PopupMenu popup = groupPopupMenu;
		popup.setOnMenuItemClickListener(this);
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override public final void onDismiss(PopupMenu menu) {
			}
		});
		popup.show();
	}

	final void notifyGroupChanged() {
		controller.onGroupChange();
	}

	@Override public void setGeoDurationSelected(boolean selected) { timeSpentChoice.setChecked(selected); }

	@Override public void setGeoNoOfVisitsSelected(boolean selected) { noOfVisitsChoice.setChecked(selected); }

	@Override public void showCustomDistanceValueField() {
		customDistanceLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Hiding the custom field also empties both the distance text and the custom value.
	 */
	@Override public void hideCustomDistanceValueField() {
		clearPastDistanceSelection();
		clearPastCustomDistanceSelection();
		customDistanceLayout.setVisibility(View.GONE);
	}
	/**
	 * All three tasks are posted with the same 50 ms delay, so they run in posting order: reveal
	 * the members text, reset options and group text and resize the map, then start
	 * ViewGeoActivity with the geo, the session group and an add-mode flag that is the inverse of
	 * isEditing, and finish this activity.
	 */
	public void showViewGeoView(final GeoDTO geo) {
		handler.postDelayed(new Runnable() {
			@Override public final void run() {
				addMembersText.setVisibility(View.VISIBLE);
			}
		}, 50);
		handler.postDelayed(new Runnable() {
			@Override public final void run() {
				optionsLayout.setVisibility(View.GONE);
				groupSpinner.setText("");
				addInGroupText.setText("");
				View mapContainerLayout = ((AddGeoActivity) activity).mapContainerLayout;
				CoordinatorLayout parent = (CoordinatorLayout) mapContainerLayout.getParent();
				CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) mapContainerLayout.getLayoutParams();
				lp.bottomMargin = parent.getHeight() - view.getTop();
				mapContainerLayout.setLayoutParams(lp);
				((AddGeoController) ((AddGeoActivity) activity).getController()).onMapViewSizeChange();
			}
		}, 50);
		handler.postDelayed(new Runnable() {
			@Override public final void run() {
				Intent i = new Intent(activity.getApplicationContext(), ViewGeoActivity.class);
				i.putExtra("ARG_SELECTED_GEO", geo);
				i.putExtra("ARG_SELECTED_GROUP",session.inGroup);
				i.putExtra("ARG_IS_IN_ADD_MODE", !session.isEditing);
				activity.startActivity(i);
				activity.finish();
			}
		}, 50);
	}
	
	/**
	 * Menu group 0 is the distance popup and group 1 the group popup. A distance pick toggles the
	 * item and reports its new state: a checked item becomes unchecked and the controller gets
	 * false. hasDistanceSelection is set true even when unchecking, so the dismiss handler won't
	 * untick the distance choice. Returns false after dismissing the popup.
	 */
	@Override public boolean onMenuItemClick(MenuItem item) {
		int selectedItemPosition;
		if (item.getGroupId() == 0) {
			selectedItemPosition = item.getItemId();
			item.setChecked(!item.isChecked());
			hasDistanceSelection = true;
			controller.onGeoDistanceValueSelected(item.toString(), selectedItemPosition, item.isChecked());
			distancePopupMenu.dismiss();
		} else if(item.getGroupId() == 1) {
			selectedItemPosition = item.getItemId();
			controller.onGeoGroupSelected(selectedItemPosition);
			groupPopupMenu.dismiss();
		}
		
		return false;
	}
	
	/**
	 * Choice views are not toggled here; each click passes the requested state, the inverse of the
	 * current one, and the view only changes when the controller calls a setter such as
	 * setGeoInSelected.
	 */
	@Override public void onClick(View clickedView) {
		boolean isChecked;
		switch (clickedView.getId()) {
			case R.id.geoconfig_geoin_choice:
				isChecked = !((CheckedTextView) clickedView).isChecked();
				controller.onGeoInSelected(isChecked);
				break;
			case R.id.geoconfig_geoout_choice:
				isChecked = !((CheckedTextView) clickedView).isChecked();
				controller.onGeoOutSelected(isChecked);
				break;
			case R.id.geoconfig_timespent_choice:
				isChecked = !((CheckedTextView) clickedView).isChecked();
				controller.onGeoDurationSelected(isChecked);
				break;
			case R.id.geoconfig_distance_choice:
				isChecked = !((CheckedTextView) clickedView).isChecked();
				controller.onGeoDistanceSelected(isChecked, false);
				break;
			case R.id.geoconfig_noofvisits_choice:
				isChecked = !((CheckedTextView) clickedView).isChecked();
				controller.onGeoNoOfVisitsSelected(isChecked);
				break;
			case R.id.geoconfig_distance_spinner:
				// Tapping the distance field acts like tapping the distance choice, but also tells
				// the controller whether a distance value is already chosen.
				isChecked = !distanceChoice.isChecked();
				controller.onGeoDistanceSelected(isChecked, hasDistanceSelection);
				break;
			case R.id.geoconfig_add_in_group_spinner:
				controller.onGeoAddInGroupsSelected();
				break;
			case R.id.geoconfig_label_done:
				controller.onGeoLabelEditComplete(labelEditText.getText().toString());
				break;
			case R.id.geoconfig_done_button:
				controller.onSaveButtonClick();
				break;
			case R.id.geoconfig_add_members_button:
				controller.onAddMembersClick();
				break;
		}
	}
}
