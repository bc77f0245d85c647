/*
 * Custom view that shows two graphs of a day, a scatter of timestamped readings and a percentile
 * band chart built from profile data, which slide past each other horizontally inside one graph
 * area under a header. renderBitmaps draws each graph once into a cached bitmap from DataManager
 * data, and onDraw blits both at mScrollOffset, then adds the header, separators, axes and labels.
 * A local broadcast receiver, registered only while attached, triggers re-rendering or new data
 * requests. A Handler-posted runnable ticks every 20 ms to advance the slide or the y-axis strip
 * animation, and onTouchEvent starts those animations or sends broadcasts.
 */
package com.fenlevio.fenlevio.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlevio.fenlevio.R;

import app.clinic.core.data.DataEvent;
import app.clinic.model.DataManager;
import app.clinic.data.model.ProfileSetting;
import app.clinic.model.UserProfile;

import java.util.ArrayList;
import java.util.Locale;
import common.util.helper.AppHelper;

public class StandardDayGraph extends View {

	/**
	 * Shared by renderBitmaps and onDraw; each step sets the colour, style, text size or shader it
	 * relies on, while attributes that are never reset, such as stroke width and anti-aliasing,
	 * carry over into later steps.
	 */
	public Paint 			mPaint;
	/**
	 * While true the animator keeps re-posting itself even with no slide or strip animation;
	 * renderBitmaps clears it once readings have been plotted.
	 */
	public Boolean 		mGlucoseDirty = false;
	/**
	 * True while the animator moves mScrollOffset toward mScrollLimit.
	 */
	public Boolean 		mScrolling = false;
	/**
	 * Pixels added to mScrollOffset per 20 ms tick; startSwipe sets it to plus or minus a tenth of
	 * the view width, so a slide takes about ten ticks, e.g. 108 px per tick on a 1080 px wide
	 * view.
	 */
	public float 			mScrollVelocity = 0.0f;
	/**
	 * Horizontal pixel position of the wave bitmap; the readings bitmap is drawn one view width to
	 * its left while this is zero or more and one width to its right while it is negative. At 0
	 * the wave bitmap fills the graph area, at plus or minus the width the readings bitmap does.
	 */
	public float 			mScrollOffset = 1.0f;
	/**
	 * Target offset of the current slide; the animator snaps to it once it has been passed.
	 */
	public float 			mScrollLimit = 0.0f;
	/**
	 * Decoded once in the constructor; its bounds, set in onDraw, also serve as the tap target in
	 * onTouchEvent.
	 */
	public BitmapDrawable  mInfoIcon;
	public int  			mInfoIconHeight;
	public int  			mInfoIconWidth;
	/**
	 * Height of the header band above the graph area; read through getResources() in a field
	 * initializer, which runs after the View constructor, so resources are already available.
	 */
	public final int       mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.graph_height_of_header);
	public final static int DEFAULT_INDEX = 0;
	/**
	 * Touch-down position, compared with the ACTION_UP position to detect drags longer than 10 px.
	 */
	public float mTouchDownY = 0.0f;
	public float mTouchDownX = 0.0f;
	public Bitmap mGlucoseBitmap = null;
	public Bitmap mWaveBitmap = null;
	/**
	 * True when the resting offset is 0, i.e. the wave bitmap is on screen; flipped at the start
	 * of each slide rather than at its end, and it decides which header label is the tap target.
	 */
	public boolean mShowingStandard = true;
	/**
	 * Records which end the y-axis strip last settled at: true after mPageProgress reached 1
	 * (strip shown), false after it reached 0; it picks the arrow direction and the step used on
	 * the next tap.
	 */
	public boolean mWaveOnRight = true;
	/**
	 * Fraction of the y-axis strip that is on screen; onDraw shifts the strip left by mYAxisWidth
	 * times (1 - progress), e.g. 0.5 with a 100 px strip gives -50 px.
	 */
	public float mPageProgress = 1.0f;
	/**
	 * True while the animator adds mAnimationStep to mPageProgress; a running slide takes
	 * precedence, so the strip only moves once mScrolling is false.
	 */
	public boolean mAnimatingEdge = false;
	/**
	 * Set to -0.1 or +0.1 by a tap on the strip, so the strip moves out or in over about ten
	 * ticks.
	 */
	public float mAnimationStep = 0.0f;
	/**
	 * Y-axis strip width computed in each onDraw and reused by onTouchEvent as the tap zone; 0
	 * until the first draw.
	 */
	public float mYAxisWidth = 0.0f;
	/**
	 * Tap target for the graph toggle, rebuilt in every onDraw around the header-coloured label;
	 * null until the first draw, which onTouchEvent checks for.
	 */
	public Rect mToggleBounds = null;

	/**
	 * Listens while attached for the "newDataReceivedFromServer" action and dispatches on its
	 * "command" extra: "std_day" re-renders only the readings bitmap, "wave_data" only the wave
	 * bitmap, and "span_updated" asks DataManager for both data sets again; other commands are
	 * ignored.
	 */
	public final BroadcastReceiver commandReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String command = intent.getStringExtra("command");
			if (command.compareTo("std_day") == 0)
			{
				renderBitmaps(true, false);
			}
			else if (command.compareTo("wave_data") == 0)
			{
				renderBitmaps(false, true);
			}
			else if (command.compareTo("span_updated") == 0)
			{
				DataManager.getInstance(StandardDayGraph.this.getContext()).requestAverageDay();
				DataManager.getInstance(StandardDayGraph.this.getContext()).requestWaveData();
			}
		}
	};

	/**
	 * Decodes the info icon once and reads its size from dimensions, so onDraw only has to set its
	 * bounds.
	 */
	public StandardDayGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		
		// Load the info icon and its size
        Resources r = getResources();
        Bitmap infoBitmap = BitmapFactory.decodeResource(r, R.drawable.infobutton);
        mInfoIcon = new BitmapDrawable(r, infoBitmap);
        mInfoIconHeight = r.getDimensionPixelSize(R.dimen.info_button_height);
        mInfoIconWidth = r.getDimensionPixelSize(R.dimen.info_button_width);		
	}

	/**
	 * Starts a one-page slide from wherever the current page rests; toLeft makes the offset grow
	 * (content moves right), otherwise it shrinks. With width 1080 on the wave page, toLeft runs 0
	 * to 1080 at +108 per tick, bringing the readings bitmap in from the left; from the readings
	 * page it starts at -1080, where the readings bitmap is still drawn at x 0, so the visible
	 * page does not jump as the wave comes in from the left.
	 */
	public final void startSwipe(boolean toLeft)
	{
		if (toLeft)
		{
			if (mShowingStandard)
			{
				mScrollOffset = 0.0f;
				mScrollLimit = getWidth();
			}
			else
			{
				mScrollOffset = -getWidth();
				mScrollLimit = 0.0f;
			}
			// Flipped before the animation runs, so a swipe during a slide restarts from the new
			// page's resting position.
			mShowingStandard = !mShowingStandard;
			mScrollVelocity = (float)getWidth() / 10.0f;
		}
		else
		{
			if (mShowingStandard)
			{
				mScrollOffset = 0.0f;
				mScrollLimit = -getWidth();
			}
			else
			{
				mScrollOffset = getWidth();
				mScrollLimit = 0.0f;
			}
			mShowingStandard = !mShowingStandard;
			mScrollVelocity = -(float)getWidth() / 10.0f;
		}
    	mScrolling = true;
    	// Removing pending callbacks first keeps a single animator chain, so ticks and speed are
    	// not doubled.
    	handler.removeCallbacks(mAnimator);
    	handler.post(mAnimator);
	}

	/**
	 * Created with the constructing thread's looper; every animator tick is posted through it.
	 */
	public final Handler handler = new Handler();
	/**
	 * Animation tick: invalidates, then either ends the chain when nothing is active or advances
	 * one step and re-posts itself 20 ms later. A slide is advanced before the y-axis strip, which
	 * waits until mScrolling clears.
	 */
	public final Runnable mAnimator = new Runnable() {
		@Override
		public void run() {
			invalidate();
			// No repost here, so the chain stops after this last redraw; removeCallbacks also
			// drops any tick still pending.
			if (!mGlucoseDirty && !mScrolling && !mAnimatingEdge)
			{
				handler.removeCallbacks(mAnimator);
			}
			else
			{
				if (mScrolling)
				{
					mScrollOffset += mScrollVelocity;
					// The slide stops only once the offset has passed the limit and is then
					// snapped back, so when the steps land exactly on the limit one more tick
					// runs, e.g. 10 x 108 reaches 1080 and the eleventh tick clamps 1188 to 1080.
					if ((mScrollVelocity < 0.0f) && (mScrollOffset < mScrollLimit))
					{
						mScrollOffset = mScrollLimit;
						mScrolling = false;
					}
					if ((mScrollVelocity > 0.0f) && (mScrollOffset > mScrollLimit))
					{
						mScrollOffset = mScrollLimit;
						mScrolling = false;
					}
					handler.postDelayed(mAnimator, 20);
				}
				else
				{
					if (mAnimatingEdge)
					{
						mPageProgress += mAnimationStep;
						// Clamping with <= and >= absorbs float drift from repeated 0.1 steps, and
						// the end that was reached records which side the strip settled on.
						if (mPageProgress <= 0.0f)
						{
							mPageProgress = 0.0f;
							mAnimatingEdge = false;
							mWaveOnRight = false;
						}
						else if (mPageProgress >= 1.0f)
						{
							mPageProgress = 1.0f;
							mAnimatingEdge = false;
							mWaveOnRight = true;
						}
						handler.postDelayed(mAnimator, 20);
					}
					else
					{
						// Only mGlucoseDirty keeps the chain alive here; nothing moves, but the
						// view is redrawn every 20 ms.
						handler.postDelayed(mAnimator, 20);
					}
				}
			}
		}
	};

	/**
	 * Redraws the requested cached bitmaps at the size of the graph area and restarts the animator
	 * so the result shows. Both bitmaps share one size: the view size minus a text padding in
	 * landscape, or minus the info bar and header plus one separator width in portrait.
	 */
	public final void renderBitmaps(boolean doGlucose, boolean doWave)
	{
		Resources r = getResources();
		int sepWidth = r.getDimensionPixelSize(R.dimen.report_fragment_separator_width);
		int padding = r.getDimensionPixelOffset(R.dimen.graph_header_text_padding);
		int infoBarHeight = r.getDimensionPixelSize(R.dimen.graph_infobar_height);

		int glucoseHeight = getHeight();
		if (r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			glucoseHeight -= padding;
		}
		else
		{
			glucoseHeight -= (infoBarHeight + this.mHeaderHeight - sepWidth);
		}		
		int glucoseWidth = getWidth();

		// Bitmaps can only be created with a positive size
		if ((glucoseWidth <= 0) || (glucoseHeight <= 0))
		{
			// Returning here, e.g. before layout when a size is 0, also skips the invalidate at
			// the end; onDraw calls back in while a bitmap is still null.
			return;
		}
		
		// Render the glucose graph
		if (doGlucose)
		{
			// Fractions of the graph height handed to drawTargetRange for the target band; a new
			// bitmap is allocated on every call, replacing the previous one.
			float level = DataManager.getInstance(this.getContext()).getRelativeLevel();
			float threshold = DataManager.getInstance(this.getContext()).getProgressFraction();
			mGlucoseBitmap = Bitmap.createBitmap(glucoseWidth, glucoseHeight, Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(mGlucoseBitmap);
			mPaint.setColor(Color.WHITE);
			mPaint.setStyle(Style.FILL);
			bitmapCanvas.drawRect(0, 0, glucoseWidth, glucoseHeight, mPaint);
			AppHelper.drawTargetRange(getContext(), bitmapCanvas, glucoseWidth, glucoseHeight, 0, 0, mPaint, level, threshold);

			// Get the daily average if there is one
			DataEvent[] average = DataManager.getInstance(this.getContext()).readings;

			// Plot the points
			ArrayList<DataEvent> manualPoints = new ArrayList<DataEvent>();
			// The manual-reading radius is the width divided by a resource divider and halved, and
			// the CGM radius is that divided by a second divider; e.g. width 1000 and divider 50
			// give 10 px, and a second divider of 2 gives 5 px.
			float regularR;
			float cgmR;
			TypedValue typedValue = new TypedValue();
			getResources().getValue(R.dimen.graph_insulin_manual_value_size_divider, typedValue, true);
			regularR = glucoseWidth / typedValue.getFloat() / 2.0f;
			getResources().getValue(R.dimen.graph_insulin_cgm_size_divider_from_manual, typedValue, true);
			cgmR = regularR / typedValue.getFloat();
			// With no readings the bitmap keeps only its background and target band, and
			// mGlucoseDirty stays as it was.
			if (average != null)
			{
				// Top of the vertical scale, chosen by the unit setting; values map linearly from
				// 0 at the bottom to this value at the top.
				float maxGlucose = DataManager.getInstance(getContext()).instance.stats.useMmolUnits
						? 20.0f : 360.32f;
				mPaint.setColor(Color.WHITE);
				mPaint.setStyle(Paint.Style.FILL);
				// Capped marker is three radii wide and two tall; CGM points use a third of each.
				float cappedWidth = 3 * regularR;
				float cappedHeight = 2 * regularR;
				Bitmap cappedTop = BitmapFactory.decodeResource(getResources(), R.drawable.capped_glucose_top);
				BitmapDrawable cappedDrawable = new BitmapDrawable(getResources(), cappedTop);
				for (DataEvent point : average)
				{
					if (point.isHidden)
					{
						continue;
					}
					// Timestamp is taken as seconds into the day: x = width * t / 86400, so t =
					// 43200 on a 1000 px bitmap gives x = 500. y inverts the value: 10 with a
					// scale top of 20 on a 400 px bitmap gives (20 - 10) * 400 / 20 = 200.
					float x = glucoseWidth * point.timestamp / 86400.0f + 0.0f;
					float y = (maxGlucose - (float)point.value) * glucoseHeight / maxGlucose + 0.0f;
					float xrad = cappedWidth;
					float yrad = cappedHeight;
					if (point.isCgm)
					{
						xrad = cappedWidth / 3.0f;
						yrad = cappedHeight / 3.0f;
					}
					boolean isCapped = false;
					// A marker that would stick out above the top, including any value over
					// maxGlucose, which gives a negative y, is pinned to the top edge and drawn as
					// the capped image instead of a circle, in a box xrad wide and yrad tall
					// starting at y = 0.
					if (y - yrad < 0.0f)
					{
						y = 0.0f + yrad;
						isCapped = true;
					}
					if (isCapped)
					{
						cappedDrawable.setBounds((int)(x - xrad/2.0f), (int)(y - yrad),
								(int)(x  + xrad/2.0f), (int)(y));
						cappedDrawable.draw(bitmapCanvas);
					}
					else
					{
						// CGM points are drawn at once, while manual points are collected and
						// drawn in a second pass so they sit on top of every CGM dot; capped
						// manual points are never collected, since the image already stands for
						// them.
						if (point.isCgm)
						{
							// Colour choice: below getLevel, above getThreshold, otherwise within;
							// values equal to either bound count as within.
							if (point.value < DataManager.getInstance(getContext()).getLevel())
							{
								mPaint.setColor(getResources().getColor(R.color.glucose_point_below_goal));
							}
							else if (point.value > DataManager.getInstance(getContext()).getThreshold())
							{
								mPaint.setColor(getResources().getColor(R.color.glucose_point_above_goal));
							}
							else
							{
								mPaint.setColor(getResources().getColor(R.color.glucose_point_within_goal));
							}
							bitmapCanvas.drawCircle(x, y, cgmR, mPaint);
						}
						else
						{
							manualPoints.add(point);
						}
					}
				}

				// Plot the manual points only
				for (DataEvent point : manualPoints)
				{
					// No capping check is needed here because only uncapped points were collected;
					// these use the larger regularR.
					float x = glucoseWidth * point.timestamp / 86400.0f + 0.0f;
					float y = (maxGlucose - (float)point.value) * glucoseHeight / maxGlucose + 0.0f;
					mPaint.setStyle(Paint.Style.FILL);
					if (point.value < DataManager.getInstance(getContext()).getLevel())
					{
						mPaint.setColor(getResources().getColor(R.color.glucose_point_below_goal));
					}
					else if (point.value > DataManager.getInstance(getContext()).getThreshold())
					{
						mPaint.setColor(getResources().getColor(R.color.glucose_point_above_goal));
					}
					else
					{
						mPaint.setColor(getResources().getColor(R.color.glucose_point_within_goal));
					}
					bitmapCanvas.drawCircle(x, y, regularR, mPaint);
				}				
				// Cleared only on this path, i.e. after readings were actually plotted.
				mGlucoseDirty = false;
			}
		}

		// Re-draw and cache the wave bitmap
		if (doWave)
		{
			// Same fractions as for the readings bitmap, used at the end for the shaded band.
			float level = DataManager.getInstance(this.getContext()).getRelativeLevel();
			float threshold = DataManager.getInstance(this.getContext()).getProgressFraction();
	
			// Render the bitmap
			if ((glucoseWidth > 0) && (glucoseHeight > 0))
			{
				mWaveBitmap = Bitmap.createBitmap(glucoseWidth, glucoseHeight, Bitmap.Config.ARGB_8888);
				Canvas bitmapCanvas = new Canvas(mWaveBitmap);
				mPaint.setColor(Color.WHITE);
				mPaint.setStyle(Style.FILL);
				bitmapCanvas.drawRect(0, 0, glucoseWidth, glucoseHeight, mPaint);
				
				// Add the wave data if present
				ProfileSetting[] profileCopy;
			    final ProfileSetting[] profiles = DataManager.getInstance(this.getContext()).profiles;
				if (profiles != null)
				{
				    // Deep copy, field by field, so the pixel conversion below changes only the
				    // copy while the flatness test and the empty-slot check still read the
				    // original values. Tangents are not copied; they are computed later from pixel
				    // values. A null entry anywhere drops the whole copy, leaving only background
				    // and shading.
				    profileCopy = new ProfileSetting[profiles.length];
				    for (int i = 0; i < profiles.length; i++)
				    {
				    	if (profiles[i] == null)
				    	{
				    		profileCopy = null;
				    		break;
				    	}
				    	ProfileSetting source = profiles[i];
				    	ProfileSetting copy = new ProfileSetting();
				    	copy.lowest = source.lowest;
				    	copy.percentile10 = source.percentile10;
				    	copy.percentile25 = source.percentile25;
				    	copy.percentile75 = source.percentile75;
				    	copy.percentile90 = source.percentile90;
				    	copy.highest = source.highest;
				    	copy.modal = source.modal;
				    	copy.time = source.time;
				    	profileCopy[i] = copy;
				    }
					if (profileCopy != null && profileCopy.length > 0)
					{
						// Flat means every profile has lowest, 10th, 25th, 75th, 90th and highest
						// within 0.0001 of zero (modal is not checked); then no band is drawn, and
						// if the wave page is showing, the view slides to the readings page.
						boolean isFlat = true;
						for (int i = 0; i < profileCopy.length; i++)
						{
							ProfileSetting p = profiles[i];
							if ((Math.abs(p.lowest) > 0.0001f) || (Math.abs(p.percentile10) > 0.0001f)
									|| (Math.abs(p.percentile25) > 0.0001f) || (Math.abs(p.percentile75) > 0.0001f)
									|| (Math.abs(p.percentile90) > 0.0001f) || (Math.abs(p.highest) > 0.0001f))
							{
								isFlat = false;
								break;
							}
						}
						if (isFlat)
						{
							if (mShowingStandard)
							{
								startSwipe(true);
							}
						}
						else
						{
							final float maxGlucose = DataManager.getInstance(getContext()).instance.stats.useMmolUnits
								? 20.0f : 360.32f;
							// Pixels per unit of value; each value v becomes (maxGlucose - v) *
							// glucoseToPixels, the same inversion as for readings.
							float glucoseToPixels = glucoseHeight / maxGlucose;
	
							// Converts the time fractions and glucose values into pixels
							for (ProfileSetting p : profileCopy)
							{
								// time is scaled by the width, so it is treated as a fraction of
								// the day, e.g. 0.25 on a 1000 px bitmap becomes x = 250.
								p.time = p.time * glucoseWidth;
								p.lowest = (maxGlucose - (float) p.lowest) * glucoseToPixels + 0.0f;
								p.percentile10 = (maxGlucose - (float) p.percentile10) * glucoseToPixels + 0.0f;
								p.percentile25 = (maxGlucose - (float) p.percentile25) * glucoseToPixels + 0.0f;
								p.percentile75 = (maxGlucose - (float) p.percentile75) * glucoseToPixels + 0.0f;
								p.percentile90 = (maxGlucose - (float) p.percentile90) * glucoseToPixels + 0.0f;
								p.highest = (maxGlucose - (float) p.highest) * glucoseToPixels + 0.0f;
								p.modal = (maxGlucose - (float) p.modal) * glucoseToPixels + 0.0f;
							}
	
							// Calculate the bezier curves
							for (int i = 0; i < profileCopy.length; i++)
							{
								// Each tangent is half the difference between the two neighbours,
								// as in a Catmull-Rom spline; at both ends the index is clamped,
								// so the point itself stands in for the missing neighbour, and a
								// single profile gets zero tangents.
								ProfileSetting prev = profileCopy[Math.max(i - 1, 0)];
								ProfileSetting cur = profileCopy[i];
								ProfileSetting next = profileCopy[Math.min(i + 1, profileCopy.length - 1)];
	
								// Tangent from the neighbouring points
								cur.modalTangent = new PointF((next.time - prev.time)/2.0f, (float) (next.modal - prev.modal)/2.0f);
								cur.lowestTangent = new PointF((next.time - prev.time)/2.0f, (float) (next.lowest - prev.lowest)/2.0f);
								cur.percentile10Tangent = new PointF((next.time - prev.time)/2.0f, (float) (next.percentile10 - prev.percentile10)/2.0f);
								cur.percentile25Tangent = new PointF((next.time - prev.time)/2.0f, (float) (next.percentile25 - prev.percentile25)/2.0f);
								cur.percentile75Tangent = new PointF((next.time - prev.time)/2.0f, (float) (next.percentile75 - prev.percentile75)/2.0f);
								cur.percentile90Tangent = new PointF((next.time - prev.time)/2.0f, (float) (next.percentile90 - prev.percentile90)/2.0f);
								cur.highestTangent = new PointF((next.time - prev.time)/2.0f, (float) (next.highest - prev.highest)/2.0f);
							}
	
							// Draw the wave
							mPaint.setStyle(Paint.Style.STROKE);
							mPaint.setStrokeCap(Paint.Cap.ROUND);
							mPaint.setStrokeWidth(2.0f);
							mPaint.setAntiAlias(true);
							// Curves stop at the last sample, so each one is continued flat from
							// there to the right edge.
							float rightEdge = 0.0f + (float)glucoseWidth;
							ProfileSetting lastProfile = profileCopy[profileCopy.length - 1];
							Path path = new Path();
	
							// First outer curve
							mPaint.setColor(ContextCompat.getColor(getContext(), R.color.gray));
							path.reset();
							// Every curve starts at the left edge at the first sample's value; on
							// i = 0 prev equals cur, so the first cubic runs from x = 0 to the
							// first sample. Control points sit a quarter tangent after prev and a
							// quarter tangent before cur.
							path.moveTo(0.0f + 0, (float) profileCopy[0].lowest);
							for (int i = 0; i < profileCopy.length; i++)
							{
								ProfileSetting cur = profileCopy[i];
								ProfileSetting prev = profileCopy[Math.max(0, i - 1)];
								path.cubicTo(prev.time + prev.lowestTangent.x/4.0f, (float) prev.lowest + prev.lowestTangent.y/4.0f,
										cur.time - cur.lowestTangent.x/4.0f, (float) cur.lowest - cur.lowestTangent.y/4.0f,
										cur.time, (float) cur.lowest);
							}
							path.lineTo(rightEdge, (float) lastProfile.lowest);
							bitmapCanvas.drawPath(path, mPaint);
	
							// Second outer curve
							path.reset();
							path.moveTo(0.0f + 0, (float) profileCopy[0].highest);
							for (int i = 0; i < profileCopy.length; i++)
							{
								ProfileSetting cur = profileCopy[i];
								ProfileSetting prev = profileCopy[Math.max(0, i - 1)];
								path.cubicTo(prev.time + prev.highestTangent.x/4.0f, (float) prev.highest + prev.highestTangent.y/4.0f,
										cur.time - cur.highestTangent.x/4.0f, (float) cur.highest - cur.highestTangent.y/4.0f,
										cur.time, (float) cur.highest);
							}
							path.lineTo(rightEdge, (float) lastProfile.highest);
							bitmapCanvas.drawPath(path, mPaint);
	
							// Fill 10-90
							path.reset();
							mPaint.setStyle(Paint.Style.FILL);
							mPaint.setColor(getResources().getColor(R.color.wave_graph_10_to_90_percentile_color));
							// Band outline: the upper percentile is traced left to right, then
							// down the right edge, then the lower percentile right to left with
							// mirrored control points (next minus and cur plus a quarter tangent),
							// ending at the left edge; the fill closes the shape.
							path.moveTo(0.0f + 0, (float) profileCopy[0].percentile90);
							for (int i = 0; i < profileCopy.length; i++)
							{
								ProfileSetting cur = profileCopy[i];
								ProfileSetting prev = profileCopy[Math.max(0, i - 1)];
								path.cubicTo(prev.time + prev.percentile90Tangent.x/4.0f, (float) prev.percentile90 + prev.percentile90Tangent.y/4.0f,
										cur.time - cur.percentile90Tangent.x/4.0f, (float) cur.percentile90 - cur.percentile90Tangent.y/4.0f,
										cur.time, (float) cur.percentile90);
							}
							path.lineTo(rightEdge, (float) lastProfile.percentile90);
							path.lineTo(rightEdge, (float) lastProfile.percentile10);
							for (int i = profileCopy.length - 1; i >= 0; i--)
							{
								ProfileSetting cur = profileCopy[i];
								ProfileSetting next = profileCopy[Math.min(profileCopy.length - 1, i + 1)];
								path.cubicTo(next.time - next.percentile10Tangent.x/4.0f, (float) next.percentile10 - next.percentile10Tangent.y/4.0f,
										cur.time + cur.percentile10Tangent.x/4.0f, (float) cur.percentile10 + cur.percentile10Tangent.y/4.0f,
										cur.time, (float) cur.percentile10);
							}
							path.lineTo(0.0f + 0, (float) profileCopy[0].percentile10);
							bitmapCanvas.drawPath(path, mPaint);
	
							// Fill 25-75
							path.reset();
							mPaint.setStyle(Paint.Style.FILL);
							mPaint.setColor(getResources().getColor(R.color.wave_graph_25_to_75_percentile_color));
							// Drawn after the 10-90 band, so this inner band paints over it.
							path.moveTo(0.0f + 0, (float) profileCopy[0].percentile75);
							for (int i = 0; i < profileCopy.length; i++)
							{
								ProfileSetting cur = profileCopy[i];
								ProfileSetting prev = profileCopy[Math.max(0, i - 1)];
								path.cubicTo(prev.time + prev.percentile75Tangent.x/4.0f, (float) prev.percentile75 + prev.percentile75Tangent.y/4.0f,
										cur.time - cur.percentile75Tangent.x/4.0f, (float) cur.percentile75 - cur.percentile75Tangent.y/4.0f,
										cur.time, (float) cur.percentile75);
							}
							path.lineTo(rightEdge, (float) lastProfile.percentile75);
							path.lineTo(rightEdge, (float) lastProfile.percentile25);
							for (int i = profileCopy.length - 1; i >= 0; i--)
							{
								ProfileSetting cur = profileCopy[i];
								ProfileSetting next = profileCopy[Math.min(profileCopy.length - 1, i + 1)];
								path.cubicTo(next.time - next.percentile25Tangent.x/4.0f, (float) next.percentile25 - next.percentile25Tangent.y/4.0f,
										cur.time + cur.percentile25Tangent.x/4.0f, (float) cur.percentile25 + cur.percentile25Tangent.y/4.0f,
										cur.time, (float) cur.percentile25);
							}
							path.lineTo(0.0f + 0, (float) profileCopy[0].percentile25);
							bitmapCanvas.drawPath(path, mPaint);
							
							// Modal value
							path.reset();
							// Thicker stroke for the modal line; this width stays on the paint
							// afterwards.
							mPaint.setStrokeWidth(6.0f);
							mPaint.setStyle(Paint.Style.STROKE);
							mPaint.setColor(getResources().getColor(R.color.standard_background));
							path.moveTo(0.0f + 0, (float) profileCopy[0].modal);
							for (int i = 0; i < profileCopy.length; i++)
							{
								ProfileSetting cur = profileCopy[i];
								ProfileSetting prev = profileCopy[Math.max(0, i - 1)];
								path.cubicTo(prev.time + prev.modalTangent.x/4.0f, (float) prev.modal + prev.modalTangent.y/4.0f,
										cur.time - cur.modalTangent.x/4.0f, (float) cur.modal - cur.modalTangent.y/4.0f,
										cur.time, (float) cur.modal);
							}
							path.lineTo(rightEdge, (float) lastProfile.modal);
							bitmapCanvas.drawPath(path, mPaint);

							// Blank out the time slots without data
							mPaint.setColor(getResources().getColor(R.color.white));
							// Slot width is the bitmap width over the sample count (never a
							// division by zero), centred on each sample's x; e.g. 48 samples on
							// 1000 px give about 20.8 px, so a sample at 250 blanks 239.6 to
							// 260.4. A slot is blanked when the original modal is below 0.001, and
							// the white rectangle covers every curve drawn above it.
							float tw = glucoseWidth / (float)Math.max(1, profileCopy.length);
							mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
							for (int i = 0; i < profiles.length; i++)
							{
								ProfileSetting p = profiles[i];
								ProfileSetting c = profileCopy[i];
								if (p.modal < 0.001)
								{
									bitmapCanvas.drawRect(c.time - tw/2.0f, 0.0f + 0,
											c.time + tw/2.0f, 0.0f + glucoseHeight,
											mPaint);
								}
							}
						}
					}
				}
				
				// Shaded band from threshold * height below the top to level * height above the
				// bottom, e.g. height 400 with 0.3 and 0.2 spans y = 120 to 320; it is drawn even
				// without profile data. The tiled texture is drawn at paint alpha 25, and shader
				// and alpha are reset so later drawing is neither textured nor faint.
				mPaint.setColor(ContextCompat.getColor(getContext(), R.color.black));
				mPaint.setShader(new BitmapShader(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.graph_background), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
				mPaint.setAlpha(25);
				bitmapCanvas.drawRect(0.0f + 0, 0.0f + threshold*glucoseHeight, 0.0f + glucoseWidth, 0.0f + glucoseHeight - level*glucoseHeight,  mPaint);
				mPaint.setShader(null);
				mPaint.setAlpha(255);
			}
		}
		// Runs whenever the size was positive; the restarted animator ends after one tick unless a
		// slide, the strip animation or mGlucoseDirty keeps it going.
		this.invalidate();
		handler.removeCallbacks(mAnimator);
		handler.post(mAnimator);
	}
	
	/**
	 * Registers the receiver for the attached period and asks DataManager only for data sets that
	 * are still null; rendering happens through the receiver's commands or from onDraw when a
	 * bitmap is missing.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(commandReceiver, new IntentFilter("newDataReceivedFromServer"));
		if (DataManager.getInstance(getContext()).readings == null)
		{
			DataManager.getInstance(getContext()).requestAverageDay();
		}
		if (DataManager.getInstance(getContext()).profiles == null)
		{
			DataManager.getInstance(getContext()).requestWaveData();
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		// Unregisters the receiver registered on attach, so commands stop while detached.
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(commandReceiver);
	}
	
	/**
	 * Lays the view out top to bottom as header, separator, graph area, separator, x-axis label
	 * strip and a bottom separator, then draws both cached bitmaps and the y-axis strip over the
	 * graph area. The graph height used here is the view height minus header, three separators and
	 * the label strip.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		final int sepWidth = getResources().getDimensionPixelSize(R.dimen.report_fragment_separator_width);
		final int infotextHeight = getResources().getDimensionPixelSize(R.dimen.graph_stdday_header_background_height);
		final int sepColor = getResources().getColor(R.color.gray_border_color);
		final int left = 0;
		final int top = 0;
		final int right = getWidth();
		final int bottom = getHeight();
		final int glucoseHeight = getHeight() - this.mHeaderHeight - sepWidth*3 - infotextHeight;
		final int padding = getResources().getDimensionPixelSize(R.dimen.report_fragment_side_padding);
		final int infoIconSize = getResources().getDimensionPixelSize(R.dimen.info_button_size);

		/*
		 * Draw separators
		 */
		AppHelper.drawSeparatorLine(canvas, mPaint, sepColor, left, right, top + mHeaderHeight, sepWidth);
		AppHelper.drawSeparatorLine(canvas, mPaint, sepColor, left, right, top + mHeaderHeight + sepWidth + glucoseHeight, sepWidth);
		AppHelper.drawSeparatorLine(canvas, mPaint, sepColor, left, right, top + bottom - sepWidth, sepWidth);

		// Draw touch region for info icon
		int buttonL = (int)(0.0f + (float)(right - left) - infoIconSize/2) - padding;
		int buttonT = (int)(mHeaderHeight);
		mPaint.setColor(getResources().getColor(R.color.transparent));
		canvas.drawRect(left + padding, top + 0, left + padding + buttonL, top + buttonT, mPaint);

		/*
		 * Draw standard day text labels
		 */
		int textPadding = getResources().getDimensionPixelSize(R.dimen.graph_header_text_padding);
		String headerText = getResources().getString(R.string.standard_day);
		mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_header_font_size));
		mPaint.setColor(Color.BLACK);
		// Header baseline sits textPadding above the header bottom; in RTL the text is
		// right-aligned to end textPadding before buttonL.
		if (AppHelper.isRtl())
		{
			float offset = mPaint.measureText(headerText, 0, headerText.length());
			canvas.drawText(headerText, buttonL - offset - textPadding, top + buttonT - textPadding, mPaint);
		}
		else
		{
			canvas.drawText(headerText, left + padding, top + buttonT - textPadding, mPaint);
		}
		// Start x of the toggle labels: in RTL just after the icon width plus two side paddings
		// and the padding, otherwise after the header text plus two side paddings.
		int nextX;
		if (AppHelper.isRtl())
		{
			nextX = 2 * getResources().getDimensionPixelSize(R.dimen.general_side_padding) + mInfoIconWidth + padding;
		}
		else
		{	
			nextX = (int)(mPaint.measureText(headerText)
					+ getResources().getDimensionPixelSize(R.dimen.general_side_padding) * 2 + (left + padding));
		}
		int nextY = top + buttonT - textPadding;
		mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_label_font_size));
		mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		// Two labels joined by a slash: the one in the header font colour is the tappable one, and
		// mToggleBounds covers its measured width over the full header height; the black one is
		// not tappable. mShowingStandard decides which word gets the header colour, and RTL swaps
		// the drawing order.
		if (mToggleBounds == null)
		{
			mToggleBounds = new Rect();
		}
		if (mShowingStandard)
		{
			if (AppHelper.isRtl())
			{
				mPaint.setColor(Color.BLACK);
				String s = getResources().getString(R.string.wave);
				canvas.drawText(s, nextX, nextY, mPaint);
				nextX += mPaint.measureText(s);
				mPaint.setColor(ContextCompat.getColor(getContext(), R.color.graph_header_font_color));
				s = getResources().getString(R.string.modal) + " / ";
				mToggleBounds.set(nextX, top, (int)(nextX + mPaint.measureText(s)), top + mHeaderHeight);
				canvas.drawText(s, nextX, nextY, mPaint);
			}
			else
			{
				mPaint.setColor(ContextCompat.getColor(getContext(), R.color.graph_header_font_color));
				String s = getResources().getString(R.string.modal) + " / ";
				canvas.drawText(s, nextX, nextY, mPaint);
				mToggleBounds.set(nextX, top, (int)(nextX + mPaint.measureText(s)), top + mHeaderHeight);
				nextX += mPaint.measureText(s);
				mPaint.setColor(Color.BLACK);
				s = getResources().getString(R.string.wave);
				canvas.drawText(s, nextX, nextY, mPaint);
			}
		}
		else
		{
			if (AppHelper.isRtl())
			{
				mPaint.setColor(ContextCompat.getColor(getContext(), R.color.graph_header_font_color));
				String s = " / " + getResources().getString(R.string.wave);
				canvas.drawText(s, nextX, nextY, mPaint);
				mToggleBounds.set(nextX, top, (int)(nextX + mPaint.measureText(s)), top + mHeaderHeight);
				nextX += mPaint.measureText(s);
				mPaint.setColor(Color.BLACK);
				s = getResources().getString(R.string.modal);
				canvas.drawText(s, nextX, nextY, mPaint);
			}
			else
			{
				mPaint.setColor(Color.BLACK);
				String s = getResources().getString(R.string.modal);
				canvas.drawText(s, nextX, nextY, mPaint);
				nextX += mPaint.measureText(s);
				mPaint.setColor(ContextCompat.getColor(getContext(), R.color.graph_header_font_color));
				s = " / " + getResources().getString(R.string.wave);
				canvas.drawText(s, nextX, nextY, mPaint);
				mToggleBounds.set(nextX, top, (int)(nextX + mPaint.measureText(s)), top + mHeaderHeight);				
			}
		}
		// Back to normal weight so the axis labels drawn later are not bold.
		mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

		/*
		 * Draw info icon
		 */
		final boolean drawAtButton = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// The icon is drawn only in portrait, and onTouchEvent checks the same condition, so
		// landscape has no icon tap; its bottom sits half a text padding above the header bottom.
		if (drawAtButton)
		{
			int iconY = top + (int)(0.0f + (float)(buttonT) - textPadding/2) - mInfoIconHeight;
			int iconX;
			if (AppHelper.isRtl())
			{
				iconX = textPadding;
				mInfoIcon.setBounds(iconX, iconY, iconX + mInfoIconWidth,
						iconY + mInfoIconHeight);
			}
			else
			{
				iconX = left + padding + buttonL - mInfoIconWidth;			
				mInfoIcon.setBounds(iconX, iconY, iconX + mInfoIconWidth,
					iconY + mInfoIconHeight);
			}
			mInfoIcon.draw(canvas);
		}

		// Clear the x-axis label background
		mPaint.setColor(Color.WHITE);
		canvas.drawRect(left + 0, top + 0 + getHeight() - infotextHeight - sepWidth,
				right + 0, top + getHeight() - sepWidth, mPaint);

		/*
		 * Draw x-axis time labels
		 */
		final int startY = top + getHeight() - infotextHeight - sepWidth;
        // 24 hourly slots of width / 24 whole pixels, labelled only every sixth hour and never at
        // 0 or 24; e.g. width 1080 gives 45 px, centring "06:00" at 270, "12:00" at 540 and
        // "18:00" at 810, with baselines half a text height above the strip bottom.
        final int axisLength = getWidth();
        final int totalHeight = infotextHeight;
		final int groupLabelsCount = 24;
        final int distBetweenLabels = axisLength / groupLabelsCount;
        String hourLabel;

		mPaint.setStyle(Style.FILL);
        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_label_font_size));
        Rect bounds = new Rect();
	    mPaint.setColor(Color.BLACK);
	    int xoffset = 0;
	    for (int i = 0; i < groupLabelsCount + 1; i++) {
	        if (i % 6 == 0) {
	            if ((i != 0) && (i != 24)) {
	    		    mPaint.setColor(ContextCompat.getColor(getContext(), R.color.graph_header_font_color));
	            	hourLabel = String.format(Locale.getDefault(), "%02d:00", i);
		            mPaint.getTextBounds(hourLabel, 0, hourLabel.length(), bounds);
		            canvas.drawText(hourLabel, xoffset - mPaint.measureText(hourLabel) / 2, startY + totalHeight - bounds.height() / 2.0f, mPaint);
	            }
	        }
	        xoffset += distBetweenLabels;
	    }
        
        /*
         * Draw graph background images
         */
		mPaint.setColor(Color.LTGRAY);
    	// Readings bitmap placement relative to the wave bitmap: one width to the left while
    	// mScrollOffset is zero or positive, one width to the right while it is negative.
    	float slideOffset = -getWidth();
    	if (mScrollOffset < 0.0f)
    	{
    		slideOffset = getWidth();
    	}

    	// Draw the wave graph cached bitmap
    	if (mWaveBitmap != null)
    	{
    		canvas.drawBitmap(mWaveBitmap, left + 0 + mScrollOffset,
    				top + 0 + mHeaderHeight + sepWidth, mPaint);
    	}
    	else
    	{
        	// A missing bitmap is rendered here; renderBitmaps invalidates, so it appears on the
        	// next frame, unless the size is still not positive.
        	renderBitmaps(false, true);
    	}

    	// Draw the latest glucose graph cached bitmap
    	if (mGlucoseBitmap != null)
    	{
    		canvas.drawBitmap(mGlucoseBitmap, left + 0 + mScrollOffset
    				+ slideOffset, top + 0 + mHeaderHeight + sepWidth,
    				mPaint);
    	}
    	else
    	{
        	renderBitmaps(true, false);
    	}

    	/*
    	 * Draw the y-axis
    	 */
    	mYAxisWidth = (float)getWidth() / 10.0f;
    	// Strip width is a tenth of the view width clamped to 80..120 px, e.g. 1080 gives 108, 600
    	// gives 80 and 1440 gives 120.
    	if (mYAxisWidth < 80.0f)
    	{
    		mYAxisWidth = 80.0f;
    	}
    	if (mYAxisWidth > 120.0f)
    	{
    		mYAxisWidth = 120.0f;
    	}
    	// 0 when mPageProgress is 1 (strip fully in), -mYAxisWidth when it is 0 (strip just past
    	// the left edge).
    	float yAxisOffsetX = -mYAxisWidth* (1.0f - mPageProgress);
    	mPaint.setColor(getResources().getColor(R.color.stdday_yaxis));
    	canvas.drawRect(left + yAxisOffsetX,
    			top + 0 + mHeaderHeight + sepWidth,
    			left + yAxisOffsetX + mYAxisWidth,
    			top + 0 + mHeaderHeight + sepWidth + glucoseHeight, mPaint);
    	// Draw the arrow
    	int arrowWidth = (int)(mYAxisWidth * 0.4);
    	// Tab on the strip's right edge, 40% of the strip wide and 20% of the graph height tall,
    	// starting one tab width below the graph top; because it sits right of the strip, it stays
    	// on screen when the strip is hidden.
    	int arrowHeight = (int)(0.2*glucoseHeight);
    	Drawable arrow = ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_corners_right, null);
    	if (arrow != null)
    	{
	    	arrow.setBounds((int)(left + mYAxisWidth + yAxisOffsetX),
	    			top + 0 + mHeaderHeight + sepWidth + arrowWidth,
	    			(int)(left + mYAxisWidth + yAxisOffsetX) + arrowWidth,
	    			top + 0 + mHeaderHeight + sepWidth + arrowWidth + arrowHeight);
	    	arrow.draw(canvas);
	    	// Triangle is arrowWidth tall and centred vertically in the tab; with mWaveOnRight the
	    	// coordinate pairs put the single point on the left, otherwise on the right.
	    	int ybase = top + 0 + mHeaderHeight + sepWidth + arrowWidth
	    			+ (arrowHeight - arrowWidth)/2;
	    	mPaint.setColor(Color.BLACK);
	    	if (mWaveOnRight)
	    	{
	    		AppHelper.drawTriangle(canvas,
	    				left + (int)(mYAxisWidth + yAxisOffsetX) + arrowWidth - arrowWidth/4,
	    				ybase,
	    				left + (int)(mYAxisWidth + yAxisOffsetX) + arrowWidth - arrowWidth/4,
	    				ybase + arrowWidth,
	    				left + (int)(mYAxisWidth + yAxisOffsetX) + arrowWidth/4,
	    				ybase + arrowWidth/2, mPaint);
	    	}
	    	else
	    	{
	    		AppHelper.drawTriangle(canvas,
	    				left + (int)(mYAxisWidth + yAxisOffsetX) + arrowWidth/4,
	    				ybase,
	    				left + (int)(mYAxisWidth + yAxisOffsetX) + arrowWidth - arrowWidth/4,
	    				ybase + arrowWidth/2,
	    				left + (int)(mYAxisWidth + yAxisOffsetX) + arrowWidth/4,
	    				ybase + arrowWidth, mPaint);	    		
	    	}
    	}
       	mPaint.setColor(Color.BLACK);
		Context ctx = getContext();
        final UserProfile stats = DataManager.getInstance(ctx).instance.stats;

		final float maxYAxisValue = stats.useMmolUnits ? 20.0f : 360.32f;
		
		// Three labels for mg/dL, four for mmol/L
        int steps = 3;
        if (stats.useMmolUnits)
        {
            steps = 4;
        }
        
    	// Text size follows the strip width: 40% for the numbers, 20% for the unit below.
    	mPaint.setTextSize(mYAxisWidth * 0.4f);

        // Labels are 100, 200 and 300, or those divided by 25 (4.0 to 16.0) in mmol; each sits (1
        // - v / max) * graph height below the graph top, e.g. 200 with max 360.32 on a 400 px
        // graph lands about 178 px down, centred in the strip and on that line.
        for (int i = 0; i < steps; i++) {
            float curGluc = (i + 1) * 100;
            if (stats.useMmolUnits) {
                curGluc /= 25f;
            }
            String curGlucString = String.format(Locale.getDefault(), stats.useMmolUnits ? "%.1f" : "%.0f", curGluc);
            Rect textBounds = new Rect();
			mPaint.getTextBounds(curGlucString, 0, curGlucString.length(), textBounds);
			float textHeight = (float) textBounds.height();
    		float y = (float) ((1.0 - curGluc / maxYAxisValue) * glucoseHeight)
    				+ (top + mHeaderHeight + sepWidth);
            canvas.drawText(curGlucString, left + yAxisOffsetX + (mYAxisWidth - textBounds.width()) / 2, y + textHeight / 2, mPaint);
        }
    	mPaint.setTextSize(mYAxisWidth * 0.2f);
        String unitText;
        if (stats.useMmolUnits)
        {
    		unitText = getResources().getString(R.string.mmol_l);
        }
        else
        {
			unitText = getResources().getString(R.string.mg_dl);
        }
        Rect textBounds = new Rect();
        float textHeight;
		mPaint.getTextBounds(unitText, 0, unitText.length(), textBounds);
		textHeight = (float) textBounds.height();
    	// Unit label is centred in the strip with its baseline one text height below the graph
    	// top.
    	canvas.drawText(unitText, left + yAxisOffsetX + (mYAxisWidth - textBounds.width()) / 2, top + 0.0f + mHeaderHeight
				+ sepWidth + textHeight, mPaint);
	}

	/**
	 * Always returns true, consuming every event so this view also receives ACTION_UP. The checks
	 * on ACTION_UP are independent, so one gesture can both move the strip and start a slide.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    final int action = event.getAction();
	    switch (action & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN: {
	        	// Kept for the drag tests on ACTION_UP; in portrait, a touch inside the enlarged
	        	// icon bounds broadcasts "flipCard" with command "stdday" and returns before any
	        	// other handling.
	        	mTouchDownY = event.getY();
	        	mTouchDownX = event.getX();

	        	// Handle info button press
	        	boolean drawAtButton = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	    		// Make the touch region for the button somewhat larger
	        	if (drawAtButton && AppHelper.enlargeHitRect(mInfoIcon.getBounds(), getResources().getInteger(R.integer.info_button_hit_size_increase_factor))
	        			.contains((int)event.getX(), (int)event.getY()))
	        	{
	        		// Flip the card
					Intent intent = new Intent("flipCard");
					intent.putExtra("command", "stdday");
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	        		return true;
	        	}
	            break;
	        }
	        // startSwipe(mShowingStandard): from the wave page the offset grows, from the readings
	        // page it shrinks, each ending at the other page's resting place.
	        case MotionEvent.ACTION_UP:
	        	// Handle text toggle
	        	if ((mToggleBounds != null) && mToggleBounds.contains((int)event.getX(), (int)event.getY()))
	        	{
	        		// Flip between standard day and wave graph
	        		startSwipe(mShowingStandard);
	        	}
	        	// A tap with x within the strip width, at any height and whether or not the strip
	        	// is shown, reverses the strip: step -0.1 hides a shown strip, +0.1 brings it
	        	// back.
	        	if (mWaveOnRight)
	        	{
	        		if (event.getX() <= mYAxisWidth)
	        		{
	        			mAnimationStep = -0.1f;
	        			mAnimatingEdge = true;
	        			handler.removeCallbacks(mAnimator);
	        			handler.post(mAnimator);
	        		}
	        	}
	        	else
	        	{
	        		if (event.getX() <= mYAxisWidth)
	        		{
	        			mAnimationStep = 0.1f;
	        			mAnimatingEdge = true;
	        			handler.removeCallbacks(mAnimator);
	        			handler.post(mAnimator);
	        		}
	        	}
	        	// Handle scroll actions
	            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	            {
		        	// Landscape: a downward drag over 10 px sends a "sendCommandToMain" broadcast
		        	// with command "showGlucoseView"; otherwise a horizontal drag over 10 px
		        	// slides the graphs with the finger, e.g. down at x 300 and up at 500 gives a
		        	// negative difference, so startSwipe(true) moves the content right.
		        	if ((mTouchDownY < event.getY()) && (Math.abs(mTouchDownY - event.getY()) > 10.0f))
		        	{
	                	Intent intent = new Intent("sendCommandToMain");
	                	intent.putExtra("command", "showGlucoseView");
	                	LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
		        	}
		        	else if (Math.abs(mTouchDownX - event.getX()) > 10.0f)
		        	{
		        		startSwipe(mTouchDownX - event.getX() < 0.0f);
		        	}
	            }
	            else
	            {
		        	// Portrait ignores vertical drags and only handles the horizontal slide.
		        	if (Math.abs(mTouchDownX - event.getX()) > 10.0f)
		        	{
		        		startSwipe(mTouchDownX - event.getX() < 0.0f);
		        	}
	            }
	            break;
	    }
	    return true;
	}
}
