/*
 * Drives one row of the geofence member list. The controller's binder pushes member name, status,
 * avatar, expansion state and alert choices into the row through the
 * IViewGeoMemberListItemBindView setters, and the row sends user input back. Option taps go to one
 * click listener shared with the adapter, and distance choices appear in a popup menu whose clicks
 * and dismissal go to the shared menu listeners. A finished custom distance goes straight to
 * ViewGeoController. The bound model, mTag, set through addTag, is the shared state: it picks the
 * avatar placeholder and is handed to the controller with each custom distance edit.
 */
package com.velrodor.falcontrack.droid.ui.geofence;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.droid.widget.CircularImageView;
import com.velrodor.droid.widget.LetterTileProvider;
import com.velrodor.falcontrack.controllers.ViewGeoController;
import com.velrodor.falcontrack.domain.location.geofence.GeoDistanceValue;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.MemberGeoInterestModel;
import com.velrodor.falcontrack.viewmodel.ViewGeoMemberListDataBinder;
import com.velrodor.falcontrack.views.IViewGeoMemberListItemBindView;

final class GeoMemberViewHolder extends VanilaRecyclerBindableViewHolder<MemberGeoInterestModel> implements IViewGeoMemberListItemBindView {
        private CircularImageView memberIcon;
        private TextView memberNameView, memberStatusView,
                headerLabel, choicesTextView, alertLabel;
        private RelativeLayout contentLayout, customDistanceLayout;
        private CheckedTextView geoInCheck, geoOutCheck, durationCheck,
                distanceCheck, visitsCheck;
        private EditText distanceSpinner;
        private EditText customDistanceEditText;
        private IStringUtils stringUtils;
        /**
         * Avatar placeholder cached across rebinds. It is set to null whenever the bound member or
         * the placeholder text changes, which makes loadPlaceHolderImage build a new one.
         */
        private Drawable placeHolderDrawable;
        private View optionsLayout;
        /**
         * Placeholder text used for the cached drawable, compared on each load to detect a change.
         */
        private String lastPlaceHolderText;
        private PopupMenu distancePopupMenu;
        private View.OnClickListener clickListener;
        private PopupMenu.OnMenuItemClickListener menuItemListener;
        private PopupMenu.OnDismissListener dismissListener;
        private ViewGeoController controller;

        @Override
        public void addTag(MemberGeoInterestModel geoInterestModel) {
                // A rebind to a different member clears the cached placeholder so the old member's
                // letter tile or icon is not reused. The first bind (mTag still null) and rebinds
                // to an equal model keep it.
                MemberGeoInterestModel newTag = geoInterestModel;
                if((mTag != null) && !mTag.isEqualsTo(newTag)) {
                        placeHolderDrawable = null;
                }
                super.addTag(newTag);
                // The spinner's tag carries the bound model, so the shared click listener, which
                // receives only the View, can tell which row's distance field was tapped.
                distanceSpinner.setTag(geoInterestModel);
        }

        GeoMemberViewHolder(View view, ViewGeoController controller, View.OnClickListener clickListener,
                            PopupMenu.OnMenuItemClickListener menuItemListener, PopupMenu.OnDismissListener dismissListener) {
                super(view, ViewGeoMemberListDataBinder.class.getName());
                this.clickListener = clickListener;
                this.menuItemListener = menuItemListener;
                this.dismissListener = dismissListener;
                this.controller = controller;

                // Rows start as content rows with the header hidden; showHeaderHideContent and
                // hideHeaderShowContent switch between the two forms.
                headerLabel = (TextView) mView.findViewById(R.id.geo_selected_header_label);
                headerLabel.setVisibility(View.GONE);
                contentLayout = (RelativeLayout) mView.findViewById(R.id.geo_content);
                contentLayout.setVisibility(View.VISIBLE);
                memberIcon = (CircularImageView) mView.findViewById(R.id.member_info_icon);
                memberNameView = (TextView) mView.findViewById(R.id.member_info_name);
                memberStatusView = (TextView) mView.findViewById(R.id.member_info_status);
                choicesTextView = (TextView) mView.findViewById(R.id.geo_member_info_choices_text);

                // The alert options start collapsed until expandListItem is called.
                optionsLayout = mView.findViewById(R.id.geoconfig_options_layout);
                optionsLayout.setVisibility(View.GONE);
                alertLabel = (TextView) mView.findViewById(R.id.geoconfig_interested_in_text_view);
                geoInCheck = (CheckedTextView) mView.findViewById(R.id.geoconfig_geoin_choice);
                geoOutCheck = (CheckedTextView) mView.findViewById(R.id.geoconfig_geoout_choice);
                durationCheck = (CheckedTextView) mView.findViewById(R.id.geoconfig_timespent_choice);
                distanceCheck = (CheckedTextView) mView.findViewById(R.id.geoconfig_distance_choice);
                visitsCheck = (CheckedTextView) mView.findViewById(R.id.geoconfig_noofvisits_choice);
                distanceSpinner = (EditText) mView.findViewById(R.id.geoconfig_distance_spinner);
                customDistanceLayout = (RelativeLayout) mView.findViewById(R.id.geoconfig_custom_distance_layout);
                customDistanceEditText = (EditText) mView.findViewById(R.id.geoconfig_custom_distance_edit_text);

                // Both the Next and Done keyboard actions commit the custom distance: the bound
                // model and the typed text go to the controller, then the keyboard is hidden.
                // Returning false leaves the event unconsumed, so the editor's default handling
                // for that action still runs.
                customDistanceEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                        {
                                if ((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                                        GeoMemberViewHolder.this.controller.onCustomGeoDistanceValueEditComplete(
                                                mTag,  v.getText().toString());
                                        GeoMemberViewHolder.this.controller.hideSoftKeyBoard();
                                }
                                return false;
                        }
                });

