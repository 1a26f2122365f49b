/*
 * Second change-number screen, started from ChangeNumberActivity. It builds a toolbar with a back
 * arrow and inflates the same change_number_menu. Menu selections are marked handled with no
 * further action. The controller is taken from the base class in onCreateController, and
 * setTitleWith and showCallerView are the IChangeNumberNextView callbacks for the title and for
 * closing the screen.
 */
package com.velrodor.falcontrack.droid.ui.settings.account;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.velrodor.falcontrack.controllers.ChangeNumberNextController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.views.IChangeNumberNextView;

public class ChangeNumberNextActivity extends VanilaAppCompatActivity implements View.OnClickListener, IChangeNumberNextView{
    private TextView titleView;
    private ChangeNumberNextController controller;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_change_number_next);
        Toolbar toolbar = (Toolbar) findViewById(R.id.change_number_next_toolbar_actionbar);
        // Looked up on the toolbar because the title view belongs to the toolbar's layout.
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        // Set after setSupportActionBar so that the arrow runs onBackPressed through this
        // listener.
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
        // Throws ClassCastException if the base class created a controller of another type.
        controller = (ChangeNumberNextController)mController;
    }

    @Override
    public void showCallerView() {
        // Closing this activity returns to the screen that started it.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.change_number_menu, menu);
        return true;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks every menu selection as consumed, so none is passed on to the base
        // class.
        return true;
    }
}
