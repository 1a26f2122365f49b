/*
 * Builds and shows a settings dialog for a geo group and passes each user action to a
 * GeoGroupController, which fills the dialog through the IGeoGroupView setters. The constructor
 * creates the controller and registers it with the host activity's controller, so the activity
 * must implement IView. show() hands the group and member to the controller, inflates the layout,
 * wires the listeners, then runs the controller's start and resume steps. release() runs pause,
 * stop and destroy and drops both the activity and the controller, after which show() makes a
 * fresh controller. Widget fields are assigned only by show().
 */
package com.velrodor.falcontrack.droid.ui.geofence;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.ComparableObject;
import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.mobile.mvp.IView;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.controllers.GeoGroupController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.users.MemberListActivity;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.views.IGeoGroupView;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;

import java.io.Serializable;

@Deprecated
public class GeoGroupDialog extends ComparableObject implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener, IGeoGroupView {

    /**
     * Host activity, replaced on every show() and set to null by release(), so getParentView()
     * works only while a show() has not yet been released.
     */
    private Activity activity;
    /**
     * The dialog on screen, or null before the first show() and after hide() or a dismissal;
     * isShowing() and the dismiss listener compare against it.
     */
    AlertDialog dialog;
    private EditText labelEdit;
    private TextView titleView;
    private TextView detectByLabel;
    private RadioGroup detectByRadioGroup;
    private RadioButton googlePlacesRadio;
    private TextView googlePlacesCaption;
    private RadioButton customPlacesRadio;
    private TextView customPlacesCaption;
    private RadioButton customPlacesManualRadio;
    private TextView customPlacesManualCaption;
    private TextView notificationsLabel;
    private RadioGroup notificationsRadioGroup;
    private RadioButton followerInformRadio;
    private TextView followerInformCaption;
    private RadioButton followerActionsRadio;
    private TextView followerActionsCaption;
    private CheckedTextView selfDetectCheckbox;
    private TextView selfDetectCaption;
    private CheckedTextView addOthersCheckbox;
    private TextView addOthersLabel;

    /**
     * Null from release() until the next show() re-creates it, and every listener below
     * dereferences it.
     */
    GeoGroupController controller;

    public GeoGroupDialog(Activity activity) {
        this.activity = activity;
        initController();
    }

    /**
     * Creates the controller with this object as its view, runs its create step and adds it to the
     * parent view's controller; getParentView() casts the activity to IView, so a host that does
     * not implement it fails here with a ClassCastException.
     */
    private void initController() {
        this.controller = new GeoGroupController(this);
        this.controller.onCreate();
        getParentView().getController().addFragmentController(this.controller);
    }

    public void show(Activity activity, GroupDTO group, MemberDTO targetMember) {
        this.activity = activity;
        // Rebuilds a controller dropped by an earlier release(), so the same dialog object can be
        // shown again.
        if(controller == null) {
            initController();
        }
        // The group and target member reach the controller here, before the layout below is
        // inflated.
        controller.loadWith(group, targetMember);

        dialog = new AlertDialog.Builder(this.activity).create();

        LayoutInflater inflater = this.activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.geogroup_view, null);

