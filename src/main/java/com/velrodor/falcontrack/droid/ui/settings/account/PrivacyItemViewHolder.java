/*
 * Row view holder for the privacy list. It hands the row view and the
 * SettingsPrivacyItemDataBinder class name to its base, looks up the main and sub TextViews in
 * onCreate, and implements the ISettingsPrivacyItemBindView setters that write text into those
 * views.
 */
package com.velrodor.falcontrack.droid.ui.settings.account;

import android.view.View;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaBindableViewHolder;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.ListItem;
import com.velrodor.falcontrack.viewmodel.SettingsPrivacyItemDataBinder;
import com.velrodor.falcontrack.views.ISettingsPrivacyItemBindView;

final class PrivacyItemViewHolder extends VanilaBindableViewHolder<ListItem> implements ISettingsPrivacyItemBindView {
    private TextView mainTextView;
    private TextView subTextView;

    PrivacyItemViewHolder(View view) {
        super(view, SettingsPrivacyItemDataBinder.CLASS_NAME);
    }

    @Override
    protected final void onCreate() {
        super.onCreate();
        // The setters below depend on these lookups; if called before onCreate, they would
        // dereference null fields.
        mainTextView =  (TextView) mView.findViewById(R.id.main_text);
        subTextView  = (TextView) mView.findViewById(R.id.sub_text);
    }
    @Override
    public final void setMainItem(String item) {
        mainTextView.setText(item);
    }

    @Override
    public final void setSubItem(String item){
        subTextView.setText(item);
    }
}
