/*
 * Binds one contacts settings row. The holder passes SettingsContactsItemDataBinder.CLASS_NAME to
 * its base class, caches the main text, sub text and checkbox views in onCreate, and the setters
 * write values into those views.
 */
package com.velrodor.falcontrack.droid.ui.settings.contacts;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaBindableViewHolder;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.ListItem;
import com.velrodor.falcontrack.viewmodel.SettingsContactsItemDataBinder;
import com.velrodor.falcontrack.views.ISettingsContactsItemBindView;

final class SettingsContactsItemViewHolder extends VanilaBindableViewHolder<ListItem> implements
        ISettingsContactsItemBindView {

    private TextView mainTextView, subTextView;
    private CheckBox checkBox;

    SettingsContactsItemViewHolder(View view) {
        super(view, SettingsContactsItemDataBinder.CLASS_NAME);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        mainTextView = (TextView) mView.findViewById(R.id.main_text);
        subTextView = (TextView) mView.findViewById(R.id.sub_text);
        // The setters use these fields without null checks, so onCreate must have run before any
        // of them.
        checkBox = (CheckBox) mView.findViewById(R.id.settings_contacts_checkBox);
    }


    @Override
    public void setMainItem(String v) {
        mainTextView.setText(v);
    }

    @Override
    public void setSubItem(String v) {
        subTextView.setText(v);
    }

    @Override
    public void setCheckBox(boolean v) {
        // INVISIBLE keeps the checkbox's space, so the row layout stays the same whether the box
        // is shown or not; a recycled row is switched back to VISIBLE when needed.
        if (v)
            checkBox.setVisibility(View.VISIBLE);
        else checkBox.setVisibility(View.INVISIBLE);
    }
}
