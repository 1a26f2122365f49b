/*
 * Shows a dialog where the user picks one of five tracking-frequency options or types a custom
 * value with a time-unit tab, and relays each choice to a TrackFrequencyController. The
 * constructor creates the controller and registers it with the parent fragment's controller. The
 * controller pushes state back through setCustomValue and setSelectedChoice. showDialog builds and
 * shows the dialog and then starts and resumes the controller. hide, or dismissal when launched
 * from settings, ends in release, which stops and destroys the controller and clears it so that
 * the next showDialog creates a fresh one.
 */
package com.velrodor.falcontrack.droid.ui.track;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.core.objectflavor.ComparableObject;
import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.mobile.mvp.IView;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.controllers.TrackFrequencyController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.settings.TrackSettingsActivity;
import com.velrodor.falcontrack.views.ITrackFrequencyView;

 final class TrackFrequencyDialogView extends ComparableObject
    implements View.OnClickListener, ITrackFrequencyView {
    private AlertDialog dialog;
    private Fragment fragment;
    private FragmentActivity activity;
    // FREQUENCY_DIALOG_LAUNCH_MODE means the view was opened from the track settings screen
    int launchMode;
    TabLayout timeUnitTabs;
    EditText timeValueInput;
    private LinearLayout selectedOptionView;
    private LinearLayout[] optionViews;
    /**
     * Index i of this array becomes optionViews[i], so position 0 holds option 1, matching the
     * 1-based numbers taken by setSelectedChoice.
     */
    private int[] optionIds = {
        R.id.live_tracking_option1,
        R.id.live_tracking_option2,
        R.id.live_tracking_option3,
        R.id.live_tracking_option4,
        R.id.live_tracking_option5
    };
    /**
     * Set by setCustomValue just before it selects a tab in code, so the next tab callback is
     * swallowed instead of reporting the controller's own value back to it.
     */
    boolean ignoreTabSelection;
    TrackFrequencyController controller;

    TrackFrequencyDialogView(Fragment fragment, int launchMode) {
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        this.launchMode = launchMode;
        // fragment must already be assigned here, because createController reaches the parent
        // through getParentView.
        createController();
    }

    private void createController() {
        this.controller = new TrackFrequencyController(this);
        controller.onCreate();
        // Requires the fragment to implement IView, since getParentView casts it.
        this.getParentView().getController().addFragmentController(controller);
    }

    public final void showDialog(Fragment parentFragment) {
        // fragment and activity are reset here because release nulls both after every close.
        this.fragment = parentFragment;
        this.activity = parentFragment.getActivity();
        // A null controller means an earlier close ran release, so a new controller is built and
        // registered.
        if (controller == null) {
            createController();
        }
        dialog = new AlertDialog.Builder(activity).create();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.home_track_frequency_view, null);

        optionViews = new LinearLayout[optionIds.length];
        for(int i = 0; i < optionIds.length; i++) {
            optionViews[i] = view.findViewById(optionIds[i]);
            optionViews[i].setOnClickListener(this);
        }

        timeValueInput = view.findViewById(R.id.live_tracking_time_value);
        timeValueInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event!=null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)|| (actionId ==EditorInfo.IME_ACTION_DONE)) {
                    // Sends the tab position (0, 1 or 2) and the raw typed text; parsing the text
                    // is left to the controller.
                    controller.onLiveTrackingDoneClick(timeUnitTabs.getSelectedTabPosition(), timeValueInput.getText().toString());
                }
                // Returning false leaves the event unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            }
        });
        timeUnitTabs = view.findViewById(R.id.live_tracking_time_tab_view);
        timeUnitTabs.addTab(timeUnitTabs.newTab().setText("S"));
        // The middle tab starts selected, so the unit is position 1 until the user or
        // setCustomValue changes it.
        timeUnitTabs.addTab(timeUnitTabs.newTab().setText("M"), true);
        timeUnitTabs.addTab(timeUnitTabs.newTab().setText("H"));
        timeUnitTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (ignoreTabSelection) {
                    ignoreTabSelection = false;
                    return;
                }
                controller.onTimeUnitSelected(tab.getPosition(), timeValueInput.getText().toString());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // TabLayout reports a select() on the tab that is already current as a reselect, so
            // the flag must also be cleared here or it would swallow a later real selection.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (ignoreTabSelection) {
                    ignoreTabSelection = false;
                    return;
                }
                controller.onTimeUnitSelected(tab.getPosition(), timeValueInput.getText().toString());
            }
        });

        this.dialog.setView(view);
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only the settings launch mode reacts to dismissal, for example a touch outside
                // the dialog. In that case it goes back to the settings screen, which also
                // releases the controller.
                if (launchMode == TrackSettingsActivity.FREQUENCY_DIALOG_LAUNCH_MODE) {
                    returnToSettings();
                }
            }
        });
        this.dialog.show();
        // The controller is started only after show(), so its first callbacks find the inflated
        // views already in place.
        controller.onStart();
        controller.onResume();
    }

    @Override
    public final void hide() {
        if (launchMode == TrackSettingsActivity.FREQUENCY_DIALOG_LAUNCH_MODE) {
            // The listener is removed first; otherwise dismiss() would trigger returnToSettings
            // and the direct call below would run it a second time.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            returnToSettings();
        } else {
            dialog.dismiss();
            release();
        }
        dialog = null;
    }

    private void release() {
        fragment = null;
        activity = null;
        ViewUtils.unbindReferences(timeUnitTabs);
        controller.onPause();
        controller.onStop();
        controller.onDestroy();
        controller = null;
    }

    @Override
    public final void showInfoMessage(String message) {
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void setCustomValue(long value, int timeUnit) {
        timeValueInput.setText(String.valueOf(value));
        ignoreTabSelection = true;
        TabLayout.Tab tab = timeUnitTabs.getTabAt(timeUnit);
        tab.select();
    }

    @Override
    public final void setSelectedChoice(int optionNumber) {
        if (selectedOptionView != null) {
            selectedOptionView.setPressed(false);
            selectedOptionView.setSelected(false);
        }
        optionViews[optionNumber-1].setSelected(true);
        selectedOptionView = optionViews[optionNumber-1];
    }

    @Override
    public final IView getParentView() {
        return (IView) this.fragment;
    }

    @Override
    public final Presenter<?> getController() {
        return controller;
    }

    @Override
    public final boolean isEqualsTo(IComparableObject comparableObject) {
        return this.equals(comparableObject);
    }

    @Override
    public final int hashOfObject() {
        return this.hashCode();
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.live_tracking_option1:
                controller.onLiveTrackingOption1Click();
                break;
            case R.id.live_tracking_option2:
                controller.onLiveTrackingOption2Click();
                break;
            case R.id.live_tracking_option3:
                controller.onLiveTrackingOption3Click();
                break;
            case R.id.live_tracking_option4:
                controller.onLiveTrackingOption4Click();
                break;
            case R.id.live_tracking_option5:
                controller.onLiveTrackingOption5Click();
                break;
        }
    }

    /**
     * Needs fragment to still be attached to a TrackSettingsActivity. release runs last, because
     * it nulls fragment, which the cast above depends on.
     */
    final void returnToSettings() {
        TrackSettingsActivity trackSettingsActivity = (TrackSettingsActivity) fragment.getActivity();
        trackSettingsActivity.showCallerView();
        release();
    }
}
