/*
 * Draws a list of pie slices for the chart data that DataManager returns for type: one row per
 * item on a rounded background, each with a wedge, a bold title and a value line, plus a downward
 * triangle below the list pointing to one of three columns. sweepAngle caps every wedge;
 * animationRunnable raises it by about 24 degrees per post and stops once it passes 360, so the
 * wedges grow from 0 to their share. setSourceCoord resets sweepAngle, and the runnable must be
 * posted again for the growth to replay.
 */
package com.fenlevio.fenlevio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fenlevio.fenlevio.R;

import app.constants.Constants;
import app.clinic.model.DataManager;
import app.clinic.model.ItemListHolder;
import common.util.helper.AppHelper;

import java.util.Locale;

public class PieChartDetailView extends View {

	public Point source;
	public Constants.DataType type = Constants.DataType.PIE_CHART_BG;
	public boolean open = false;
	public float sweepAngle = 0;	
	public final RectF backgroundRect = new RectF();
	public final Rect chartRect = new Rect();
	public final RectF sliceRect = new RectF();
	public final Handler handler = new Handler();
	public final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
        	PieChartDetailView.this.invalidate();
        	// Steps of about 24 degrees reach 360 in roughly fifteen frames; each post runs on the
        	// next handler turn with no delay.
        	sweepAngle = sweepAngle + 24.000002f;
            if (sweepAngle<=360) {
                handler.post(animationRunnable);
            }
        }
    };
	public Paint paint;
		
    public PieChartDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setDither(true);
	    
	    setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

    public boolean getIsOpen() {
    	return open;
    }
    
    public Point getSource() {
    	return source;
    }
    
    public Constants.DataType getType() {
    	return type;
    }
    
	@Override
	public void onDraw(Canvas canvas) {
			    		
        ItemListHolder holder = DataManager.getInstance(getContext()).getChartFor(type);
        if (holder==null) {
        	return;
        }        
        if (holder.items==null) {
        	return;
        }
        int count = holder.items.length;
        // Each row is a third of ten twelfths of the height in integer math: height 1200 gives
        // 1000/3 = 333.
        int itemHeight = getHeight()*10/12/3;
        chartRect.left = getWidth()/12;
        chartRect.right = getWidth()*11/12;
        // The 40 pixels kept under the list fit the 40-pixel triangle below chartRect.bottom; rows
        // then stack upward, so with no items top equals bottom.
        chartRect.bottom = getHeight()-40-getResources()
                .getDimensionPixelSize(R.dimen.graph_height_of_header);
        chartRect.top = chartRect.bottom-itemHeight*count;
        
    	paint.setColor(ContextCompat.getColor(getContext(), R.color.menu_bg_color));
        backgroundRect.set(chartRect);
        canvas.drawRoundRect(backgroundRect, 10, 10, paint);        
        
        float total = 0;
        for (int i=0; i<holder.items.length; i++) {
        	total = total + holder.items[i].value;
        }
        // A near-zero total becomes 1 so the percentages and angles below never divide by zero;
        // percentages then equal value times 100.
        if (Math.abs(total)<0.001f) {
        	total = 1;
        }
        
        // Wedge side is the smaller of a quarter of the chart width and the list height split into
        // count+1 parts; count+1 keeps the divisor at least 1.
        int sliceSize = Math.min((chartRect.right-chartRect.left)/4, 
        			             (chartRect.bottom-chartRect.top)/(count+1));
        int top = 0;
        
        for (int i=0; i<count; i++) {

        	paint.setColor(ContextCompat.getColor(getContext(), R.color.standard_background));        	
            // Text starts at 2/7 of the chart width, clear of the wedge column on the left.
            backgroundRect.left = chartRect.left + 2*(chartRect.right-chartRect.left)/7f;
            backgroundRect.top  = chartRect.top + top;
            backgroundRect.right = chartRect.right-10;
            backgroundRect.bottom = backgroundRect.top + itemHeight;
                    	        	
            paint.setTextSize(itemHeight/10f);
        	paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));        	
        	paint.setColor(ContextCompat.getColor(getContext(), R.color.white));        	
                            	
        	String title;
        	String info;
        	        	
        	// Insulin pen users see only a per-day average; others also get each item's percentage
        	// of the total.
        	if (type==Constants.DataType.PIE_CHART_INSULIN) {
        		if (DataManager.getInstance(getContext()).stats.usesPen) {
        			info = String.format(Locale.getDefault(), "%.1f ", (holder.items[i].value/Constants.numberOfDays))+
        					getResources().getText(R.string.units_per_day);
        			title = AppHelper.getDisplayName(getContext(), holder.items[i].name).toUpperCase(Locale.getDefault());
        		} else {
        			info = String.format(Locale.getDefault(), "%.1f U (%.0f%%)", 
                    		(holder.items[i].value/Constants.numberOfDays), 
                    		(holder.items[i].value*100f/total));
	        		title = (getResources().getText(R.string.average_daily)+" "+
	        				AppHelper.getDisplayName(getContext(), holder.items[i].name)).toUpperCase(Locale.getDefault());
        		}
            } else {
            	// Other chart types show the percentage first and the raw value as a count.
            	info = String.format(Locale.getDefault(), 
            			"%.0f%% (%.0f " + getResources().getString(R.string.values) + ")", 
            			holder.items[i].value*100f/total, holder.items[i].value);
            	title = AppHelper.getDisplayName(getContext(), holder.items[i].name).toUpperCase(Locale.getDefault());
            }        	
            
        	// The title sits above the row's midline and the info line below it, each offset by
        	// half its text size plus 10 pixels.
        	canvas.drawText(title, 
        		backgroundRect.left+10, 
				backgroundRect.top+(backgroundRect.bottom-backgroundRect.top)/2f-paint.getTextSize()/2f-10,
				paint);
        	
        	paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        	paint.setTextSize(itemHeight/7f);

            canvas.drawText(info, 
            		    backgroundRect.left+10, 
        				backgroundRect.top+(backgroundRect.bottom-backgroundRect.top)/2f+
        				paint.getTextSize()/2f+10, 
        				paint);
        		                
			sliceRect.left = chartRect.left + 10;
			sliceRect.top = backgroundRect.top + (itemHeight-sliceSize)/2f-10;
			sliceRect.right = sliceRect.left + sliceSize;
			sliceRect.bottom = sliceRect.top + sliceSize;
			
            paint.setStyle(Paint.Style.FILL);            
            paint.setColor(holder.items[i].color); 
            // An item of 30 out of 120 has a 90-degree share, so its wedge grows with sweepAngle
            // until that reaches 90, then stays.
            float degree = Math.min(sweepAngle, holder.items[i].value/total*360);            
            canvas.drawArc(sliceRect, 0, degree, true, paint);            
            // The same arc is stroked in white, 4 pixels wide, to outline it; style is reset to
            // FILL for the next row.
            paint.setStyle(Paint.Style.STROKE);                
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(4);
            canvas.drawArc(sliceRect, 0, degree, true, paint);
            paint.setStyle(Paint.Style.FILL);            
                                                                                            
			top = top + itemHeight;
		}
        
        paint.setColor(ContextCompat.getColor(getContext(), R.color.menu_bg_color));
        
        
        int x;
        // Pointer x is the center of one of three equal columns: width/6 for BG, width/2 for CGM,
        // 5*width/6 otherwise; a 600-wide view gives 100, 300 or 500.
        if (getType() == Constants.DataType.PIE_CHART_BG) {
        	x = getWidth()*(2-1)/(2*3);        	
        } else if (getType() == Constants.DataType.PIE_CHART_CGM) {
        	x = getWidth()*3/(2*3); 
        } else {            
            x = getWidth()*(2*3-1)/(2*3);  
	    }        
        // The triangle is 80 wide with its tip 40 pixels below chartRect.bottom, pointing down.
        AppHelper.drawTriangle(canvas, x-40, chartRect.bottom, x+40, chartRect.bottom, x, chartRect.bottom+40, paint);                      
	}
	
	public void setIsOpen(boolean opened) {
		open = opened;
	}
	
	public void setSourceCoord(Point coord) {
		// Resetting the sweep makes the wedges start empty on the next draw.
		sweepAngle = 0;
		source = coord;		
	}
	
	public void setType(Constants.DataType dataType) {
		type = dataType;
	}
}
