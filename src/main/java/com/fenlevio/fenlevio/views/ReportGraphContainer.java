/*
 * LinearLayout that turns on its own onDraw and clips its drawing to its own size.
 */
package com.fenlevio.fenlevio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.fenlevio.fenlevio.R;

public class ReportGraphContainer extends LinearLayout
{

	public Paint paint;

	public ReportGraphContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.paint = new Paint();
		
		// LinearLayout skips onDraw by default when it has no background; this makes onDraw run.
		this.setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		canvas.clipRect(0, 0, this.getWidth(), this.getHeight());
		
		this.paint.setColor(ContextCompat.getColor(this.getContext(), R.color.standard_background));
	}

}
