/*
 * First change-number screen. It sets up a toolbar whose back arrow leaves the screen and puts the
 * change_number_menu items into that toolbar. Choosing any menu item starts
 * ChangeNumberNextActivity. The controller is taken from the base class in onCreateController, and
 * setTitleWith and showCallerView are the IChangeNumberView callbacks for the title and for
 * closing the screen.
 */
package com.velrodor.falcontrack.droid.ui.settings.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.velrodor.falcontrack.controllers.ChangeNumberController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.views.IChangeNumberView;

public class ChangeNumberActivity extends VanilaAppCompatActivity implements View.OnClickListener, IChangeNumberView{

    private TextView titleView;
    private ChangeNumberController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_change_number);

        Toolbar toolbar = (Toolbar) findViewById(R.id.change_number_toolbar_actionbar);
        // Looked up on the toolbar because the title view is part of the toolbar's layout.
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        // Set after setSupportActionBar, so the arrow runs onBackPressed here instead of reaching
        // onOptionsItemSelected, which would start the next screen.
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
    }

    @Override
    protected void onCreateController(String controllerClassName, Bundle savedInstanceState) {
        super.onCreateController(controllerClassName, savedInstanceState);
        // The cast throws ClassCastException if the base class created a controller of another
        // type.
        controller = (ChangeNumberController)mController;
    }

    @Override
    public void showCallerView() {
        finish();
    }

    @Override
    public void setTitleWith(String title) {
        // Guards against a title arriving before onCreate has found the view.
        if(titleView!=null){
            titleView.setText(title);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.change_number_menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selected item is not checked, so every entry in the menu leads to the next step;
        // request code 0 tags the result of that screen.
        Intent intent = new Intent(getApplicationContext(), ChangeNumberNextActivity.class);
        startActivityForResult(intent, 0);
        return true;
    }
}
