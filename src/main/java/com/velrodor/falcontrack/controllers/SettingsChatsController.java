/*
 * Shows the chat settings screen as a list of five items, each with a title, a subtitle and a
 * flag, and returns to the caller view on back. The list is created when dependencies are resolved
 * and released in onDestroy.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.viewmodel.ListItem;
import com.velrodor.falcontrack.views.ISettingsChatsView;

public class SettingsChatsController extends Presenter<ISettingsChatsView> {

    private IGenericList<ListItem> items;

    public SettingsChatsController(ISettingsChatsView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        // Replaces any earlier list. The flag is true only for the first item, and the last three
        // have empty subtitles.
        items = mMobilePlatformFactory.newList();
        items.add(new ListItem("Enter is send\n", "Enter key will add a new line", true));
        items.add(new ListItem("Font size:\n", "Font size for chat screen", false));
        items.add(new ListItem("Wallpaper", "", false));
        items.add(new ListItem("Chat backup", "", false));
        items.add(new ListItem("Chat history", "", false));

        getView().setTitleWith("Chats");
        getView().setDataModel(items);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored entirely when no view is attached.
        if (getView() == null) {
            return;
        }
        getView().showCallerView();
        super.onBackPressed();
    }

    public void onEnterClick() {

    }

    public void onFontSizeClick() {

    }

    public void onWallpaperClick() {

    }

    public void onChatBackupClick() {

    }

    public void onChatHistoryClick() {

    }

    @Override
    public void onDestroy() {
        // Clears the list before dropping the reference, so a view still holding it sees it empty.
        if (items != null) {
            items.clear();
        }
        items = null;
        super.onDestroy();
    }
}