                // All option toggles, the distance field and the custom distance area share one
                // listener, which has to tell them apart by the View it receives.
                geoInCheck.setOnClickListener(this.clickListener);
                geoOutCheck.setOnClickListener(this.clickListener);
                durationCheck.setOnClickListener(this.clickListener);
                distanceCheck.setOnClickListener(this.clickListener);
                visitsCheck.setOnClickListener(this.clickListener);
                distanceSpinner.setOnClickListener(this.clickListener);
                customDistanceLayout.setOnClickListener(this.clickListener);

        }

        @Override
        protected void onCreate() {
                super.onCreate();
                stringUtils = MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils();
        }

        @Override
        public String getImagePlaceHolderText() {
                // Falls back to the member's mobile number when the display name is null or empty;
                // TextUtils.isEmpty treats both alike.
                if(TextUtils.isEmpty(mTag.member.member_display_name)) {
                        return mTag.member.member_mobile;
                }
                return mTag.member.member_display_name;
        }

        @Override
        public void loadPlaceHolderImage(String thumbnail, String placeholderText,
                                            String mimeType, long attachmentSize) {
                // Only a change against a previously seen text invalidates the cache. On the first
                // call the drawable is still null and gets built below anyway.
                if(lastPlaceHolderText != null && !lastPlaceHolderText.equals(placeholderText)) {
                        placeHolderDrawable = null;
                }
                lastPlaceHolderText = placeholderText;
                // Builds a placeholder only when a model is bound and nothing is cached, so
                // repeated binds of the same member reuse one drawable.
                if((mTag != null) && (placeHolderDrawable == null)) {
                        // Members without an image attachment get a letter tile of the placeholder
                        // text. Members with one get the default icon as placeholder while Glide
                        // loads the real image.
                        if(mTag.member.member_image_attachment == null) {
                                LetterTileProvider letterTileProvider = new LetterTileProvider(getView().getContext());
                                int currentColor = mTag.member.currentColor;
                                // A color of 0 means none was chosen yet. The random pick is
                                // written back to the model so the same member keeps one tile
                                // color on every later bind.
                                if (currentColor == 0) {
                                        currentColor = letterTileProvider.getRandomColor();
                                }
                                mTag.member.currentColor = currentColor;
                                // The tile is sized to 48 dp in pixels, for example 96 x 96 px at
                                // a density of 2.0.
                                int iconSize = (int) (48 * memberIcon.getResources().getDisplayMetrics().density);
                                Bitmap letterTile = letterTileProvider.getLetterTile(placeholderText, iconSize, iconSize,
                                        currentColor);
                                placeHolderDrawable = new BitmapDrawable(memberIcon.getResources(), letterTile);
                        } else {
                                placeHolderDrawable = ContextCompat.getDrawable(memberIcon.getContext(), R.drawable
                                        .ic_guardian_default);
                        }
                }
        }

        @Override
        public void setImageView(String imageUrl, String mimeType) {
                try {
                        // Glide shows the placeholder, then a thumbnail at 10% of full size, then
                        // the full image. placeHolderDrawable is read as it is at call time, so
                        // loadPlaceHolderImage has to run first for the placeholder to match the
                        // member.
                        Glide.with(memberIcon.getContext())
                                .load(imageUrl)
                                .thumbnail(0.1f)
                                .placeholder(placeHolderDrawable)
                                .into(memberIcon);
                } catch (Exception e) {
                        // Load failures here are only logged, so binding the rest of the row
                        // continues.
                        e.printStackTrace();
                }
        }

        @Override
        public void setMemberName(String name) {
                memberNameView.setText(name);
        }

        @Override
        public void setMemberStatus(String status) {
                memberStatusView.setText(status);
        }

        @Override
        public void collapseListItem() {
                optionsLayout.setVisibility(View.GONE);
                // Collapsed rows get a white background and expanded rows a light grey one,
                // marking which row's options are open.
                mView.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void expandListItem() {
                optionsLayout.setVisibility(View.VISIBLE);
                mView.setBackgroundColor(Color.parseColor("#f8f8f8"));
        }

        @Override
        public void hideStatusLayout() {
                memberStatusView.setVisibility(View.GONE);
        }

        @Override
        public void showStatusLayout() {
                memberStatusView.setVisibility(View.VISIBLE);
        }

        @Override
        public void clearPastDistanceSelection() {
                distanceSpinner.getText().clear();
        }

        @Override
        public void setDistanceEditText(String distanceText) {
                distanceSpinner.setText(distanceText);
        }

        @Override
        public void clearPastCustomDistanceSelection() {
                customDistanceEditText.getText().clear();
        }

        @Override
        public void showCustomDistanceValueField() {
                customDistanceLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void hideCustomDistanceValueField() {
                customDistanceLayout.setVisibility(View.GONE);
        }

        @Override
        public void setGeoInSelected(boolean selected) {
                geoInCheck.setChecked(selected);
        }

        @Override
        public void setGeoOutSelected(boolean selected) {
                geoOutCheck.setChecked(selected);
        }

        @Override
        public void setGeoDistanceSelected(boolean selected) {
                distanceCheck.setChecked(selected);
        }

        @Override
        public void setGeoDurationSelected(boolean selected) {
                durationCheck.setChecked(selected);
        }

        @Override
        public void setGeoNoOfVisitsSelected(boolean selected) {
                visitsCheck.setChecked(selected);
        }

        @Override
        public void setDistanceValues(IGenericList<String> distanceLabels,
                                      IGenericList<Integer> distanceKeys,
                                      IGenericMap<Integer, GeoDistanceValue> distances) {
                // Builds a new popup anchored on the distance field on each call and shows it at
                // once. Menu clicks and dismissal go to the listeners shared through the adapter.
                distancePopupMenu = new PopupMenu(this.getView().getContext(), distanceSpinner);
                distancePopupMenu.getMenu().setGroupVisible(0, true);
                distancePopupMenu.getMenu().setGroupEnabled(0, true);
                distancePopupMenu.getMenu().setGroupCheckable(0, true, false);
                Menu menu = distancePopupMenu.getMenu();
                // Each item's id is its index in distanceLabels, which is how a menu click maps
                // back to a label and key; for labels [a, b, c], the items get ids 0, 1, 2.
                for(int i=0; i<distanceLabels.size(); i++) {
                        MenuItem item = menu.add(0, i, 0, distanceLabels.get(i));
                        item.setCheckable(true);
                        item.setActionView(this.getView());
                        // The last label is always shown unchecked and is not looked up in
                        // distances. So distanceKeys needs at least size - 1 entries, and
                        // distances needs a value for each of those keys.
                        if(i == distanceLabels.size() - 1) {
                                item.setChecked(false);
                        } else {
                                item.setChecked(distances.get(distanceKeys.get(i)).isSelected);
                        }
                }
                distancePopupMenu.setOnMenuItemClickListener(menuItemListener);
                distancePopupMenu.setOnDismissListener(dismissListener);
                distancePopupMenu.show();
        }

        @Override
        public void showHeaderHideContent() {
                headerLabel.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
        }

        @Override
        public void hideHeaderShowContent() {
                headerLabel.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void setHeaderLabelText(String text) {
                headerLabel.setText(text);
        }

        @Override
        public void setChoicesText(String text) {
                choicesTextView.setText(text);
        }

        @Override
        public void setAlertLabelText(String text) {
                alertLabel.setText(text);
        }
}
