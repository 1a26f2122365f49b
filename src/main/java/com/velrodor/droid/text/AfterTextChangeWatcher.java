package com.velrodor.droid.text;

import android.text.TextWatcher;

/**
 * A {@link TextWatcher} for those that only need {@link #afterTextChanged}. The ignore flag is
 * for the subclass: its owner raises it before changing the text itself, so that change can be
 * told apart from the user's typing.
 */
public abstract class AfterTextChangeWatcher implements TextWatcher {

    public boolean ignore;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