        labelEdit = (EditText) dialogView.findViewById(R.id.interests_settings_label);
        // afterTextChanged also fires for text set by setGeoGroupLabel(), so programmatic labels
        // reach the controller just like typed ones, always as the whole current text.
        labelEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                controller.onInterestLabelChange(s.toString());
            }
        });

        titleView = (TextView) dialogView.findViewById(R.id.interests_settings_title);

        detectByLabel = (TextView) dialogView.findViewById(R.id.interests_settings_detect_by_label);
        detectByRadioGroup = (RadioGroup) dialogView.findViewById(R.id.geo_interest_settings_detect_by_radio_group);
        // Both radio groups report to onCheckedChanged(), which tells them apart by the group's
        // id.
        detectByRadioGroup.setOnCheckedChangeListener(this);
        googlePlacesRadio = (RadioButton) dialogView.findViewById(R.id.interests_settings_google_places);
        googlePlacesCaption = (TextView) dialogView.findViewById(R.id.interests_settings_google_places_caption);
        customPlacesRadio = (RadioButton) dialogView.findViewById(R.id.interests_settings_custom_places);
        customPlacesCaption = (TextView) dialogView.findViewById(R.id.interests_settings_custom_places_caption);
        customPlacesManualRadio = (RadioButton) dialogView.findViewById(R.id.interests_settings_custom_places_manual);
        customPlacesManualCaption = (TextView) dialogView.findViewById(R.id.interests_settings_custom_places_caption_manual);

        notificationsLabel = (TextView) dialogView.findViewById(R.id.interests_settings_notifications_label);
        notificationsRadioGroup = (RadioGroup) dialogView.findViewById(R.id.geo_interest_settings_notifications_radio_group);
        notificationsRadioGroup.setOnCheckedChangeListener(this);
        followerInformRadio = (RadioButton) dialogView.findViewById(R.id.interests_settings_follower_inform);
        followerInformCaption = (TextView) dialogView.findViewById(R.id.interests_settings_follower_inform_caption);
        followerActionsRadio = (RadioButton) dialogView.findViewById(R.id.interests_settings_follower_inform_actions);
        followerActionsCaption = (TextView) dialogView.findViewById(R.id.interests_settings_follower_inform_actions_caption);

        selfDetectCheckbox = (CheckedTextView) dialogView.findViewById(R.id.geo_interests_self_detect_checkbox);
        selfDetectCaption = (TextView) dialogView.findViewById(R.id.geo_interests_self_detect_caption);
        selfDetectCheckbox.setOnClickListener(this);

        addOthersCheckbox = (CheckedTextView) dialogView.findViewById(R.id.geo_interests_add_others);
        addOthersCheckbox.setOnClickListener(this);
        addOthersLabel = (TextView) dialogView.findViewById(R.id.geo_interests_add_others_label);
        // The selected-members label starts hidden and appears only when
        // setSelectedMembersCsvLabel() gives it text.
        addOthersLabel.setVisibility(View.GONE);

        Button saveButton = (Button) dialogView.findViewById(R.id.geo_interests_save_button);
        saveButton.setOnClickListener(this);

        Button cancelButton = (Button) dialogView.findViewById(R.id.geo_interests_cancel_button);
        cancelButton.setOnClickListener(this);

        dialog.setView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Skips when the field no longer points at this dialog, for example after hide()
                // has already released and cleared it or after a newer show() replaced it, so an
                // old dialog's dismissal never tears down the current controller.
                if (GeoGroupDialog.this.dialog != dialog) {
                    return;
                }
                release();
                GeoGroupDialog.this.dialog = null;
            }
        });
        dialog.show();

        // Start and resume run only after every widget field is assigned and the dialog is shown,
        // so view setters reached from them find their widgets.
        controller.onStart();
        controller.onResume();
    }

    @Override
    public void hide() {
        // The field is cleared right after release(), so when the dismiss listener runs it finds
        // no match and returns without releasing again.
        dialog.dismiss();
        release();
        dialog = null;
    }

    /**
     * Runs pause, stop and destroy, the reverse of show()'s create, start and resume, then drops
     * the activity and controller; it must run at most once per show(), since the controller is
     * null afterwards.
     */
    void release() {
        this.activity = null;
        controller.onPause();
        controller.onStop();
        controller.onDestroy();
        controller = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.geo_interests_save_button:
                controller.onSaveButtonClick();
                break;

            case R.id.geo_interests_cancel_button:
                controller.onBackPressed();
                break;

            // CheckedTextView does not toggle itself on click, so its state is flipped by hand
            // after the controller is told; the fixed argument 3 is sent here instead of a
            // position taken from the notifications group.
            case R.id.geo_interests_self_detect_checkbox:
                controller.onProcessAtClick(3);
                selfDetectCheckbox.setChecked(!selfDetectCheckbox.isChecked());
                break;

            case R.id.geo_interests_add_others:
                // The test reads the state before the toggle at the end of this case: an unchecked
                // box opens the member list in launch mode 2 with the follow-type list and no
                // preselection, a checked box hides the members label. The box then flips either
                // way, so the list opens only on the unchecked-to-checked click.
                if (!addOthersCheckbox.isChecked()) {
                    IGenericList<MemberDTO> memberList = MessengerFactory.getInstance().getFollowTypeModel().getFollowTypeList();

                    Intent intent = new Intent(this.activity.getApplicationContext(), MemberListActivity.class);
                    intent.putExtra("ARG_LAUNCH_MODE", 2);
                    intent.putExtra("ARG_MEMBER_LIST", (Serializable) memberList);
                    intent.putExtra("ARG_SELECTED_MEMBER_UUID_LIST", (Serializable) null);
                    this.activity.startActivity(intent);
                } else {
                    addOthersLabel.setVisibility(View.GONE);
                }
                addOthersCheckbox.setChecked(!addOthersCheckbox.isChecked());
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked button's id is turned into its position among the group's children, so the
        // controller receives an index, e.g. 1 when the second child is checked, rather than a
        // view id; the setters below check buttons by the same position.
        int index;
        switch (group.getId()) {
            case R.id.geo_interest_settings_detect_by_radio_group:
                View v = detectByRadioGroup.findViewById(checkedId);
                index = detectByRadioGroup.indexOfChild(v);
                controller.onDetectByClicked(index);
                break;
            case R.id.geo_interest_settings_notifications_radio_group:
                View v2 = notificationsRadioGroup.findViewById(checkedId);
                index = notificationsRadioGroup.indexOfChild(v2);
                controller.onProcessAtClick(index);
                break;
        }
    }

    /**
     * Passes the list straight to the controller, which is null once the dialog has been released.
     */
    public void setSelectedMembers(IGenericList<MemberDTO> selectedMembers) {
        controller.setSelectedMembers(selectedMembers);
    }

    /**
     * choices and captions need at least three entries, filled in order into the three detect-by
     * rows, and selected0Base must be the child position of a RadioButton. Checking it fires
     * onCheckedChanged(), so the controller also receives onDetectByClicked() with that position.
     */
    @Override
    public void setDetectByRow(String title, IGenericList<String> choices, IGenericList<String> captions, int selected0Base) {
        detectByLabel.setText(title);
        googlePlacesRadio.setText(choices.get(0));
        googlePlacesCaption.setText(captions.get(0));
        customPlacesRadio.setText(choices.get(1));
        customPlacesCaption.setText(captions.get(1));
        customPlacesManualRadio.setText(choices.get(2));
        customPlacesManualCaption.setText(captions.get(2));

        RadioButton b = (RadioButton) detectByRadioGroup.getChildAt(selected0Base);
        b.setChecked(true);
    }

    @Override
    public void setProcessingAtRow(String title, IGenericList<String> choices, IGenericList<String> captions, int selected0Base, boolean selfDetectAlso) {
        notificationsLabel.setText(title);
        followerInformRadio.setText(choices.get(0));
        followerInformCaption.setText(captions.get(0));
        followerActionsRadio.setText(choices.get(1));
        followerActionsCaption.setText(captions.get(1));
        selfDetectCheckbox.setText(choices.get(2));
        selfDetectCaption.setText(captions.get(2));
        // A negative index leaves the notification radios untouched; the third choice and caption
        // go to the self-detect checkbox rather than a radio, and its state comes from
        // selfDetectAlso.
        if (selected0Base >= 0) {
            RadioButton b = (RadioButton) notificationsRadioGroup.getChildAt(selected0Base);
            b.setChecked(true);
        }
        selfDetectCheckbox.setChecked(selfDetectAlso);
    }

    @Override
    public void setGeoGroupLabel(String label) {
        labelEdit.setText(label);
    }

    @Override
    public void setSelectedMembersCsvLabel(String csv) {
        addOthersLabel.setText(csv);
        addOthersLabel.setVisibility(View.VISIBLE);
    }

    /**
     * False before the first show() and after hide() or a dismissal, since the field is null then.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void showCallerView() {
        // Only dismisses; the dismiss listener then finds the field still pointing at this dialog
        // and performs release().
        dialog.dismiss();
    }

    @Override
    public void setAddMembersLabel(String label) {
        addOthersCheckbox.setText(label);
    }

    @Override
    public void setTitleWith(String title) {
        titleView.setText(title);
    }

    /**
     * The cast fails for hosts that do not implement IView, and the result is null after
     * release().
     */
    @Override
    public IView getParentView() {
        return ((IView) this.activity);
    }

    @Override
    public Presenter<?> getController() {
        return controller;
    }

    @Override
    public boolean isEqualsTo(IComparableObject that) {
        return this.equals(that);
    }

    @Override
    public int hashOfObject() {
        return this.hashCode();
    }
}
