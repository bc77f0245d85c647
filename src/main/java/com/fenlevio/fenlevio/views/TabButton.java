/*
 * Button that draws a colored bar across its top while selected. setIsSelected stores the flag and
 * invalidates, so onDraw repaints with or without the bar.
 */
package com.fenlevio.fenlevio.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.fenlevio.fenlevio.R;

@SuppressLint("AppCompatCustomView")
public class TabButton extends Button
{
	public Boolean selected = false;
	public Paint paint;
	
	public TabButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.paint = new Paint();
		this.paint.setDither(true);
		this.paint.setAntiAlias(true);
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		int grayColor = Color.parseColor("#888789");
		int selectedColor = Color.parseColor("#fbbc1e");
		
		this.paint.setColor(grayColor);
		this.paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, 0, this.getHeight(), this.paint);
		canvas.drawRect(this.getWidth(), 0, this.getWidth(), this.getHeight(), this.paint);
		
		if (this.selected)
		{
			this.paint.setColor(selectedColor);
			// The bar height comes from an integer resource and is used directly as pixels,
			// spanning the full width from the top edge.
			canvas.drawRect(0, 0, this.getWidth(), this.getResources().getInteger(R.integer.selection_button_bar_height), this.paint);
		}
	}

	public void setIsSelected(Boolean selected)
	{
		this.selected = selected;
		this.invalidate();
	}
	
}
