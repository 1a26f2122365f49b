/*
 * Shows the contacts settings list and reacts to taps. onCreate sets up the toolbar and a ListView
 * whose SettingsContactsAdapter stays empty until setDataModel supplies rows. setDataModel keeps
 * the same list here so onItemClick can read the tapped row. The invite row opens a share chooser
 * with a prepared message, and any other row asks the controller to show all contacts.
 */
package com.velrodor.falcontrack.droid.ui.settings.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.velrodor.falcontrack.controllers.SettingsContactsController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.ListItem;
import com.velrodor.falcontrack.views.ISettingsContactsView;

public class SettingsContactsActivity extends VanilaAppCompatActivity implements AdapterView.OnItemClickListener, ISettingsContactsView {

    private SettingsContactsAdapter adapter;
    private SettingsContactsController controller;
    /**
     * Read by onItemClick. It stays null until setDataModel, and while it is null the adapter
     * shows no rows, so no tap can index it.
     */
    private IGenericList<ListItem> items;
    private TextView titleView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_contacts_list_view);
        Toolbar tb = (Toolbar) findViewById(R.id.settings_contacts_toolbar_actionbar);
        titleView = (TextView) tb.findViewById(R.id.toolbar_title);

        setSupportActionBar(tb);

        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        ListView list = (ListView) findViewById(R.id.settings_contacts_list);

        // items is normally still null here, and the adapter reports zero rows for null.
        adapter = new SettingsContactsAdapter(getApplicationContext(), items);
        list.setAdapter(adapter);

        list.setOnItemClickListener(this);


    }

    @Override
    protected void onCreateController(String aControllerClass, Bundle aScopeOptions) {
        super.onCreateController(aControllerClass, aScopeOptions);
        this.controller = (SettingsContactsController) mController;
    }

    @Override
    public void setDataModel(IGenericList<ListItem> items) {
        // The adapter comes from onCreate, so this must be called after it.
        this.items = items;
        adapter.setItems(items);
    }

    @Override
    public void showCallerView() {
        finish();
    }

    @Override
    public void setTitleWith(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The match is on the exact main text. "Invite a friend".trim() is the same string, so a
        // row whose text differs even in case or spacing goes to onShowAllContacts.
        if (this.items.get(position).mainText.equals("Invite a friend".trim())) {
            controller.onInviteFriendClick();
            // A plain-text ACTION_SEND with subject and body extras lets any app that accepts
            // shared text send the invite.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Try Falcon Track, my friend!");

            String inviteText = "Hey,\nI just downloaded FalconTrack on Android. Get it now at https://www.google.co.in/ \n Bye!";
            intent.putExtra(android.content.Intent.EXTRA_TEXT, inviteText);
            Intent chooser = Intent.createChooser(intent, "Invite friend via..");
            // NEW_TASK lets the chooser start as a task of its own.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooser);
        } else {
            // Every row other than the invite row lands here, whatever its text.
            controller.onShowAllContacts();
        }


    }

}
