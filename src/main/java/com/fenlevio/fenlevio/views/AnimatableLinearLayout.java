/*
 * Adds fractional position properties to LinearLayout: the getters divide X or Y by the view's
 * width or height, and the setters multiply the fraction back into pixels.
 */
package com.fenlevio.fenlevio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AnimatableLinearLayout extends LinearLayout {

    public AnimatableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getXFraction(){
        if (getWidth()>0){
            return getX()/(float)getWidth();
        } else {
            return 1.0f;
        }
    }

    /**
     * A view of height 0, such as one not yet laid out, reports 1.0 here.
     */
    public float getYFraction(){
        if (getHeight()>0){
            return getY()/(float)getHeight();
        } else {
            return 1.0f;
        }
    }

    public void setXFraction(float fraction){
        float width = (float)getWidth();
        if (width>0){
            setX(fraction*width);
        } else {
            setX(0.0f);
        }
    }

    /**
     * Zero height places the view at Y 0 regardless of fraction.
     */
    public void setYFraction(float fraction){
        float height = (float)getHeight();
        if (height>0){
            setY(fraction*height);
        } else {
            setY(0.0f);
        }
    }
}
