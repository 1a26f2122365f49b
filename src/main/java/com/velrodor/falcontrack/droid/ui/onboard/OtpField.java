/*
 * Six-digit one-time-code entry built from six separate EditTexts. Each EditText has a
 * DigitEditWatcher that knows its previous and next field. Entering a digit moves focus forward
 * and clearing one moves it back. When the last field is filled, all six fields are gathered and
 * the listener receives either the full code or a missing-digit error. The system keyboard is
 * hidden on every focus change or tap. Digits arrive instead through onKeyClick from SoftKeyboard
 * and go into whichever watcher last gained focus.
 */
package com.velrodor.falcontrack.droid.ui.onboard;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.tortalia.droid.util.ViewUtils;
import com.velrodor.droid.text.AfterTextChangeWatcher;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.util.SoftKeyboard;

final class OtpField implements SoftKeyboard.SoftKeyListener {

    /**
     * The order of these ids sets the digit order: index 0 is the first digit and the field that
     * takes initial focus.
     */
    private int[] digitIds = {R.id.sign_up_verify_code_1,
            R.id.sign_up_verify_code_2,
            R.id.sign_up_verify_code_3,
            R.id.sign_up_verify_code_4,
            R.id.sign_up_verify_code_5,
            R.id.sign_up_verify_code_6
    };
    private DigitEditWatcher[] watchers;
    private OtpInputListener listener;
    private View rootView;
    private Activity activity;
    private DigitEditWatcher focusedWatcher;

    OtpField(Activity activity, View view, OtpInputListener listener) {
        this.activity = activity;
        this.rootView = view;
        this.listener = listener;
        bindDigitFields(view);
    }

    /**
     * Walks the ids once with a sliding window: at each step it looks up the following field, then
     * builds a watcher for the current one with its previous and next. For example, i=0 gets
     * previous null and next code_2, and i=5 gets previous code_5 and next null. A null next is
     * what marks the last field. Each field is looked up only once, because current reuses the
     * previous step's toField.
     */
    private void bindDigitFields(View rootView) {
        EditText fromField = null;
        EditText current = null;
        EditText toField = null;
        watchers = new DigitEditWatcher[digitIds.length];
        for (int i = 0; i < digitIds.length; i++) {
            if (current == null) {
                current = rootView.findViewById(digitIds[i]);
            }

            if (i < digitIds.length - 1) {
                toField = rootView.findViewById(digitIds[i + 1]);
            } else {
                toField = null;
            }
            watchers[i] = new DigitEditWatcher(current, fromField, toField, this, activity);
            fromField = current;
            current = toField;
        }
        // focusedWatcher is only set from onFocusChange, so a field must gain focus, as it does
        // here, before onKeyClick has a target.
        watchers[0].current.requestFocus();
    }

    final void release() {
        for (DigitEditWatcher watcher : watchers) {
            ViewUtils.unbindReferences(watcher.current);
        }
        ViewUtils.unbindReferences(rootView);
    }

    /**
     * Puts character i of otp into field i, one per field, so otp must hold at least six
     * characters; "123456" puts '1' in the first field. Each setText fires afterTextChanged, so
     * filling the sixth field reports the whole code to the listener.
     */
    final void setDigits(String otp) {
        int i = 0;
        char[] c = otp.toCharArray();
        for (DigitEditWatcher watcher : watchers) {
            watcher.setDigit(c, i++);
        }
    }

    final void setDigitsEnabled(boolean state) {
        for (DigitEditWatcher watcher : watchers) {
            if (watcher != null && watcher.current != null) {
                watcher.current.setEnabled(state);
            }
        }
    }

    /**
     * The key is turned into its decimal text, for example 7 becomes "7". Setting the text fires
     * afterTextChanged, which moves focus forward, or back when the field is cleared.
     */
    @Override
    public final void onKeyClick(int key) {
        String digit = String.valueOf(key);
        if (key == SoftKeyboard.KEY_DELETE) { // the delete key clears the focused digit
            digit = "";
        }
        focusedWatcher.setDigit(digit);
    }

