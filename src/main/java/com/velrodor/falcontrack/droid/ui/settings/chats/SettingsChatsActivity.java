/*
 * Shows the chat settings list and turns row taps into controller calls. onCreate builds the
 * toolbar and a ListView whose SettingsChatsAdapter starts with no rows. setDataModel later stores
 * the rows here and also hands them to the adapter, so click handling and row drawing read the
 * same list. A tap is matched by the row's main text. Some rows also launch the system wallpaper
 * chooser or the backup screen, and any unmatched row opens a font size dialog whose cancel label
 * is handled in onClick.
 */
package com.velrodor.falcontrack.droid.ui.settings.chats;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.controllers.SettingsChatsController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.ListItem;
import com.velrodor.falcontrack.views.ISettingsChatsView;

public class SettingsChatsActivity extends VanilaAppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ISettingsChatsView {

    private SettingsChatsAdapter adapter;
    private SettingsChatsController controller;
    /**
     * Same list the adapter shows; onItemClick indexes it by the tapped position, so it must stay
     * in step with the adapter's list.
     */
    private IGenericList<ListItem> items;
    private TextView titleView;
    /**
     * Kept so onClick can dismiss it from its cancel label; a new dialog replaces it on each
     * unmatched tap.
     */
    private AlertDialog fontSizeDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_chats_list);
        Toolbar tb = (Toolbar) findViewById(R.id.settings_chats_toolbar_actionbar);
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
        final ListView list = (ListView) findViewById(R.id.settings_chats_list);

        // items is normally still null here, and the adapter reports zero rows for null until
        // setDataModel supplies a list.
        adapter = new SettingsChatsAdapter(getApplicationContext(), items);
        list.setAdapter(adapter);

        list.setOnItemClickListener(this);

    }

    @Override
    protected void onCreateController(String aControllerClass, Bundle aScopeOptions) {
        super.onCreateController(aControllerClass, aScopeOptions);
        this.controller = (SettingsChatsController) mController;
    }

    @Override
    public void setDataModel(IGenericList<ListItem> items) {

        // The adapter is created in onCreate, so this call needs onCreate to have run first.
        this.items = items;
        // The row count is printed only in debug builds.
        if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
            System.out.println("Size list is " + this.items.size());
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
        //show a message about the list item that got clicked
        Toast toast = Toast.makeText(getApplicationContext(), "Item " + (position + 1) + ": " + items.get(position).mainText, Toast.LENGTH_SHORT);
        // The toast numbers rows from one; for example, position 0 with main text "Wallpaper"
        // shows "Item 1: Wallpaper".
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
        // Rows match by main text (the Enter row's trimmed of its line break). A renamed label that
        // matches none of these strings falls through to the font size dialog.
        if (items.get(position).mainText.trim().equals("Enter is send")) {
            controller.onEnterClick();
        } else if (items.get(position).mainText.equals("Wallpaper".trim())) {
            // Offers a chooser of apps that handle ACTION_SET_WALLPAPER, then tells the
            // controller.
            Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
            startActivity(Intent.createChooser(intent, "Select Wallpaper"));
            controller.onWallpaperClick();
        } else if (items.get(position).mainText.equals("Chat backup".trim())) {
            // Opens the backup screen by class before notifying the controller.
            Intent newIntent = new Intent(getApplicationContext(), SettingsChatBackupActivity.class);
            startActivity(newIntent);
            controller.onChatBackupClick();
        } else if (items.get(position).mainText.equals("Chat history".trim())) {
            controller.onChatHistoryClick();
        } else {

            // Each tap builds a fresh dialog. The font_size layout is inflated with no parent, and
            // its cancel label reports to this activity's onClick.
            fontSizeDialog = new AlertDialog.Builder(this).create();
            View dialogLayout = getLayoutInflater().inflate(R.layout.font_size, null);
            TextView cancel = (TextView) dialogLayout.findViewById(R.id.cancel_tv);
            cancel.setOnClickListener(this);
            fontSizeDialog.setView(dialogLayout);
            // A touch outside the dialog also closes it, without going through onClick.
            fontSizeDialog.setCanceledOnTouchOutside(true);
            fontSizeDialog.show();
            controller.onFontSizeClick();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the dialog's cancel label is handled. fontSizeDialog is already set by then,
        // because that label exists only in the layout inflated for the dialog.
        switch (v.getId()) {
            case R.id.cancel_tv:
                fontSizeDialog.dismiss();
                break;
        }
    }


}
