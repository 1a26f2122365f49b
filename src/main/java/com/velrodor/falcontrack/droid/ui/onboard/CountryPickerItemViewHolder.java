/*
 * Row holder that shows one country's name and dialing code. The constructor passes the name of
 * the data binder class to the base holder. onCreate looks up the two text views, and it has to
 * run before setCountryName or setCountryCode can set text on them.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.view.View;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.CountryPickerItemDataBinder;
import com.velrodor.falcontrack.views.ICountryPickerItemBindView;
import com.velrodor.messenger.domain.onboard.TelephonyCountry;

public class CountryPickerItemViewHolder extends VanilaRecyclerBindableViewHolder<TelephonyCountry>
        implements ICountryPickerItemBindView {

    private TextView countryNameView;
    private TextView countryCodeView;

    public CountryPickerItemViewHolder(View itemView) {
        super(itemView, CountryPickerItemDataBinder.class.getName());
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        countryNameView = itemView.findViewById(R.id.signup_country_selection_list_item_country_name_view);
        countryCodeView = itemView.findViewById(R.id.signup_country_selection_list_item_country_code_view);
    }

    @Override
    public void setCountryName(String name) {
        countryNameView.setText(name);
    }

    @Override
    public void setCountryCode(String code) {
        // The raw code is shown wrapped as "(+code)"; for example, "44" is displayed as "(+44)".
        countryCodeView.setText("(+" + code + ")");
    }
}
