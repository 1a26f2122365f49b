/*
 * Hosts the chat backup settings screen. It sets up a toolbar with a back arrow, keeps the
 * controller cast to SettingsChatBackupController, and gives that controller a way to set the
 * title or close the screen.
 */
package com.velrodor.falcontrack.droid.ui.settings.chats;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.velrodor.falcontrack.controllers.SettingsChatBackupController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.views.ISettingsChatBackupView;

public class SettingsChatBackupActivity extends VanilaAppCompatActivity implements AdapterView.OnItemClickListener, ISettingsChatBackupView {

    private SettingsChatBackupController controller;
    private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_chat_backup);

        Toolbar tb = (Toolbar) findViewById(R.id.chat_backup_toolbar_actionbar);
        // The title text view lives inside the toolbar, so it is looked up there and kept for
        // setTitleWith.
        titleView = (TextView) tb.findViewById(R.id.toolbar_title);

        setSupportActionBar(tb);

        // The arrow goes through onBackPressed, so it acts the same as the system back key.
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // getSupportActionBar can return null, so the up-arrow flags are set only when an action
        // bar is installed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    protected void onCreateController(String aControllerClass, Bundle aScopeOptions) {
        super.onCreateController(aControllerClass, aScopeOptions);
        // The cast reads mController only after the superclass call has run.
        this.controller = (SettingsChatBackupController) mController;
    }

    @Override
    public void showCallerView() {
        finish();
    }

    @Override
    public void setTitleWith(String title) {
        // Skips calls that arrive before onCreate has found the toolbar title.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
