/*
 * Spinner whose chosen flag starts false and is set by either setSelection overload. Until then
 * getSelectedItemPosition reports INVALID_POSITION and onLayout hides the selected-item view. The
 * flag never returns to false.
 */
package com.fenlevio.fenlevio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that shows and reports no selection (position -1, so no selected item) until one
 * is set, by the user's pick or by setSelection.
 */
public class NoDefaultSpinner extends Spinner {
    /**
     * The field initialiser runs after the Spinner constructor returns, so a setSelection made
     * inside that constructor would be reset here and not count.
     */
    private boolean chosen = false;

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        chosen = true;
        super.setSelection(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        chosen = true;
        super.setSelection(position, animate);
    }

    @Override
    public int getSelectedItemPosition() {
        return chosen ? super.getSelectedItemPosition() : INVALID_POSITION;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The spinner's one child shows the selected item; it stays blank until a choice exists.
        if (getChildCount() > 0) {
            // INVISIBLE rather than GONE keeps the child's space, so the spinner's size does not
            // change when a choice is made.
            getChildAt(0).setVisibility(chosen ? VISIBLE : INVISIBLE);
        }
    }
}
