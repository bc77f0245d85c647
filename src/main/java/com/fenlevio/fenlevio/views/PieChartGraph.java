/*
 * Animated pie chart view for one DataType. animationTask loads the chart for `type` from
 * DataManager, works out the slice angles for the current sweep, invalidates, and reposts itself
 * on the handler until the sweep completes. onDraw then paints a gray halo, a white backing disc,
 * and either the visible slices or a gray disc. computeBounds fills bounds, diameter and gradient,
 * which onDraw needs; animationTask calls it on every run. Local broadcasts on the
 * newDataReceivedFromServer action restart the animation, hide details or refresh the bounds, and
 * a click toggles details and broadcasts showPieDetails.
 */
package com.fenlevio.fenlevio.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlevio.fenlevio.R;

import app.clinic.core.data.ChartPoint;
import app.constants.Constants.DataType;
import app.clinic.model.DataManager;
import app.clinic.model.ItemListHolder;

public class PieChartGraph extends View
{
	public static final int initialValue = 0;

	public Paint paint;
	public ItemListHolder pieData;

	/**
	 * Sweep fraction, grown by animationTask in steps of 0.066666667. Nothing in this class resets
	 * it, so once it passes 1 every later run treats the sweep as complete.
	 */
	public float progress;

	public Boolean finished = false;
	/**
	 * Per item, x is the start angle and y the end angle of its arc in degrees, in drawArc terms.
	 * animationTask sizes and fills it, and onDraw reads it together with sliceVisible at the same
	 * index.
	 */
	public PointF[] sliceAngles;
	public boolean[] sliceVisible;
	/**
	 * Degrees revealed so far, equal to progress times 360. A slice shows only where its angles
	 * lie at or above 360 minus this value.
	 */
	public float sweepAngle = 0;
	public final Handler handler;
	public DataType type = null;
	/**
	 * When true, onDraw paints the gray disc instead of slices. performClick toggles it;
	 * startAnimation and the hidePieDetails command clear it.
	 */
	public Boolean detailsShown = false;

	/**
	 * Square pie area centred in the view, filled by computeBounds.
	 */
	public final Rect bounds = new Rect(0, 0 , 0, 0);
	public RadialGradient gradient;
	/**
	 * Equal to 1.2 times the bounds width; half of it is the radius of the gray halo and its
	 * gradient.
	 */
	public float diameter;
	/**
	 * Cleared by startAnimation when skipAnimation is set. Nothing here sets it back, so from then
	 * on every run draws the full sweep at once.
	 */
	public boolean animating = true;

	public PieChartGraph(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setDither(true);

		this.progress = 0;

		this.finished = false;
		this.handler = new Handler();
	}

	/**
	 * Posts animationTask to the view's handler. With skipAnimation, the next run takes progress
	 * as 1 and draws the whole pie in a single step.
	 */
	public static void startAnimation(PieChartGraph pie, boolean skipAnimation)
	{
                if (skipAnimation)
                {
                        pie.animating = false;
                }

		pie.detailsShown = false;
		pie.handler.post(pie.animationTask);
	}

	/**
	 * Worked example: a 400 by 300 view with a 10 px padding resource gives radius 150 - 20 = 130
	 * and centre (200,150). Bounds are then 70,20 to 330,280, diameter is 312, and the halo radius
	 * is 156.
	 */
	public final boolean computeBounds()
	{
		int pieCenterX = (int) (this.getWidth() / 2.0f);
		int pieCenterY = (int) (this.getHeight() / 2.0f);

                // Half a side truncates to 0 when that side is under 2 px, as before layout.
                // Returning false makes animationTask skip the frame and stop reposting.
                if (pieCenterX == 0 || pieCenterY == 0)
                {
                         return false;
                }

		// take the shortest dimension
		float pieRadius = Math.min(this.getHeight(), this.getWidth()) / 2.0f - (2.0f * this.getResources().getDimensionPixelSize(R.dimen.pie_chart_circle_padding));
		this.bounds.left = (int) (pieCenterX - pieRadius);
		this.bounds.top = (int) (pieCenterY - pieRadius);
		this.bounds.right = (int) (pieCenterX + pieRadius);
		this.bounds.bottom = (int) (pieCenterY + pieRadius);

		this.diameter = 1.2f * this.bounds.width();
		
		// The gradient runs from gray at the centre to transparent at the halo edge. It is rebuilt
		// only for a positive size, so padding larger than the radius keeps the previous gradient.
		if (this.bounds.width() > 0 && this.bounds.height() > 0) {
			this.gradient = new RadialGradient(this.bounds.left + this.bounds.width() / 2.0f, this.bounds.top + this.bounds.height() / 2.0f, this.diameter / 2.0f, Color.GRAY, 0, Shader.TileMode.MIRROR);	
		}

                return true;
	}

