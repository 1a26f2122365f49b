/*
 * Shows an account name in a list row: the holder hands SettingsAccountItemDataBinder.CLASS_NAME
 * to its base class, caches the name text view in onCreate, and setMainItem writes into that
 * cached view.
 */
package com.velrodor.falcontrack.droid.ui.settings.account;

import android.view.View;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaBindableViewHolder;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.ListItem;
import com.velrodor.falcontrack.viewmodel.SettingsAccountItemDataBinder;
import com.velrodor.falcontrack.views.ISettingsAccountItemBindView;

final class AccountNameViewHolder extends VanilaBindableViewHolder<ListItem> implements
        ISettingsAccountItemBindView {

    private TextView nameView;

    AccountNameViewHolder(View view) {
        super(view, SettingsAccountItemDataBinder.CLASS_NAME);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // setMainItem reads this field, so a call before onCreate would find it still null.
        nameView = (TextView) mView.findViewById(R.id.field_name);
    }

    @Override
    public void setMainItem(String v) {
        nameView.setText(v);
    }
}
