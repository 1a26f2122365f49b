/*
 * Turns a list of TelephonyCountry into RecyclerView rows. Each row is inflated from the list-item
 * layout, given the shared click listener, and bound to its country through the holder's onBind.
 * The list only arrives through onDataSetChanged. getItemCount reads the list's size, so a list
 * must be set before the RecyclerView asks for a count.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.messenger.domain.onboard.TelephonyCountry;

public class CountryPickerAdapter extends RecyclerView.Adapter<CountryPickerItemViewHolder> {

    private LayoutInflater inflater;
    private IGenericList<TelephonyCountry> countries;
    private View.OnClickListener clickListener;

    CountryPickerAdapter(View.OnClickListener clickListener, Context context) {
        this.clickListener = clickListener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public CountryPickerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.signup_country_picker_list_item_view, null);
        // Every row gets the same listener, so the listener has to tell rows apart from the view
        // itself; CountryPickerActivity.onClick reads the country from the view's tag.
        view.setOnClickListener(clickListener);
        return new CountryPickerItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CountryPickerItemViewHolder holder, int position) {
        holder.onBind(countries.get(position));
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    /**
     * Keeps the reference without copying and redraws all rows; notifyDataSetChanged gives no
     * per-item change animations.
     */
    public void onDataSetChanged(IGenericList<TelephonyCountry> countries) {
        this.countries = countries;
        notifyDataSetChanged();
    }
}
