/*
 * Row view holder for the about-and-help list. It passes the row view and the
 * AboutAndHelpItemDataBinder class name to its base, finds the main and sub TextViews in onCreate,
 * and implements the IAboutAndHelpItemBindView setters that put text into those views.
 */
package com.velrodor.falcontrack.droid.ui.settings.aboutandhelp;

import android.view.View;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaBindableViewHolder;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.AboutAndHelpItemDataBinder;
import com.velrodor.falcontrack.viewmodel.ListItem;
import com.velrodor.falcontrack.views.IAboutAndHelpItemBindView;

final class AboutAndHelpViewHolder extends VanilaBindableViewHolder<ListItem> implements IAboutAndHelpItemBindView {
    private TextView mainTextView;
    private TextView subTextView;
    AboutAndHelpViewHolder(View view) {
        super(view, AboutAndHelpItemDataBinder.CLASS_NAME);
    }

    @Override
    protected final void onCreate() {
        super.onCreate();
        // Both setters below rely on these lookups having run; before that, they would dereference
        // null fields.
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
