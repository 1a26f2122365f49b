/*
 * Stand-in for com.google.android.gms.location.places.AutocompleteFilter (Google Places API for Android): it would
 * narrow a search of Google's places to a kind of place; the platform geocoder that searches here takes no kind,
 * so it holds nothing.
 */
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private AutocompleteFilter() {
    }

    public static final class Builder {
        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
