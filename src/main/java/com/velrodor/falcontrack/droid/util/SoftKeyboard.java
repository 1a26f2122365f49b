/*
 * Wires up a numeric on-screen keypad found inside a given root view: the constructor looks up ten
 * digit buttons and one delete view and makes this object their single click handler. Each click
 * plays a short grow-and-shrink animation on the pressed key. It then passes a key code to the
 * SoftKeyListener: the digit itself for a button, or KEY_DELETE for the delete view. unbind passes
 * each key, and then the root, to ViewUtils.unbindReferences.
 */
package com.velrodor.falcontrack.droid.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tortalia.droid.util.ViewUtils;
import com.velrodor.falcontrack.droid.R;

public class SoftKeyboard implements View.OnClickListener {

    private View rootView;
    private SoftKeyListener listener;

    /**
     * Each digit code equals its digit, which onClick relies on by parsing the button text;
     * KEY_DELETE is 10 so it never collides with a digit.
     */
    public static final int KEY_0       = 0;
    public static final int KEY_1       = 1;
    public static final int KEY_2       = 2;
    public static final int KEY_3       = 3;
    public static final int KEY_4       = 4;
    public static final int KEY_5       = 5;
    public static final int KEY_6       = 6;
    public static final int KEY_7       = 7;
    public static final int KEY_8       = 8;
    public static final int KEY_9       = 9;
    public static final int KEY_DELETE  = 10;

    private Button zeroButton;
    private Button oneButton;
    private Button twoButton;
    private Button threeButton;
    private Button fourButton;
    private Button fiveButton;
    private Button sixButton;
    private Button sevenButton;
    private Button eightButton;
    private Button nineButton;
    private FrameLayout deleteButton;

    public SoftKeyboard(View root, SoftKeyListener keyListener) {
        rootView = root;
        listener = keyListener;

        // Each id must exist under rootView with the cast type: a missing id gives null and a
        // NullPointerException at setOnClickListener below, and a view of another type throws
        // ClassCastException here.
        zeroButton      = (Button) rootView.findViewById(R.id.keyboard_button_zero);
        oneButton       = (Button) rootView.findViewById(R.id.keyboard_button_one);
        twoButton       = (Button) rootView.findViewById(R.id.keyboard_button_two);
        threeButton     = (Button) rootView.findViewById(R.id.keyboard_button_three);
        fourButton      = (Button) rootView.findViewById(R.id.keyboard_button_four);
        fiveButton      = (Button) rootView.findViewById(R.id.keyboard_button_five);
        sixButton       = (Button) rootView.findViewById(R.id.keyboard_button_six);
        sevenButton     = (Button) rootView.findViewById(R.id.keyboard_button_seven);
        eightButton     = (Button) rootView.findViewById(R.id.keyboard_button_eight);
        nineButton      = (Button) rootView.findViewById(R.id.keyboard_button_nine);
        deleteButton      = (FrameLayout) rootView.findViewById(R.id.keyboard_button_delete);

        zeroButton.setOnClickListener(this);
        oneButton.setOnClickListener(this);
        twoButton.setOnClickListener(this);
        threeButton.setOnClickListener(this);
        fourButton.setOnClickListener(this);
        fiveButton.setOnClickListener(this);
        sixButton.setOnClickListener(this);
        sevenButton.setOnClickListener(this);
        eightButton.setOnClickListener(this);
        nineButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }


    public void unbind() {
        ViewUtils.unbindReferences(zeroButton);
        ViewUtils.unbindReferences(oneButton);
        ViewUtils.unbindReferences(twoButton);
        ViewUtils.unbindReferences(threeButton);
        ViewUtils.unbindReferences(fourButton);
        ViewUtils.unbindReferences(fiveButton);
        ViewUtils.unbindReferences(sixButton);
        ViewUtils.unbindReferences(sevenButton);
        ViewUtils.unbindReferences(eightButton);
        ViewUtils.unbindReferences(nineButton);
        ViewUtils.unbindReferences(deleteButton);

        ViewUtils.unbindReferences(rootView);
    }

    @Override
    public void onClick(View pressedKey) {
        // The first step grows the key from 1 to 1.4 times its size, about its own centre, over
        // 200 ms.
        ScaleAnimation firstZoomAnimation = new ScaleAnimation(1,1.4f, 1,1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        firstZoomAnimation.setDuration(200);

        // The second step starts when the first ends and scales by 1/1.4; the set multiplies the
        // two, so the key ends at 1.4 × (1/1.4) = 1, its original size.
        ScaleAnimation secondZoomAnimation = new ScaleAnimation(1.0f,1.0f / 1.4f, 1.0f, 1.0f / 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        secondZoomAnimation.setDuration(200);
        secondZoomAnimation.setStartOffset(200);

        // Passing true makes the set's linear interpolator apply to both steps.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.addAnimation(firstZoomAnimation);
        animationSet.addAnimation(secondZoomAnimation);

        pressedKey.startAnimation(animationSet);

        if (pressedKey instanceof Button) {
            // The key code is the button's label read as an integer: a label of "7" sends 7, and a
            // label that is not a whole number throws NumberFormatException before the listener is
            // called.
            final String value          = ((Button)pressedKey).getText().toString();
            final int    intNumber      = Integer.parseInt(value);
                         listener.onKeyClick(intNumber);
        } else if (pressedKey instanceof FrameLayout) {
            listener.onKeyClick(SoftKeyboard.KEY_DELETE);
        }
    }


    public static interface SoftKeyListener {
        void onKeyClick(int keyCode);
    }

}
