/*
 * Holds the views of one settings row and opens a settings screen when the row is clicked. The
 * constructor looks up the title and icon for every row, and the status text only for view type 0,
 * leaving it null otherwise. The click listener maps the row's adapter position to an activity
 * class and starts it from the row's own context.
 */
package com.velrodor.falcontrack.droid.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.onboard.ProfileActivity;
import com.velrodor.falcontrack.droid.ui.settings.aboutandhelp.AboutAndHelpActivity;
import com.velrodor.falcontrack.droid.ui.settings.account.SettingsAccountActivity;
import com.velrodor.falcontrack.droid.ui.settings.chats.SettingsChatsActivity;
import com.velrodor.falcontrack.droid.ui.settings.contacts.SettingsContactsActivity;
import com.velrodor.falcontrack.droid.ui.settings.datausage.SettingsDataUsageActivity;

public class SettingsViewHolder extends RecyclerView.ViewHolder {

    TextView titleText;

    TextView statusText;

    ImageView iconImage;

    /**
     * Context of the inflated row, used both to build the intents and to start them.
     */
    Context context;


    public SettingsViewHolder(View itemView, int viewType) {
        super(itemView);

        context = itemView.getContext();
        if (viewType == 0) {
            this.titleText = (TextView) itemView
                    .findViewById(R.id.messenger_settings_item_title_text_view);
            this.statusText = (TextView) itemView
                    .findViewById(R.id.messenger_settings_item_status_text_view);
            this.iconImage = (ImageView) itemView
                    .findViewById(R.id.messenger_settings_item_icon_image_view);
        } else {
            this.titleText = (TextView) itemView
                    .findViewById(R.id.messenger_settings_item_title_text_view);
            this.iconImage = (ImageView) itemView
                    .findViewById(R.id.messenger_settings_item_icon_image_view);
        }

        // A View keeps only one click listener, so this one replaces any listener set on the row
        // before the holder was built.
        itemView.setOnClickListener(new View.OnClickListener() {
            // The intent is kept in a field and is cleared at the start of each click, so a
            // position with no case below opens nothing.
            Intent intent;

            @Override
            public void onClick(View view) {
                intent = null;
                // getAdapterPosition returns NO_POSITION, which is -1, while the row is not bound;
                // like any position above 6, it matches no case.
                switch (getAdapterPosition()) {
                    case 0:
                        intent = new Intent(context, ProfileActivity.class);
                        break;

                    case 1:
                        intent = new Intent(context, SettingsAccountActivity.class);
                        break;

                    case 2:
                        intent = new Intent(context, SettingsChatsActivity.class);
                        break;

                    case 3:
                        // Position 3 has no target screen, so intent stays null and nothing
                        // starts.
                        break;

                    case 4:
                        intent = new Intent(context, SettingsDataUsageActivity.class);
                        break;

                    case 5:
                        intent = new Intent(context, SettingsContactsActivity.class);
                        break;

                    case 6:
                        intent = new Intent(context, AboutAndHelpActivity.class);
                        break;
                }
                if (intent != null) {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the row was inflated
                    // from a non-activity context, such as the application context the settings
                    // list passes to its adapter.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });
    }
}