	/**
	 * The piechart and hidePieDetails commands act only when the message names this view's type,
	 * so several pies can share one broadcast. The refreshPies command applies to every pie.
	 */
	public final BroadcastReceiver dataReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String command = intent.getStringExtra("command");

			if (command.compareTo("piechart") == 0)
			{
				String dataType = intent.getStringExtra("message");

				if (dataType.compareTo("bg") == 0 && type == DataType.PIE_CHART_BG)
					startAnimation(PieChartGraph.this, false);

				if (dataType.compareTo("cgm") == 0 && type == DataType.PIE_CHART_CGM)
					startAnimation(PieChartGraph.this, false);

				if (dataType.compareTo("insulin") == 0 && type == DataType.PIE_CHART_INSULIN)
					startAnimation(PieChartGraph.this, false);
			}
			if (command.compareTo("hidePieDetails") == 0)
			{
				String dataType = intent.getStringExtra("message");

				if (dataType.compareTo("bg") == 0 && type == DataType.PIE_CHART_BG)
				{
					PieChartGraph.this.detailsShown = false;
					PieChartGraph.this.postInvalidate();
				}
				if (dataType.compareTo("cgm") == 0 && type == DataType.PIE_CHART_CGM)
				{
					PieChartGraph.this.detailsShown = false;
					PieChartGraph.this.postInvalidate();
				}
				if (dataType.compareTo("insulin") == 0 && type == DataType.PIE_CHART_INSULIN)
				{
					PieChartGraph.this.detailsShown = false;
					PieChartGraph.this.postInvalidate();
				}
			}

