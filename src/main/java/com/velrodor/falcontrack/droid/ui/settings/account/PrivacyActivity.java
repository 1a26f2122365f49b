/*
 * Shows the privacy settings list and, when a row is tapped, a dialog with Everyone, Nobody and My
 * contacts radio buttons plus a cancel label. The tapped row's position is saved in selectedIndex.
 * A later radio tap passes that position to the matching SettingsPrivacyController method, and
 * cancel closes the dialog. Rows come from setDataModel through PrivacyListAdapter, and the list
 * stays empty until then.
 */
package com.velrodor.falcontrack.droid.ui.settings.account;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.velrodor.falcontrack.controllers.SettingsPrivacyController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.ListItem;
import com.velrodor.falcontrack.views.ISettingsPrivacyView;

public class PrivacyActivity extends VanilaAppCompatActivity implements View.OnClickListener , AdapterView.OnItemClickListener, ISettingsPrivacyView {
    private TextView titleView;
    private PrivacyListAdapter adapter;
    private IGenericList<ListItem> items;
    private SettingsPrivacyController controller;
    private TextView dialogTitleView;
    /**
     * Replaced by a new dialog on every row tap; the cancel branch in onClick dismisses the latest
     * one.
     */
    private AlertDialog dialog;
    /**
     * Position of the row whose dialog is open; onClick reads it when a radio button is tapped.
     */
    private int selectedIndex;
    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_privacy_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_privacy_toolbar_actionbar);
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if(getSupportActionBar()!=null){
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        ListView listView = (ListView)findViewById(R.id.settings_privacy_list);
        // items may still be null here; the adapter then reports zero rows.
        adapter = new PrivacyListAdapter(getApplicationContext(),items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onCreateController(String controllerClassName, Bundle savedInstanceState) {
        super.onCreateController(controllerClassName, savedInstanceState);
        // Throws ClassCastException if the base class created a controller of another type.
        controller = (SettingsPrivacyController)mController;
    }

    @Override
    public void setDataModel(IGenericList<ListItem> listItems) {
        items = listItems;
        // Requires the adapter built in onCreate; items is kept so onItemClick can read the tapped
        // row.
        adapter.setItems(listItems);
    }

    @Override
    public void showCallerView() {
        finish();
    }

    @Override
    public void setTitleWith(String s) {
        // There is no null check, so this needs onCreate to have found the title view first.
        titleView.setText(s);
    }

    @Override
    public void onClick(View v) {
        // One listener serves all four dialog views, so the view id decides the action; cancel is
        // checked first.
        if(v.getId()==R.id.cancel_tv){
            dialog.dismiss();
        }
        else {
            // The radio branches leave the dialog open, and only cancel or a tap outside closes
            // it. An id not listed does nothing.
            switch (v.getId()){
                case R.id.everyone_radioButton:
                    controller.onEveryoneRadioButtonClicked(selectedIndex);
                    break;
                case R.id.nobody_radioButton:
                    controller.onNobodyRadioButtonClicked(selectedIndex);
                    break;
                case R.id.my_contacts_radioButton:
                    controller.onMyContactsRadioButtonClicked(selectedIndex);
                    break;
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = -1;
        // Positions are zero-based, so tapping the first row shows "Item 1: " followed by its main
        // text.
        Toast toast = Toast.makeText(getApplicationContext(), "Item " + (position + 1) + ": " + items.get(position).mainText, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
        if(TextUtils.equals(items.get(position).mainText,"Last seen\n")){

        }
        if(items.get(position).mainText.equals("Status\n")){

        }
        // Saved before the dialog is shown so that any radio tap refers to this row.
        selectedIndex=position;
        // A fresh dialog and layout are built on every tap, so no radio state carries over from
        // one row to the next.
        dialog = new AlertDialog.Builder(this).create();

        LayoutInflater inflater = getLayoutInflater();

        // Inflated without a parent, because the dialog takes the layout through setView.
        View dialog_layout = inflater.inflate(R.layout.personal_info_dialog, null);
        dialogTitleView = (TextView)dialog_layout.findViewById(R.id.dialog_title);
        TextView cancel = (TextView)dialog_layout.findViewById(R.id.cancel_tv);
        RadioButton everyoneBtn = (RadioButton)dialog_layout.findViewById(R.id.everyone_radioButton);
        RadioButton nobodyBtn = (RadioButton)dialog_layout.findViewById(R.id.nobody_radioButton);
        RadioButton myContactsBtn = (RadioButton)dialog_layout.findViewById(R.id.my_contacts_radioButton);

        // This activity is the listener for every button, and onClick tells them apart by id.
        everyoneBtn.setOnClickListener(this);
        nobodyBtn.setOnClickListener(this);
        myContactsBtn.setOnClickListener(this);
        cancel.setOnClickListener(this);

        dialog.setView(dialog_layout);
        // Tapping outside closes the dialog without calling the controller.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }
}
