/*
 * Exposes the layout's on-screen position as a fraction of its own size through getter and setter
 * pairs, so a property animator driving xFraction or yFraction can slide it by whole widths or
 * heights.
 */
package com.fenlevio.fenlevio.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class AnimatableConstraintLayout extends ConstraintLayout {

    public AnimatableConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Width 400 with X at 200 gives 0.5; a zero width, as before layout, returns 1.0.
     */
    public float getXFraction(){
        if (getWidth()>0){
            return getX()/(float)getWidth();
        } else {
            return 1.0f;
        }
    }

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

    public void setYFraction(float fraction){
        float height = (float)getHeight();
        if (height>0){
            setY(fraction*height);
        } else {
            setY(0.0f);
        }
    }
}
