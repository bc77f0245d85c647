/*
 * Draws a magnifier bitmap with a blue ring segment spinning over it as a searching indicator. The
 * constructor posts animationRunnable, which invalidates the view every 25 ms while isAnimating is
 * true; each onDraw advances angle by 3 degrees, so rotation speed follows the redraw rate.
 */
package com.fenlevio.fenlevio.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.fenlevio.fenlevio.R;

@SuppressLint("AppCompatCustomView")
public class DeviceSearchView extends ImageView {

	/**
	 * Read on each tick; once false, the runnable stops reposting, and setIsAnimating(true) alone
	 * does not post it again.
	 */
	public Boolean isAnimating = true;
	public float angle = 0;
	
	public final Path outerPath = new Path();
	public final Path innerPath = new Path();
	public final RectF arcBounds= new RectF();
	public final BitmapDrawable magnifier = (BitmapDrawable)ResourcesCompat.getDrawable(getResources(), R.drawable.magnify, null);
	public final Handler handler = new Handler();
	public final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {

        	DeviceSearchView.this.invalidate();

            if (!isAnimating) {
                handler.removeCallbacks(animationRunnable);
            } else {
                handler.postDelayed(animationRunnable, 25);
            }
        }
    };
	public Paint paint;		
	
	
	public DeviceSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);

	    paint = new Paint();
	    paint.setDither(true);
	    paint.setAntiAlias(true);	    	    
	    
	    handler.post(animationRunnable);
	}

	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (magnifier==null){
			return;
		}

		// Height over width keeps the icon's aspect: a 200x240 bitmap gives 1.2, so a 300-wide box
		// is 360 tall.
		float coef = (float)magnifier.getIntrinsicHeight()/(float)magnifier.getIntrinsicWidth();

		// Draw searching icon
		int w = (int)(getWidth()*0.5);
		int l = (getWidth()-w)/2;
        int t = (int)(getHeight()*0.1);

		magnifier.setBounds(l, t, l+w, t+(int)(w*coef));
		magnifier.draw(canvas);

		// Draw rotating arc with couple of circles
        int d = w * 250 / 300;
        // Three degrees per 25 ms frame is one turn in 120 frames, about three seconds; the wrap
        // keeps angle at most 360.
        angle = angle + 3.0f;
        if (angle>360){
            angle = angle - 360;
        }
        canvas.save();
        float r = d / 2f;
        float centerX = l + r;
        float centerY = t + r;
        float outerRadius = d / 3f;
        float innerRadius = d / 4f;
		outerPath.reset();
        outerPath.addCircle(centerX, centerY, outerRadius, Path.Direction.CW);
        innerPath.reset();
        innerPath.addCircle(centerX, centerY, innerRadius, Path.Direction.CW);
		// Clipping to the outer circle minus the inner one turns the 65-degree pie wedge below
		// into a ring segment; save and restore limit the clip to it.
		canvas.clipPath(outerPath);
		canvas.clipPath(innerPath, Region.Op.DIFFERENCE);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(48, 171, 226));

        arcBounds.left = l;
        arcBounds.top = t;
        arcBounds.right = l + d;
        arcBounds.bottom = t + d;
        canvas.drawArc(arcBounds, angle, 65.0f, true, paint);
        canvas.restore();

        // Circles sit in the middle of the ring at both ends of the arc
        float cr = (outerRadius - innerRadius) / 2;
        // Both circles use the same degree angles as drawArc, measured clockwise from the positive
        // x axis on screen, so they cap the wedge's two ends.
        float dist = innerRadius + cr;
        float cx = (float) Math.cos(Math.toRadians(angle)) * dist;
        float cy = (float) Math.sin(Math.toRadians(angle)) * dist;

        canvas.drawCircle(cx + centerX, cy + centerY, cr, paint);
        cx = (float) Math.cos(Math.toRadians(angle + 65.0f)) * dist;
        cy = (float) Math.sin(Math.toRadians(angle + 65.0f)) * dist;
        canvas.drawCircle(cx + centerX, cy + centerY, cr, paint);
	}
	
	public void setIsAnimating(Boolean flag) {
		isAnimating = flag;
	}
}
