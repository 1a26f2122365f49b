/*
 * Shows the about-and-help screen: a toolbar with a back arrow, above a list of ListItem rows
 * drawn by AboutAndHelpAdapter. The list is empty until setDataModel hands in the items, which the
 * activity also keeps for click handling. A row tap is matched on its main text, and each match
 * calls its own AboutAndHelpController hook; the FAQ and terms rows also open an external viewer,
 * and any other text counts as About. The controller is taken from the base class in
 * onCreateController, while setTitleWith and showCallerView are the IAboutAndHelpView callbacks
 * for setting the title and closing the screen.
 */
package com.velrodor.falcontrack.droid.ui.settings.aboutandhelp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.mobile.MobileBuildInfo;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.controllers.AboutAndHelpController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.ListItem;
import com.velrodor.falcontrack.views.IAboutAndHelpView;

public class AboutAndHelpActivity extends VanilaAppCompatActivity implements AdapterView.OnItemClickListener , IAboutAndHelpView{
    private TextView titleView;
    private AboutAndHelpAdapter adapter;
    /**
     * The same list the adapter shows; onItemClick indexes it by row position, so it must be the
     * one last passed to setDataModel.
     */
    private IGenericList<ListItem> items;
    private AboutAndHelpController controller;

    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_and_help_list_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.aboutandhelp_toolbar_actionbar);
        // The title TextView sits inside the toolbar's own layout, so it is looked up on the
        // toolbar rather than on the activity.
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        // Registered after setSupportActionBar, so that the navigation arrow runs onBackPressed
        // through this listener.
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

        ListView listView = (ListView)findViewById(R.id.about_and_help_list);
        // items may still be null here; the adapter reports a count of zero until setItems gives
        // it a list.
        adapter = new AboutAndHelpAdapter(getApplicationContext(),items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onCreateController(String controllerClassName, Bundle savedInstanceState) {
        super.onCreateController(controllerClassName, savedInstanceState);
        // Casts whatever controller the base class created; a controller of any other type throws
        // ClassCastException here.
        controller = (AboutAndHelpController)mController;
    }

    @Override
    public void setDataModel(IGenericList<ListItem> listItems) {
        // Needs onCreate to have built the adapter already; the list is also kept here so
        // onItemClick can read the tapped row's text.
        items = listItems;
        adapter.setItems(listItems);
    }

    @Override
    public void showCallerView() {
        finish();
    }

    @Override
    public void setTitleWith(String title) {
        // The null check covers a call that arrives before onCreate has found the toolbar title.
        if(titleView!=null){
            titleView.setText(title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are told apart by exact, case-sensitive main text, so a label that differs even
        // slightly falls through to the About branch.
        if(items.get(position).mainText.equals("FAQ")){
            controller.onFaqClick();
            // The controller is notified before the view intent starts; if no installed app can
            // handle it, startActivity throws ActivityNotFoundException.
            Intent faqIntent = new Intent(Intent.ACTION_VIEW);
            faqIntent.setData(Uri.parse("http://www.google.com"));
            startActivity(faqIntent);
        }
        else if(items.get(position).mainText.equals("Contact Us")){
            controller.onContactUsClick();
        }
        else if(items.get(position).mainText.equals("System Status")){
            controller.onSystemStatusClick();
        }
        else if(items.get(position).mainText.equals("Terms and Privacy Policy")){
            controller.onTermsAndPrivacyPolicyClick();
            // The terms address is the build info's serverBaseUrl with "/terms.html" appended,
            // read at click time; the cast assumes the platform factory returns a MobileBuildInfo.
            Uri uri = Uri.parse(((MobileBuildInfo) MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo()).serverBaseUrl + "/terms.html");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        else {
            // Any text not matched above reaches onAboutClick.
            controller.onAboutClick();
        }
    }
}
