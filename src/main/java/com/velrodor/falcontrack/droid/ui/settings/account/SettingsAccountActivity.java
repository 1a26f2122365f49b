/*
 * Shows the account settings list under a back-arrow toolbar; rows come from setDataModel through
 * SettingsAccountAdapter. A tap is matched on the row's main text. Privacy and Change number each
 * notify SettingsAccountController and open their own screen, Security only notifies the
 * controller, and any other text is treated as delete account. The controller is taken from the
 * base class in onCreateController.
 */
package com.velrodor.falcontrack.droid.ui.settings.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.velrodor.falcontrack.controllers.SettingsAccountController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.ListItem;
import com.velrodor.falcontrack.views.ISettingsAccountView;

public class SettingsAccountActivity extends VanilaAppCompatActivity implements AdapterView.OnItemClickListener  ,ISettingsAccountView{

    private SettingsAccountAdapter adapter;
    private IGenericList<ListItem> items;
    private TextView titleView;
    private SettingsAccountController controller;

    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_account_list_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_account_toolbar_actionbar);
        // Looked up on the toolbar because the title view belongs to the toolbar's layout.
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

        ListView listView = (ListView)findViewById(R.id.settings_account_list);
        // items may still be null here; the adapter then shows no rows until setItems runs.
        adapter = new SettingsAccountAdapter(getApplicationContext(),items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onCreateController(String controllerClassName, Bundle savedInstanceState) {
        super.onCreateController(controllerClassName, savedInstanceState);
        // Throws ClassCastException if the base class created a controller of another type.
        controller = (SettingsAccountController)mController;
    }

    @Override
    public void setDataModel(IGenericList<ListItem> listItems) {
        items = listItems;
        // Needs the adapter from onCreate; the list is kept so onItemClick can read the tapped
        // row.
        adapter.setItems(listItems);
    }

    @Override
    public void showCallerView() {
        finish();
    }

    @Override
    public void setTitleWith(String title) {
        if(titleView!=null){
            titleView.setText(title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Matching uses exact main text, so a label must equal one of these literals character for
        // character.
        if(items.get(position).mainText.equals("Privacy".trim())){
            // For Privacy, the controller hears of the tap before the screen starts.
            controller.onPrivacyClick();
            Intent privacyIntent = new Intent(getApplicationContext(), PrivacyActivity.class);
            startActivity(privacyIntent);
        }
        else if(items.get(position).mainText.equals("Security".trim())){
            controller.onSecurityClick();
        }
        else if(items.get(position).mainText.equals("Change number".trim())){
            // For Change number the order is reversed: the screen starts first, then the
            // controller is told.
            Intent changeNumberIntent = new Intent(getApplicationContext(), ChangeNumberActivity.class);
            startActivity(changeNumberIntent);
            controller.onChangeNumberClick();

        }
        else {
            // Every label not matched above ends up here.
            controller.onDeleteMyAccountClick();
        }
    }
}
