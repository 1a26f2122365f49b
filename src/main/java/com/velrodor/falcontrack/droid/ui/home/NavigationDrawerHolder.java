/*
 * Runs the home screen's navigation drawer. The constructor connects the toolbar's drawer toggle
 * and sends drawer menu selections to the HomeController. setDataModel fills the header and menu
 * from a list of DrawerItem. The first item describes the header (name, identifier, avatar), and
 * each later item at index i updates the existing menu item at i - 1, so the list order must
 * follow the menu's order. Each selection calls at most one controller method and then closes the
 * drawer.
 */
package com.velrodor.falcontrack.droid.ui.home;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaBindableViewHolder;
import com.tortalia.droid.util.ViewUtils;
import com.velrodor.droid.widget.LetterTileProvider;
import com.velrodor.falcontrack.controllers.HomeController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.DrawerItem;
import com.velrodor.falcontrack.views.INavigationListView;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.UserDTO;

final class NavigationDrawerHolder extends VanilaBindableViewHolder<UserDTO> implements NavigationView.OnNavigationItemSelectedListener,
        INavigationListView {
    HomeController controller;
    private DrawerLayout drawerLayout;
    /**
     * Cached header avatar placeholder, built once and reused on later setDataModel calls.
     */
    private Drawable placeholderDrawable;
    /**
     * Colour of the header letter tile. 0 means none has been chosen yet; after the first random
     * pick, the tile keeps that colour.
     */
    private int letterColor;

    /**
     * The toggle is attached to the DrawerLayout found in the activity by id, while closing the
     * drawer uses the drawerLayout argument. syncState makes the toolbar indicator match the
     * drawer's current open or closed state.
     */
    NavigationDrawerHolder(View view, String binderName, final HomeActivity activity, Toolbar toolbar,
            DrawerLayout drawerLayout) {
        super(view, binderName);
        this.drawerLayout = drawerLayout;
        this.controller = (HomeController)activity.getController();
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.home_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // The holder's root view must be the NavigationView itself, or this cast throws.
        NavigationView navigationView = (NavigationView) this.mView;
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void setDataModel(IGenericList<DrawerItem> drawerItems) {
        NavigationView navigationView  = (NavigationView) this.mView;
        Menu menu = navigationView.getMenu();
        for (int i=0; i< drawerItems.size(); i++) {
            DrawerItem item = drawerItems.get(i);
            if (i==0) {
                View headerView = navigationView.getHeaderView(0);
                String placeholderText;
                ImageView iconView = (ImageView) headerView.findViewById(R.id.home_nav_header_icon);
                TextView nameView = (TextView) headerView.findViewById(R.id.home_nav_header_name);
                TextView identifierView = (TextView) headerView.findViewById(R.id.home_nav_header_identifier);
                // Without a name, the name line is hidden, the identifier is shown in the larger
                // Body1 style and supplies the tile's letter. With a name, the identifier drops to
                // the Small style.
                if (TextUtils.isEmpty(item.label)) {
                    nameView.setVisibility(View.GONE);
                    placeholderText = item.mHeaderIdentifier;
                    ViewCompatUtil.setTextAppearance(identifierView,
                            R.style.TextAppearance_AppCompat_Body1);
                } else {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(item.label);
                    placeholderText = item.label;
                    ViewCompatUtil.setTextAppearance(identifierView,
                            R.style.TextAppearance_AppCompat_Small);
                }
                String iconUrl = item.mIconUrl;
                // The placeholder is built only while a user is bound and none is cached yet. A
                // null icon URL gets a letter tile; otherwise the default drawable shows while
                // Glide loads the image.
                if (this.mTag != null && this.placeholderDrawable == null) {
                    if (iconUrl == null) {
                        LetterTileProvider tileProvider = new LetterTileProvider(getView().getContext());
                        int color = this.letterColor;
                        if (color == 0) {
                            color = tileProvider.getRandomColor();
                        }
                        this.letterColor = color;
                        // 80 dp converted to pixels; for example, density 3.0 gives a 240 x 240 px
                        // tile.
                        int sizePx = (int)(80.0f*iconView.getResources().getDisplayMetrics().density);
                        Bitmap letterTile = tileProvider.getLetterTile(placeholderText, sizePx, sizePx,
                                color != 0 ? color : tileProvider.getRandomColor());

                        this.placeholderDrawable = new BitmapDrawable(iconView.getResources(), letterTile);
                    } else {
                        this.placeholderDrawable =
                                ContextCompat.getDrawable(iconView.getContext(), R.drawable.ic_guardian_default);
                    }
                }
                Glide.with(iconView.getContext()).load(item.mIconUrl)
                        .thumbnail(0.1f).placeholder(this.placeholderDrawable).into(iconView);
                identifierView.setText(item.mHeaderIdentifier);
                // Each call sets a new listener that replaces the previous one, so header clicks
                // open the profile exactly once.
                headerView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        controller.onProfileItemClick();
                    }
                });
            } else {
                // Offset by one because index 0 of drawerItems is the header. For example,
                // drawerItems[3] sets visibility and title on menu item 2.
                MenuItem menuItem = menu.getItem(i - 1);
                menuItem.setVisible(item.visible);
                menuItem.setTitle(item.label);
            }
        }
    }

    /**
     * Maps the chosen item's id to a controller call. Whatever was chosen, the drawer is then
     * closed, and returning true shows the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_reload) {
            controller.onReloadProfileIconClick();
        } else if (id == R.id.nav_timeline) {
            controller.onTimelineIconClick();
        } else if (id == R.id.nav_groups) {
            controller.onGroupsIconClick();
        } else if (id == R.id.nav_places) {
            controller.onPlacesIconClick();
        }  else if (id == R.id.nav_users) {
            controller.onUsersIconClick();
        } else if (id == R.id.nav_email) {
            controller.onReportBugItemClick();
        } else if (id == R.id.nav_report_bug) {
            controller.onReportBugItemClick();
        } else if (id == R.id.nav_rate_app) {
            controller.onRateAppItemClick();
        } else  if (id == R.id.nav_privacy_policy) {
            controller.onPrivacyPolicyItemClick();
        } else if (id == R.id.nav_settings) {
            controller.onSettingsItemClick();
        } else if (id == R.id.nav_messenger) {
            controller.onMessengerItemClick();
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onDestroy() {
        ViewUtils.unbindReferences(this.mView);
        super.onDestroy();
    }
}