    /**
     * Per-field listener that handles text changes, focus changes and taps for one digit field,
     * and reaches its siblings through owner.watchers.
     */
    private static final class DigitEditWatcher extends AfterTextChangeWatcher implements View.OnClickListener, View.OnFocusChangeListener {

        private EditText current;
        private EditText previous;
        private EditText next;
        private OtpField owner;
        private Activity activity;
        /**
         * True while this field is tinted as a missing digit. The next text change clears it and
         * puts back the accent tint.
         */
        private boolean errorHighlighted;

        DigitEditWatcher(final EditText current, EditText previous, EditText next, OtpField owner, Activity activity) {
            this.current = current;
            this.previous = previous;
            this.next = next;
            this.owner = owner;
            this.activity = activity;
            this.current.addTextChangedListener(this);
            this.current.setOnFocusChangeListener(this);
            this.current.setOnClickListener(this);
        }

        /**
         * A non-empty field passes focus to the next field. On the last field it instead checks
         * and reports the whole code.
         */
        @Override
        public final void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                if (errorHighlighted) {
                    errorHighlighted = false;
                    current.getBackground().setTint(ContextCompat.getColor(activity, R.color.colorAccent));
                }
                if (next != null) {
                    next.requestFocus();
                } else {
                    // Every empty field is tinted and given focus, so focus ends on the last empty
                    // one. With one character per field, a total length of 6 means none is empty.
                    // For example, "1","2","","4","5","6" give "12456", which has length 5, so the
                    // error is reported and the third field is highlighted.
                    StringBuilder sb = new StringBuilder();
                    for (DigitEditWatcher watcher : owner.watchers) {
                        String digit = watcher.current.getText().toString();
                        if (digit.length() == 0) {
                            watcher.errorHighlighted = true;
                            watcher.current.getBackground().setTint(Color.RED);
                            watcher.current.requestFocus();
                        }
                        sb.append(digit);
                    }
                    if (sb.length() == 6) {
                        owner.listener.onInputComplete(sb.toString());
                    } else {
                        owner.listener.onInputError("Please enter missing digits");
                    }
                }
            } else {
                // A cleared field drops its highlight and sends focus back; on the first field,
                // previous is null and focus stays where it is.
                if (errorHighlighted) {
                    errorHighlighted = false;
                    current.getBackground().setTint(ContextCompat.getColor(activity, R.color.colorAccent));
                }
                if (previous != null) {
                    previous.requestFocus();
                }
            }
        }

        /**
         * A tap puts the cursor at the end of the field and hides the system keyboard.
         */
        @Override
        public final void onClick(View v) {
            current.setSelection(current.getText().length());
            focusField(current);
        }

        /**
         * Runs on both gaining and losing focus, but only a gain updates focusedWatcher, so losing
         * focus leaves it unchanged.
         */
        @Override
        public final void onFocusChange(View v, boolean hasFocus) {
            focusField(current);
            if (hasFocus) {
                owner.focusedWatcher = DigitEditWatcher.this;
            }
        }

        /**
         * Hiding the keyboard is posted to the field's queue, so it runs after the current focus
         * or click event has been handled.
         */
        private void focusField(final EditText digitField) {
            digitField.post(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.hideVirtualKeyboard(activity);
                }
            });
            digitField.setSelection(digitField.getText().length());
        }

        /**
         * The cursor goes after the new text; an empty string puts it at 0.
         */
        public final void setDigit(String digit) {
            current.setText(digit);
            current.setSelection(digit.length());
        }

        /**
         * Takes exactly one character, at index i, and places the cursor after it.
         */
        public final void setDigit(char[] c, int i) {
            current.setText(c, i, 1);
            current.setSelection(1);
        }
    }

    /**
     * onInputComplete receives the joined digits from all six fields; onInputError receives a
     * message when one or more fields are empty.
     */
    public interface OtpInputListener {

        void onInputComplete(String code);

        void onInputError(String message);

        void onInputChange(String input);
    }
}
