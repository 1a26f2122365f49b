/*
 * Stand-in for the SuperNova emoji library's EmojIconActions (not served): the real one opens its own emoji
 * panel from the emoji button. This one has no panel: the button shows the smiley icon and opens the system
 * keyboard, which has emoji, on the text field.
 */
package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions {

    private final Context context;
    private final EmojiconEditText editText;
    private final ImageView emojiButton;

    public EmojIconActions(Context context, View rootView, EmojiconEditText editText, ImageView emojiButton) {
        this.context = context;
        this.editText = editText;
        this.emojiButton = emojiButton;
    }

    public void ShowEmojIcon() {
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.requestFocus();
                InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /** There is no panel to close. */
    public void closeEmojIcon() {
    }

    /** The button keeps the smiley icon: with no panel, it never stands for the keyboard. */
    public void setIconsIds(int keyboardIconId, int smileyIconId) {
        emojiButton.setImageResource(smileyIconId);
    }
}
