/*
 * Thin subclass of the getbase FloatingActionsMenu whose three constructors only pass their
 * arguments to the parent.
 */
package com.velrodor.droid.views;

import android.content.Context;
import android.util.AttributeSet;

public class FloatingActionsMenu extends com.getbase.floatingactionbutton.FloatingActionsMenu {

    public FloatingActionsMenu(Context context) {
        super(context);
    }

    /**
     * Used when a layout inflates the menu.
     */
    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