			if (command.compareTo("refreshPies") == 0)
			{
                            PieChartGraph.this.computeBounds();
                            PieChartGraph.this.postInvalidate();
			}
		}
	};

	@Override
	public void onAttachedToWindow ()
	{
		super.onAttachedToWindow();

		// The receiver is registered only while attached, so commands sent while detached are not
		// seen. The posted run draws nothing new if the view has no size yet, and it then does not
		// repost.
		LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(this.dataReceiver, new IntentFilter("newDataReceivedFromServer"));
		this.handler.post(this.animationTask);
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(this.dataReceiver);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setTextSize(this.getResources().getDimension(R.dimen.graph_header_font_size));

		// Halo drawn with the radial gradient, 20 percent wider than the pie itself.
		if (this.bounds.width() > 0 && this.bounds.height() > 0) {
			this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
			this.paint.setShader(this.gradient);
			canvas.drawCircle(this.bounds.left + (this.bounds.right - this.bounds.left) / 2.0f, this.bounds.top+ (this.bounds.bottom - this.bounds.top) / 2.0f, this.diameter / 2.0f, this.paint);	
		}
		
		this.paint.setShader(null);
		this.paint.setColor(Color.WHITE);
		
		// draw a white circle behind the pie
		canvas.drawCircle(this.bounds.left + (this.bounds.right - this.bounds.left) / 2.0f, this.bounds.top+ (this.bounds.bottom - this.bounds.top) / 2.0f, (this.bounds.right - this.bounds.left) / 2.0f + this.getResources().getDimensionPixelSize(R.dimen.pie_chart_circle_padding), this.paint);


		// no data or no points
		boolean drawNoData = (this.pieData == null || this.pieData.items == null);

		// Details mode reuses the no-data disc, hiding the slices until it is toggled off.
		if (this.detailsShown)
		{
			drawNoData = true;
		}
		else
		{
			if (!drawNoData)
			{
				// check for all values being zero
				boolean allZero = true;

				for (ChartPoint point : this.pieData.items)
				{
					if (point.value > 0)
					{
						allZero = false;
						break;
					}
				}

				drawNoData = allZero;
			}
		}

		if (drawNoData)
		{
			this.paint.setColor(Color.GRAY);
			canvas.drawCircle(this.bounds.left + (this.bounds.right - this.bounds.left) / 2.0f, this.bounds.top+ (this.bounds.bottom - this.bounds.top) / 2.0f, (this.bounds.right - this.bounds.left) / 2.0f - this.getResources().getDimensionPixelSize(R.dimen.pie_chart_stroke_width), this.paint);
		}
		else
		{
			// sliceVisible and sliceAngles are indexed by item position. They match pieData.items
			// because animationTask assigns pieData and sizes both arrays in the same run.
			this.arcBounds.set(this.bounds);

			for (int i = 0; i < this.pieData.items.length; i++)
			{
				if (this.sliceVisible[i])
				{
					this.paint.setStyle(Paint.Style.FILL);
					this.paint.setColor(this.pieData.items[i].color);
					// Each slice is filled in its own color, then stroked in white over the same
					// wedge. This leaves a white line of stroke width between neighbouring slices
					// and along the centre edges.
					canvas.drawArc(this.arcBounds, this.sliceAngles[i].x, this.sliceAngles[i].y - this.sliceAngles[i].x, true, this.paint);
					this.paint.setStyle(Paint.Style.STROKE);
					this.paint.setStrokeWidth(this.getResources().getDimensionPixelSize(R.dimen.pie_chart_stroke_width));
					this.paint.setColor(Color.WHITE);
					canvas.drawArc(this.arcBounds, this.sliceAngles[i].x, this.sliceAngles[i].y - this.sliceAngles[i].x, true, this.paint);
				}
			}
		}
		
	}

	public final RectF arcBounds = new RectF();

	public final Runnable animationTask = new Runnable()
	{
		@Override
		public void run()
		{
			boolean doLoop = false;
                        if (PieChartGraph.this.computeBounds())
                        {
                            if (PieChartGraph.this.type != null)
                            {
                                    // The chart is fetched again on every run. Every slice is
                                    // reset to invisible with a zero arc before its angles are
                                    // recomputed below.
                                    PieChartGraph.this.pieData = DataManager.getInstance(getContext()).getChartFor(PieChartGraph.this.type);

                                    if (PieChartGraph.this.pieData != null && PieChartGraph.this.pieData.items != null)
                                    {
                                    	if (PieChartGraph.this.sliceAngles == null || PieChartGraph.this.sliceAngles.length != PieChartGraph.this.pieData.items.length) {
                                    		PieChartGraph.this.sliceAngles = new PointF[PieChartGraph.this.pieData.items.length];
                                            PieChartGraph.this.sliceVisible = new boolean[PieChartGraph.this.pieData.items.length];
                                    	}

                                        for (int i = 0; i < PieChartGraph.this.pieData.items.length; i++)
                                        {
                                                PieChartGraph.this.sliceAngles[i] = new PointF(0.0f, 0.0f);
                                                PieChartGraph.this.sliceVisible[i] = false;
                                        }
                                    }
                            }

                            // About fifteen runs take progress from 0 to 1, and each run is posted
                            // straight back to the handler.
                            PieChartGraph.this.progress += 0.066666667f;

                            float progress = PieChartGraph.this.progress;
                            if (!PieChartGraph.this.animating)
                                    progress = 1.0f;

                            if (progress >= 1.0f)
                            {
                                    progress = 1.0f;
                                    PieChartGraph.this.finished = true;
                            }

                            PieChartGraph.this.sweepAngle = progress * 360.f;

                            if (PieChartGraph.this.pieData != null && PieChartGraph.this.pieData.items != null)
                            {
                                    float sum = 0;

                                    for (int i=0; i<PieChartGraph.this.pieData.items.length; i++)
                                            sum += PieChartGraph.this.pieData.items[i].value;
                                    // A sum near zero clears finished, but the sweep check just
                                    // below sets it again once the sweep reaches 360.
                                    if (Math.abs(sum) < 0.001f)
                                            PieChartGraph.this.finished = false;

                                    if (360.f <= PieChartGraph.this.sweepAngle)
                                            PieChartGraph.this.finished = true;

                                    // Slices are laid counter-clockwise from 360 degrees: each one
                                    // ends at `current` and spans its share of 360. `current`
                                    // moves down only past visible slices. Example with values 1
                                    // and 3 at sweep 180: slice 0 gets 270 to 360, and slice 1
                                    // would span 0 to 270 but is clipped to 180 to 270.
                                    float current = 360.f;

                                    if (PieChartGraph.this.pieData.items.length > 0)
                                    {
                                            PieChartGraph.this.sliceAngles[0].x = 360.f;
                                            PieChartGraph.this.sliceAngles[0].y = 360.f;
                                    }

                                    for (int i=0; i<PieChartGraph.this.pieData.items.length; i++)
                                    {
                                    	PieChartGraph.this.sliceAngles[i].y = current;
                                            // A slice is hidden while its end lies below the
                                            // revealed range, or when its value is near zero.
                                            if (PieChartGraph.this.sliceAngles[i].y < (360.f - PieChartGraph.this.sweepAngle)
                                                            || (Math.abs(PieChartGraph.this.pieData.items[i].value) < 0.001f))
                                            {
                                                    PieChartGraph.this.sliceVisible[i] = false;
                                            }
                                            else
                                            {
                                                    float percent = 0.f;
                                                    if (sum > 0.0f)
                                                            percent = PieChartGraph.this.pieData.items[i].value / sum;
                                                    PieChartGraph.this.sliceAngles[i].x = PieChartGraph.this.sliceAngles[i].y - 360.f * percent;

                                                    // A slice is hidden when its arc would be empty or
                                                    // reversed, as happens for a negative value or a sum
                                                    // that is not positive.
                                                    if (PieChartGraph.this.sliceAngles[i].y <= PieChartGraph.this.sliceAngles[i].x)
                                                    {
                                                            PieChartGraph.this.sliceVisible[i] = false;
                                                    }
                                                    else
                                                    {
                                                            // Clips the start of a partly revealed slice to the
                                                            // edge of the sweep.
                                                            if (360.f - PieChartGraph.this.sweepAngle > PieChartGraph.this.sliceAngles[i].x)
                                                            	PieChartGraph.this.sliceAngles[i].x = 360.f - PieChartGraph.this.sweepAngle;
                                                            PieChartGraph.this.sliceVisible[i] = true;
                                                            current = PieChartGraph.this.sliceAngles[i].y - 360.f * percent;
                                                    }
                                            }
                                    }
                                    // Checks the raw field, which ends the loop even when
                                    // `animating` has forced the local progress to 1.
                                    if (PieChartGraph.this.progress >= 1.0f)
                                            PieChartGraph.this.finished = true;
                                    if (PieChartGraph.this.finished == false)
                                            doLoop = true;
                            }
                        }

			// Invalidates even when bounds or data are missing; only an unfinished animation with
			// data reposts itself.
			PieChartGraph.this.invalidate();
			if (doLoop)
				PieChartGraph.this.handler.post(this);
		}
	};

	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning true for every event keeps the whole gesture coming to this view, so ACTION_UP
		// arrives. A click counts only if the finger lifts inside the view.
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			int x = (int) event.getX();
			int y = (int) event.getY();

			// touch coordinates are relative to this view
			if (new Rect(0, 0, this.getWidth(), this.getHeight()).contains(x, y))
                        {
                                performClick();
                        }
			}
		return true;
	}

        /**
         * Toggles detailsShown and broadcasts showPieDetails. The extras carry left, top, width
         * and height relative to the parent, the on-screen location, and the type.
         */
        @Override
        public boolean performClick()
        {
                super.performClick();

                this.detailsShown = !this.detailsShown;

		Intent data = new Intent("showPieDetails");

		int viewLocation[] = new int[2]; 
                this.getLocationOnScreen(viewLocation);
		int positionInWindow[] = { this.getLeft(), this.getTop(), this.getWidth(), this.getHeight() };
				
		data.putExtra("command", "showPieDetails");
		data.putExtra("positionInWindow", positionInWindow);
		data.putExtra("viewLocationOnScreen", viewLocation);
		data.putExtra("type", this.type);
		
		LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(data);
		
		postInvalidate();
                return true;
        }

	/**
	 * If DataManager has no chart for the type yet, requests it and starts no animation. Otherwise
	 * starts with skipAnimation, so the pie appears complete.
	 */
	public void setType(DataType dataType)
	{
		this.type = dataType;

		if (DataManager.getInstance(this.getContext()).getChartFor(PieChartGraph.this.type) == null)
			DataManager.getInstance(this.getContext()).requestData(type);
		else
			startAnimation(this, true);
	}

}
