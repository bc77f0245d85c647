/*
 * Draws a scrollable, zoomable timeline of readings from DataManager. It shows a header with a
 * title and an info button, time-axis ticks, glucose points coloured against the level and
 * threshold, carb triangles and ketone labels, insulin bars or a basal step line, activity-mode
 * bars, a centre line with an info bar, and a date box. The visible window is the
 * startTime/endTime pair, and it spans DAY_IN_MILLIS / zoom after any zoom. Drags go through
 * shiftRange, and pinches and the double-tap animation go through applyZoom. Each onDraw applies
 * scrollVelocity as a further shift and decays it, while a Handler re-posts animationTask every 20
 * ms to keep frames coming. onDraw also records the manual readings either side of the centre, and
 * shiftRange snaps to them, so drawing must run before snapping can work.
 */
package com.fenlevio.fenlevio.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.clinic.model.DataManager;
import app.clinic.model.UserActivityMode;
import app.constants.Constants;
import app.clinic.core.data.DataEvent;
import app.clinic.core.data.Flag;
import app.clinic.data.core.RecordComparator;
import com.fenlevio.fenlevio.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.Interval;
import timber.log.Timber;
import common.util.helper.AppHelper;

/** Interactive glucose/insulin/carb timeline with pinch-zoom and drag scrolling. */
public class GlucoseGraph extends View {

    /**
     * Candidate tick spacings for the time axis, tried in declaration order by onDraw until few
     * enough ticks fit. NUM_OF_MODES is a sentinel past the largest step, so reaching it ends the
     * search at the 365-day step.
     */
    public enum TimeStep { HOUR, FOUR_HOUR, TWELVE_HOUR, DAY, FOUR_DAY, TEN_DAY, THIRTY_DAY, HUNDRED_DAY, THREE_SIXTY_FIVE_DAY, NUM_OF_MODES };

    /**
     * X of the ACTION_DOWN, kept unchanged during the gesture so ACTION_UP can compare total
     * horizontal and vertical travel.
     */
    public float startX;
    /**
     * Last seen finger x, replaced on every move so each ACTION_MOVE shifts the window only by the
     * increment since the previous event.
     */
    public float downX;
    public float downY;
    /**
     * Pixel distance of the most recent move, turned into fling velocity on release and zeroed
     * whenever a second finger is involved.
     */
    public float scrollDelta;
    public final int headerHeight = getResources().getDimensionPixelSize(R.dimen.graph_height_of_header);
    public final int footerHeight = getResources().getDimensionPixelSize(R.dimen.graph_glucose_height_of_footer);
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    /**
     * Set by resetToLatest and cleared by onDraw once the window has been moved so the latest data
     * sits at the centre.
     */
    public boolean recenterPending = false;
    /**
     * True while a double-tap zoom animation runs; animationTask steps zoom by zoomStep each tick
     * until it is within 0.001 of zoomTarget.
     */
    public boolean isAnimating = false;
    public float zoomStep;
    public float zoomTarget;
    /**
     * Drives both the zoom animation and flings; every run of animationTask re-posts itself with a
     * 20 ms delay while work remains.
     */
    public final Handler handler = new Handler();
    public final Runnable animationTask;
    /**
     * Fling speed, set to 400 times the last move's pixel delta on release. onDraw turns it into a
     * shift of scrollVelocity * 300 ms and multiplies it by 0.9 each frame. Example: a last move
     * of 5 px gives 2000, so the first frame shifts the window 600,000 ms later.
     */
    public float scrollVelocity = 0;
    /**
     * Divides one day to give the visible span: zoom 1 shows 24 hours, 2 shows 12 hours, and 0.5
     * shows 48 hours.
     */
    public float zoom = 1;
    /**
     * Non-hidden glucose event nearest the window centre; it is updated only while some event is
     * closer than the best found during that draw.
     */
    public DataEvent centerReading = null;
    /**
     * Manual (non-CGM) readings just after and just before the centre, refreshed by each onDraw
     * and used by shiftRange as snap targets.
     */
    public DataEvent nextReading = null;
    public DataEvent prevReading = null;
    /**
     * Signed distance of a snap still being worked off. While it is non-zero, drag deltas in the
     * same direction are absorbed into it instead of moving the window.
     */
    public long snapRemainder = 0;
    /**
     * Counts consecutive shifts in one direction, positive for later and negative for earlier; a
     * change of direction restarts it at plus or minus one.
     */
    public int dragStreak = 0;
    /**
     * Once true, onDraw keeps the window within windowMarginMs of the range loaded in DataManager,
     * widening loadedStart/loadedEnd as the data grows; 0 means not yet recorded.
     */
    public Boolean hasLoadedRange = false;
    public long loadedStart = 0L;
    public long loadedEnd = 0L;

    public Paint paint;
    public long startTime;
    public long endTime;
    public int estimatedColor;
    public int belowGoalColor;
    public int aboveGoalColor;
    public int withinGoalColor;
    public BitmapDrawable cappedGlucoseIcon;
    public BitmapDrawable tempBasalStartIcon;
    public BitmapDrawable tempBasalEndIcon;
    public BitmapDrawable basalStartIcon;
    public BitmapDrawable basalEndIcon;
    public BitmapDrawable infoButton;
    public int infoButtonHeight;
    public int infoButtonWidth;
    public int tempBasalWidth;
    public int tempBasalHeight;
    public static final int ZERO = 0;
    /**
     * Holds the float resource that divides the view width to give the carb triangle width;
     * getFloat needs the resource to be a plain float value.
     */
    public TypedValue barWidthDivider;
    public String ketoneUnit;
    public int labelFontSize;
    public int ketoneLabelFontSize;

    /**
     * The initial window ends 12 hours after now and spans one day, so the current time starts at
     * the centre. Example: now = T gives T-12h to T+12h. Icons, dimensions and detectors are all
     * loaded once here, so resource changes need a new view.
     */
    public GlucoseGraph(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);

        endTime = new Date().getTime() + DateUtils.HOUR_IN_MILLIS * 12;
        startTime = endTime - DateUtils.DAY_IN_MILLIS;

        Resources res = getResources();

        animationTask = new Runnable() {
            @Override
            public void run() {
                // Every tick redraws, so each onDraw also applies and decays the fling velocity
                // while this loop runs.
                invalidate();

                if (isAnimating) {
                    zoom += zoomStep;

                    // Each step rescales the window about its current centre and clamps it at the
                    // start of the data.
                    applyZoom(GlucoseGraph.this);

                    // Re-posting happens before the finish check, so the tick after the animation
                    // ends runs the velocity branch, which stops once the fling has decayed below
                    // 1.
                    handler.postDelayed(animationTask, 20);

                    // zoomStep is a tenth of the starting gap, so about ten ticks reach the
                    // target; the tolerance ends the animation despite float rounding.
                    if (Math.abs(zoom - zoomTarget) < 0.001) {
                        isAnimating = false;
                    }
                } else {
                    // onDraw multiplies the velocity by 0.9 per frame, so this branch eventually
                    // removes the task: from 1000 it falls below 1 after 66 frames.
                    if (Math.abs(scrollVelocity) < 1) {
                        handler.removeCallbacks(animationTask);
                    } else {
                        handler.postDelayed(animationTask, 20);
                    }
                }
            }
        };

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        gestureDetector = new GestureDetector(context, new TapListener());

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.capped_glucose_top);
        cappedGlucoseIcon = new BitmapDrawable(getResources(), bitmap);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_temp_basal_start_timeline);
        tempBasalStartIcon = new BitmapDrawable(getResources(), bitmap);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_temp_basal_end_timeline);
        tempBasalEndIcon= new BitmapDrawable(getResources(), bitmap);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_basal_start_timeline);
        basalStartIcon = new BitmapDrawable(getResources(), bitmap);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_basal_end_timeline);
        basalEndIcon = new BitmapDrawable(getResources(), bitmap);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.infobutton);
        infoButton = new BitmapDrawable(getResources(), bitmap);

        // All drawing goes to a software layer rather than a hardware-accelerated one.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // touchMode is declared further down the class but must be set here, before any touch
        // event reads it.
        touchMode = TouchMode.NONE;

        infoButtonHeight = res.getDimensionPixelSize(R.dimen.info_button_height);
        infoButtonWidth = res.getDimensionPixelSize(R.dimen.info_button_width);
        tempBasalWidth = res.getDimensionPixelSize(R.dimen.unknown_temp_basal_width);
        tempBasalHeight = res.getDimensionPixelSize(R.dimen.unknown_temp_basal_height);

        barWidthDivider = new TypedValue();
        // Passing true resolves references, so the value may point to another resource.
        res.getValue(R.dimen.graph_insulin_carb_width_divider, barWidthDivider, true);

        ketoneUnit = res.getString(R.string.ketones_k);
        labelFontSize = getResources().getDimensionPixelSize(R.dimen.graph_label_font_size);
        ketoneLabelFontSize = getResources().getDimensionPixelSize(R.dimen.graph_ketone_label_font_size);
    }

    /**
     * Resizes the window to DAY_IN_MILLIS / zoom while keeping its centre, then stops the start
     * from going more than one window before the first data. Example: a window of 0 to 24h at zoom
     * 2 gets start = (24h - 12h) / 2 + 0 = 6h and end 18h, so the centre stays at 12h. With the
     * clamp, the earliest data can reach at most the right edge.
     */
    public static void applyZoom(GlucoseGraph g) {
        DataManager manager = DataManager.getInstance(g.getContext());

        g.startTime = (g.endTime - g.startTime - (long) (DateUtils.DAY_IN_MILLIS / g.zoom)) / 2 + g.startTime;

        if (g.startTime < manager.getStartTime() - Math.round(DateUtils.DAY_IN_MILLIS / g.zoom)) {
            g.startTime = manager.getStartTime() - Math.round(DateUtils.DAY_IN_MILLIS / g.zoom);
        }

        // End is rebuilt from the possibly clamped start, so the span equals one window exactly
        // even when the clamp moved the start.
        g.endTime = g.startTime + Math.round(DateUtils.DAY_IN_MILLIS / g.zoom);

        g.invalidate();
    }

    /**
     * Draws one bar per event of entryType inside the window, scaled so maxLabelValue fills the
     * height and larger values are capped with a marker. Extended boluses also get a rectangle
     * whose width matches their duration in time. Value labels are collected first and drawn
     * afterwards, so a run of bars too close together can be replaced by one count bubble. Shared
     * paint state such as colour and style changes during the call.
     */
    public final void drawInsulinBars(Canvas canvas, int width, int height, int x0, int y0, int rounding, Constants.EntryType entryType, float maxLabelValue) {
        Rect textBounds = new Rect();
        TypedValue out = new TypedValue();
        getResources().getValue(R.dimen.graph_insulin_bar_width_divider, out, true);

        // Bar width follows the view width, so bars keep their proportion when the view resizes
        // but not when zooming.
        float barWidth = width / out.getFloat();

        int colorShort = ContextCompat.getColor(getContext(), R.color.insulin_pen_short);
        int colorMixed = ContextCompat.getColor(getContext(), R.color.insulin_pen_mixed);
        int colorLong = ContextCompat.getColor(getContext(), R.color.insulin_pen_long);
        int colorBolus = ContextCompat.getColor(getContext(), R.color.insulin_bolus_color);
        int colorBolusExtended = ContextCompat.getColor(getContext(), R.color.insulin_bolus_extended_color);
        int colorBolusExtendedDark = ContextCompat.getColor(getContext(), R.color.insulin_bolus_extended_dark_color);
        int colorBlack = ContextCompat.getColor(getContext(), R.color.black);

        Rect getBounds = new Rect();
        String text = "1.0";
        paint.getTextBounds(text, 0, text.length(), getBounds);

        paint.setColor(colorBolus);

        DataManager manager = DataManager.getInstance(getContext());

        // A null result means no data of this type, and nothing is drawn.
        DataEvent[][] events = manager.getMeasurements(startTime, endTime, entryType);

        if (events == null) {
            return;
        }

        ArrayList<TextLabel> labels = new ArrayList<>();
        // Stroke width of the border drawn around auto-correction boluses.
        int borderWidth = getResources().getDimensionPixelSize(R.dimen.graph_auto_correction_bolus_border);
        // The overlap test also needs lastX to be at least 0, so this sentinel keeps the first
        // visible bar from ever counting as overlapping.
        float lastX = -10000;
        float extendedTimeWidth = 0;

        for (DataEvent[] eventSeries : events) {
            for (DataEvent event : eventSeries) {
                // Only draw events that fall within the visible window.
                if (event.timestamp >= startTime && event.timestamp <= endTime) {
                    paint.setStyle(Paint.Style.FILL);

                    long zoomedDelta = (endTime - startTime);
                    // Guards the divisions below against a zero-length window.
                    zoomedDelta = zoomedDelta >= 1 ? zoomedDelta : 1;
                    float value = (float) event.value;
                    float lowValue = 0;
                    int limitReached = 0;

                    // lowValue is 0, so values above maxLabelValue are drawn at full height and
                    // flagged. Example: with a cap of 10 a 14-unit dose is drawn as 10, gets the
                    // top marker and, for pens, the short-acting colour.
                    if (value > maxLabelValue - lowValue) {
                        value = maxLabelValue - lowValue;
                        limitReached = 1;
                    }

                    int extendedBar = 0;
                    if (event.durationMinutes > 0) {
                        // Converts duration to pixels as a fraction of the visible seconds.
                        // Example: 30 minutes on a 24-hour window 1080 px wide gives 1800 * 1080 /
                        // 86400 = 22.5 px.
                        extendedTimeWidth = event.durationMinutes * 60f * width / Math.max(1f, (endTime - startTime) / 1000f);
                        // An extended event with no extended units gets only the dark duration
                        // rectangle, with no centre bar.
                        if (event.extendedUnits < 0.001f)
                            extendedBar = 1;
                    }

                    float left = x0 + (float) ((event.timestamp - startTime) * width) / zoomedDelta;
                    // Maps value to y with maxLabelValue at y0 and 0 at the bottom of the area:
                    // half the cap lands halfway down.
                    float top = y0 + (maxLabelValue - value) * height / maxLabelValue;

                    // Three cases follow: an extended event with no units, an immediate dose
                    // (duration 0), and an extended dose with units, which draws both rectangles
                    // and an extra label.
                    if (extendedBar == 1) {
                        paint.setColor(colorBolusExtendedDark);
                        canvas.drawRect(left, top,
                                left + extendedTimeWidth, y0 + height, paint);
                    } else if (event.durationMinutes == 0) {
                        // For pen users a capped dose takes the short colour. Otherwise the flags
                        // decide: the last of the recognised codes in the list sets the colour.
                        if (DataManager.instance.stats.usesPen) {
                            if (limitReached != 0) {
                                paint.setColor(colorShort);
                            } else if (event.flags != null)
                                for (Flag flag : event.flags) {
                                    if (flag.code == 1101) {
                                        paint.setColor(colorShort);
                                    } else if (flag.code == 1102) {
                                        paint.setColor(colorMixed);
                                    } else if (flag.code == 1103) {
                                        paint.setColor(colorLong);
                                    }
                                }
                        } else
                            paint.setColor(colorBolus);

                        canvas.drawRect(
                                left - barWidth / 2,
                                top,
                                left + barWidth / 2,
                                y0 + height,
                                paint);

                        // The border rectangle is inset by half the stroke width because strokes
                        // are centred on the edge, so the border's outer edge lines up with the
                        // filled bar.
                        if (event.isAutoCorrection) {
                            paint.setColor(colorBlack);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(borderWidth);
                            canvas.drawRect(
                                    (borderWidth - barWidth) * 0.5f + left,
                                    top + (float) borderWidth / 2,
                                    (barWidth - borderWidth) * 0.5f + left,
                                    y0 + height - (float) borderWidth / 2,
                                    paint);

                            paint.setStyle(Paint.Style.FILL);
                        }

                        // A small notched cap across the top of the bar, 10 px tall with its inner
                        // point at a third of that height, marks a value that was cut off at the
                        // cap.
                        if (limitReached != 0) {
                            paint.setColor(Color.BLUE);

                            Path path = new Path();
                            path.moveTo(left - barWidth / 2, y0);
                            path.lineTo(left + barWidth / 2, y0);
                            path.lineTo(left + barWidth / 2, y0 + 10);
                            path.lineTo(left, y0 + 10f / 3);
                            path.lineTo(left - barWidth / 2, y0 + 10);
                            path.close();

                            canvas.drawPath(path, paint);
                        }
                    } else {
                        float extendedTop = y0 + (maxLabelValue - (float) event.extendedUnits) * height / maxLabelValue;
                        paint.setColor(colorBolusExtended);

                        canvas.drawRect(left, extendedTop,
                                left + extendedTimeWidth, y0 + height, paint);

                        paint.setColor(colorBolus);
                        canvas.drawRect(left - barWidth / 2, top,
                                left + barWidth / 2, y0 + height, paint);

                        // Rounds to one decimal before formatting: 2.34 becomes 23.4, then 23,
                        // then 2.3.
                        String drawnText = String.format(Locale.getDefault(), "%.1f", (double) Math.round(event.extendedUnits * 10) / 10);
                        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_label_font_size));

                        // The extended label sits in the middle of the duration rectangle, pushed
                        // right by a quarter bar width.
                        float widthFromLeft = barWidth / 4;

                        float drawnBolusCenterHorizontally = left + extendedTimeWidth / 2 + widthFromLeft;
                        float drawnBolusCenterVertically = getResources().getDimensionPixelSize(R.dimen.graph_label_font_size)
                                + y0 + height - rounding / 2f;

                        // A label counts as overlapping when its bar starts less than one bar
                        // width after the previous drawn bar.
                        boolean overlapping = left - lastX < barWidth && lastX >= 0;

                        labels.add(new TextLabel(drawnBolusCenterHorizontally, drawnBolusCenterVertically, drawnText, overlapping));
                    }

                    // Locale.US fixes the decimal separator to a point for the main label, unlike
                    // the extended label, which follows the device locale.
                    String labelText = String.format(Locale.US, "%.1f", (double) Math.round(event.value * 10) / 10);
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_label_font_size));

                    // For extended events with no units, the label is centred under the middle of
                    // the duration rectangle instead of the bar position.
                    float measuredRight = left;
                    float measuredBottom = y0 + height;
                    if (extendedBar == 1) {
                        measuredRight += extendedTimeWidth / 2;
                    }
                    // The baseline sits one font height below the area, lifted by half the
                    // rounding size.
                    measuredBottom += getResources().getDimensionPixelSize(R.dimen.graph_label_font_size);

                    boolean overlapping = left - lastX < barWidth && lastX >= 0;
                    labels.add(new TextLabel(measuredRight, measuredBottom - rounding / 2f, labelText, overlapping));

                    // Updated for every visible event, so overlap is always judged against the
                    // event just before it.
                    lastX = left;
                }
            }
        }

        // The second pass draws each non-overlapping label only when the next label arrives,
        // because the next one may turn out to overlap it. Example: with labels A (clear), B
        // (overlapping), C (overlapping), D (clear), A is held back. startFirst becomes A.x when B
        // arrives, and D closes the run with a bubble reading 3, centred between A.x and C.x. D
        // itself is drawn at the end.
        float startFirst = 0;

        int series = 0;

        TextLabel prevLabel = null;

        // Every label in this pass, plain or counted, is drawn at the overlapping-label font size.
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_overlapping_bolus_label_font_size));
        for (TextLabel label : labels) {
            if (label.overlapping) {
                series++;
            } else {
                if (series > 0) {
                    series++;

                    String countText = "" + series;
                    paint.getTextBounds(countText, 0, countText.length(), textBounds);

                    paint.setColor(ContextCompat.getColor(getContext(), R.color.basal_2132_c));

                    canvas.drawCircle(startFirst + (prevLabel.x - startFirst) / 2, prevLabel.y - (float) textBounds.height() / 2, (float) textBounds.height() * 0.8f, paint);

                    paint.setColor(Color.WHITE);
                    canvas.drawText(countText, startFirst + (prevLabel.x - startFirst) / 2 - paint.measureText(countText) / 2, label.y, paint);
                    paint.setColor(Color.BLACK);
                    series = 0;
                } else {
                    // A clear label followed by another clear label is drawn here, one step late.
                    if (prevLabel != null && prevLabel.overlapping != true) {
                        canvas.drawText(prevLabel.text, prevLabel.x - paint.measureText(prevLabel.text) / 2, prevLabel.y, paint);
                    }
                }
            }

            if (series == 1 && prevLabel != null) {
                startFirst = prevLabel.x;
            }

            prevLabel = label;
        }

        // The last label has no successor, so it is either drawn now or closes a final run into a
        // bubble.
        if (prevLabel != null && prevLabel.overlapping != true) {
            canvas.drawText(prevLabel.text, prevLabel.x - paint.measureText(prevLabel.text) / 2, prevLabel.y, paint);
        } else if (prevLabel != null) {
            series++;

            String countText = "" + series;
            paint.getTextBounds(countText, 0, countText.length(), textBounds);

            paint.setColor(Color.RED);
            float styleOffset = paint.measureText(countText) / 2;

            paint.setColor(ContextCompat.getColor(getContext(), R.color.basal_2132_c));

            canvas.drawCircle(startFirst + (prevLabel.x - startFirst) / 2, prevLabel.y - (float) textBounds.height() / 2, (float) textBounds.height() * 0.8f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(countText, startFirst + (prevLabel.x - startFirst) / 2 - styleOffset, prevLabel.y, paint);
        }
    }

    /**
     * Chooses a glyph per point. A clipped point that is not out of range gets the capped icon, 3
     * by 2 times size, or a third of that for CGM. An out-of-range CGM point gets a red diamond of
     * half-width size, and other CGM points get a circle of cgmSize. Manual points get a circle of
     * size. Example: size 10 gives a 30 by 20 px icon, or 10 by 6 px after integer truncation for
     * CGM.
     */
    public final void drawGlucosePoint(Canvas canvas, float x, float y, float value, Boolean outOfRange, Boolean isCGM, Boolean estimated, Boolean clipped, float size, float cgmSize) {
        if (clipped && !outOfRange) {
            float width = size * 3;
            float height = size * 2;

            if (isCGM) {
                width /= 3;
                height /= 3;
            }

            cappedGlucoseIcon.setBounds((int) (x - width / 2), (int) (y - height / 2), (int) (x + width / 2), (int) (y + height / 2));
            cappedGlucoseIcon.draw(canvas);
        } else {
            if (isCGM) {
                paint.setStyle(Paint.Style.FILL);

                if (outOfRange) {
                    paint.setColor(Color.RED);

                    Rect rect = new Rect();
                    rect.left = (int) (x - size);
                    rect.right = (int) (x + size);
                    rect.top = (int) (y - size);
                    rect.bottom = (int) (y + size);

                    Path path = new Path();
                    path.moveTo(rect.left, (float) (rect.bottom - rect.top) / 2 + rect.top);

                    path.setFillType(Path.FillType.WINDING);
                    path.lineTo((float) (rect.right - rect.left) / 2 + rect.left, rect.top);
                    path.lineTo(rect.right, (float) (rect.bottom - rect.top) / 2 + rect.top);
                    path.lineTo((float) (rect.right - rect.left) / 2 + rect.left, rect.bottom);
                    path.lineTo(rect.left, (float) (rect.bottom - rect.top) / 2 + rect.top);
                    path.close();
                    canvas.drawPath(path, paint);
                } else {
                    // For in-range CGM points, estimated wins over the goal colours. Goal colours
                    // compare against DataManager's level and threshold, with both bounds
                    // themselves counting as within goal.
                    if (estimated)
                        paint.setColor(estimatedColor);
                    else if (value < DataManager.getInstance(getContext()).getLevel()) {
                        paint.setColor(belowGoalColor);
                    } else if (value > DataManager.getInstance(getContext()).getThreshold()) {
                        paint.setColor(aboveGoalColor);
                    } else {
                        paint.setColor(withinGoalColor);
                    }

                    canvas.drawCircle(x, y, cgmSize, paint);
                }
            } else {
                paint.setStyle(Paint.Style.FILL);

                if (value < DataManager.getInstance(getContext()).getLevel()) {
                    paint.setColor(belowGoalColor);
                } else if (value > DataManager.getInstance(getContext()).getThreshold()) {
                    paint.setColor(aboveGoalColor);
                } else {
                    paint.setColor(withinGoalColor);
                }

                canvas.drawCircle(x, y, size, paint);
            }
        }
    }

    /**
     * Draws a rounded box to the right of (x, y) with a triangle pointing back to that point, then
     * the event's value inside. Alpha below 254 makes the box and text translucent; onDraw passes
     * smaller alpha as the centre reading gets farther from the centre.
     */
    public final void drawInfoBar(Canvas canvas, float x, float y, int alpha, DataEvent event, Boolean arrowOnly) {
        float height = getResources().getDimensionPixelSize(R.dimen.graph_infobar_height);
        float width = getResources().getDimensionPixelSize(R.dimen.graph_infobar_width);

        RectF bounds = new RectF();
        bounds.left = x + getResources().getDimensionPixelSize(R.dimen.graph_triangle_size);
        bounds.right = x + getResources().getDimensionPixelSize(R.dimen.graph_triangle_size) + width;
        bounds.top = y - height / 2;
        bounds.bottom = y + height / 2;

        float borderSize = getResources().getDimensionPixelSize(R.dimen.graph_infobar_rounded_edge_size);
        float borderSizeY = getResources().getDimensionPixelSize(R.dimen.graph_infobar_rounded_edge_size);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.menu_bg_color));
        if (alpha < 254) {
            // Keeps the colour's RGB and replaces its alpha byte: alpha 128 gives 0x80 in the top
            // byte.
            int mask = (0x00ffffff & paint.getColor()) | (alpha << 24);
            paint.setColor(mask);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRoundRect(bounds, borderSize, borderSizeY, paint);

        // The triangle's tip is at (x, y) and its base lies on the box's left edge, one triangle
        // size above and below.
        AppHelper.drawTriangle(canvas, (int)(x + getResources().getDimensionPixelSize(R.dimen.graph_triangle_size)), (int)(y - getResources().getDimensionPixelSize(R.dimen.graph_triangle_size)), (int)(x + getResources().getDimensionPixelSize(R.dimen.graph_triangle_size)), (int)(y + getResources().getDimensionPixelSize(R.dimen.graph_triangle_size)), (int)x, (int)y, paint);

        if (arrowOnly)
            return;

        String stampPostfix = event.isMinutes ? " m" : "";

        paint.setColor(Color.argb(alpha, 255, 255, 255));

        // Values show one decimal unless they are glucose and DataManager is not using mmol units,
        // which gives whole numbers.
        String postfixStyleAndValue = "%.1f";

        if (event.entryType == Constants.EntryType.GLUCOSE) {
            if (!DataManager.getInstance(getContext()).instance.stats.useMmolUnits)
                postfixStyleAndValue = "%.0f";
        }

        // Rounding to one decimal happens before formatting, so "%.0f" formats the already-rounded
        // value: 123.46 becomes 123.5, then "124".
        String stampedValue = String.format(Locale.getDefault(), postfixStyleAndValue, (double) Math.round(event.value * 10) / 10);

        String textTemp = stampedValue + stampPostfix;
        Rect bounds2 = new Rect();
        paint.getTextBounds(textTemp, 0, textTemp.length(), bounds2);

        // Centres the combined value and suffix horizontally in the box; the baseline at y plus
        // half the text height centres it vertically.
        float textX = bounds.left + (bounds.width() - bounds2.width()) / 2;
        float textY = y + (float) bounds2.height() / 2;

        canvas.drawText(stampedValue, textX, textY, paint);
        // Only the suffix is skewed, and the skew is reset so later text on the shared paint is
        // upright.
        paint.setTextSkewX(-0.25f);
        canvas.drawText(stampPostfix, textX + paint.measureText(stampedValue), textY, paint);
        paint.setTextSkewX(0.0f);
    }

    /**
     * Draws basal rates as a step line. Each event adds a horizontal segment at the previous rate
     * up to its own x, then a vertical riser to its own rate. Unknown events break the line and
     * are marked with start and end icons, and suspended or paused spans are shaded. In readable
     * mode, rate labels are shown only when no two events are under 10 minutes apart; otherwise
     * the info bar shows the rate spanning the centre.
     */
    public final void drawBasal(Canvas canvas, int width, int height, int x0, int y0, boolean readable) {
        DataManager manager = DataManager.getInstance(getContext());

        DataEvent[][] events = manager.getMeasurements(startTime, endTime, Constants.EntryType.INSULING_BASAL);

        if (events == null) {
            return;
        }

        // Scaling to 1.15 times the largest rate keeps the highest step about 13% below the top of
        // the area.
        float max = manager.maxBasal * 1.15f;

        ArrayList<TextLabel> labels = new ArrayList<>();
        long centerTime = startTime + (endTime - startTime) / 2;
        DataEvent centerEvent = null;

        DataEvent eventPrev = null;
        boolean labelNeeded = true;
        double lastValue = -1.0;
        float prevX = 0;
        float prevTop = 0;


        for (DataEvent[] eventSeries : events) {
            for (DataEvent event : eventSeries) {
                float left;
                long zoomedDelta = (endTime - startTime);
                zoomedDelta = zoomedDelta >= 1 ? zoomedDelta : 1;
                left = x0 + (float) ((event.timestamp - startTime) * width) / zoomedDelta;
                float top = y0 + height * (float) (max - event.value) / max;

                float offset = 0;

                paint.setStyle(Paint.Style.FILL);

                // Line thickness scales with the area height: an 80 px area gives 1 px lines.
                float strokeThickness = height / 80f;

                paint.setStrokeWidth(strokeThickness);

                // The riser is lengthened by half a stroke at each end, whichever way it goes, so
                // with butt caps it covers the corners of the thicker horizontal strokes it joins.
                offset = prevTop < top ? -strokeThickness / 2 : strokeThickness / 2;

                // Only the first of a run of unknown events gets the start icon, centred on the
                // level the line was at before the run.
                if (event.isUnknown() && !(eventPrev != null && eventPrev.isUnknown())) {
                    int textX = (int) (left - 2);
                    int textY;

                    if (eventPrev == null) {
                        textY = (int) (top - tempBasalHeight * 0.5);
                    } else {
                        textY = (int) (prevTop - tempBasalHeight * 0.5);
                    }

                    BitmapDrawable icon;

                    if (event.isAbsolute) {
                        icon = basalStartIcon;
                    } else {
                        icon = tempBasalStartIcon;
                    }

                    icon.setBounds(textX, textY, textX + tempBasalWidth, textY + tempBasalHeight);
                    icon.draw(canvas);
                }

                if (eventPrev != null) {
                    // One close pair turns labels off for the whole draw, not just for that pair.
                    if ((event.timestamp - eventPrev.timestamp) < 10 * 60 * 1000) {
                        labelNeeded = false;
                    }

                    // The horizontal segment takes its colour from the event that began it; the
                    // riser below takes the colour of the event it leads to.
                    if (eventPrev.isAlert)
                        paint.setColor(Color.argb(190, 255, 0, 0));
                    else
                        paint.setColor(Color.argb(190, 0, 0, 160));

                    // No horizontal segment follows an unknown event, so the span of an unknown
                    // rate is left blank apart from the icons.
                    if (!eventPrev.isUnknown()) {
                        canvas.drawLine(prevX, prevTop, left, prevTop, paint);
                    }

                    if (event.isAlert)
                        paint.setColor(Color.argb(190, 255, 0, 0));
                    else
                        paint.setColor(Color.argb(190, 0, 0, 160));

                    if (!eventPrev.isUnknown() && !event.isUnknown()) {
                        canvas.drawLine(left, prevTop + offset, left, top - offset, paint);
                    }

                    // The end icon is placed so its right edge sits 2 px past the x where known
                    // data resumes.
                    if (!event.isUnknown() && eventPrev.isUnknown()) {
                        int textX = (int) (left - tempBasalWidth + 2);
                        int textY = (int) (top - tempBasalHeight * 0.5);

                        BitmapDrawable icon;

                        if (eventPrev.isAbsolute) {
                            icon = basalEndIcon;
                        } else {
                            icon = tempBasalEndIcon;
                        }

                        icon.setBounds(textX, textY, textX + tempBasalWidth, textY + tempBasalHeight);
                        icon.draw(canvas);
                    }

                    // Shades the whole area height between the previous and current x when the
                    // previous event was suspended or paused.
                    if (eventPrev.isSuspended || eventPrev.isPausedStart || eventPrev.isPausedEnd) {
                        int suspendedColor = ContextCompat.getColor(getContext(), R.color.insulin_basal_suspended_color);
                        paint.setColor(suspendedColor);
                        canvas.drawRect(prevX, y0, left, y0 + height, paint);
                    }
                    // Picks the event whose span covers the window centre, skipped when the span
                    // ends in an unknown event.
                    if (event.timestamp > centerTime && eventPrev.timestamp <= centerTime) {
                        if (!event.isUnknown())
                            centerEvent = eventPrev;
                    }

                }

                // Labels only changes in rate greater than 0.001; lastValue starting at -1 makes
                // the first known rate always get a label.
                if (readable && event.isUnknown() != true && Math.abs(lastValue - event.value) > 0.001f) {
                    labels.add(new TextLabel(left + 2, top - strokeThickness, String.valueOf(event.value), false));
                    lastValue = event.value;
                }

                eventPrev = event;
                prevTop = top;
                prevX = left;
            }
        }

        if (readable) {
            if (labelNeeded) {
                for (TextLabel label : labels) {
                    paint.setColor(ContextCompat.getColor(getContext(), R.color.black));
                    canvas.drawText(label.text, label.x, label.y, paint);
                }
            } else {
                if (centerEvent != null) {
                    drawInfoBar(canvas, x0 + (float) width * 0.5f, y0 + (float) height * (float) (max - centerEvent.value) / max, 255, centerEvent, Boolean.FALSE);
                }
            }
        }
    }

    /**
     * Label position and text, plus whether its bar was closer than one bar width to the previous
     * bar, which the second pass of drawInsulinBars uses to group labels into count bubbles.
     */
    public static class TextLabel {
        public final float x;
        public final float y;
        public final String text;
        public final boolean overlapping;

        public TextLabel(float x, float y, String text, boolean overlapping) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.overlapping = overlapping;
        }
    }

    /**
     * A glucose point queued for drawing after the first pass.
     */
    public static class GlucosePoint {
        /**
         * Deferring these points until after the in-range CGM circles paints them on top of those
         * circles.
         */
        public final float x;
        public final float y;
        public final float value;
        public final boolean isOutOfRange;
        public final boolean isCgm;
        public final boolean isClipped;

        public GlucosePoint(float x, float y, float value, boolean isOutOfRange, boolean isCgm, boolean isClipped) {
            this.x = x;
            this.y = y;
            this.value = value;
            this.isOutOfRange = isOutOfRange;
            this.isCgm = isCgm;
            this.isClipped = isClipped;
        }
    }

    //For finding next shown item fast regardless how big the list is
    public final int findIndex(DataEvent[] events, int startIndex, int chunkSize, boolean reverse) {
        // Returns the first index at or after startTime (forward) or the last at or before endTime
        // (reverse). It steps by chunkSize and halves the step on each call, so events must be
        // sorted by ascending timestamp. Negative starts are clamped to 0 here, and a chunkSize
        // below 1 returns at once, which covers empty or tiny arrays because onDraw passes
        // length/2 - 1. Example: timestamps 0 to 99, startTime 60, chunk 49 visits 0, 50, 75, 62,
        // 55, 59 and returns 60.
        int index = Math.max(0, startIndex);

        if (chunkSize < 1) {
            return index;
        }

        DataEvent event = events[index];

        if (reverse) {
            // In reverse mode an event past endTime means the answer lies earlier, so the search
            // steps back; otherwise it checks whether the next event is still inside the window.
            if (event.timestamp > endTime) {
                index--;
                if (index < 0) {
                    return 0;
                }
                if (events[index].timestamp <= endTime) {
                    return index;
                }
            } else {
                index++;
                if (index == events.length) {
                    return index - 1;
                } else if (events[index].timestamp <= endTime) {
                    // If next event is still within range, make a bigger leap for efficiency
                    return findIndex(events, Math.min(events.length - 1, index + chunkSize), chunkSize / 2, true);
                } else {
                    return index;
                }
            }

            return findIndex(events, Math.min(events.length - 1, index - chunkSize), chunkSize / 2, true);
        } else {
            // In forward mode an event before startTime means the answer lies later; an event
            // already inside means the answer lies earlier, unless the one before it falls
            // outside.
            if (event.timestamp < startTime) {
                index++;
                if (index == events.length) {
                    return index - 1;
                } else if (events[index].timestamp >= startTime) {
                    return index;
                }
            } else {
                index--;
                if (index < 0) {
                    return 0;
                } else if (events[index].timestamp >= startTime) {
                    return findIndex(events, Math.max(0, index - chunkSize), chunkSize / 2, false);
                } else {
                    return index;
                }
            }

            return findIndex(events, Math.min(events.length - 1, index + chunkSize), chunkSize / 2, false);
        }
    }

    /**
     * Places a one-day window ending 6 hours after the latest data and starts a strong forward
     * fling. onDraw keeps shifting the window while the fling lasts; once endTime passes the
     * latest data plus half the span, recenterPending makes it stop the fling and shift back so
     * the latest data sits at the centre.
     */
    public final void resetToLatest() {
        endTime = DataManager.getInstance(getContext()).getEndTime() + DateUtils.HOUR_IN_MILLIS * 6;
        startTime = endTime - DateUtils.DAY_IN_MILLIS;
        scrollVelocity = 10000;
        recenterPending = true;
        handler.post(animationTask);
    }

    /** Shift the visible window by delta milliseconds, snapping to the adjacent manual glucose reading. */
    public final void shiftRange(long delta) {
        // Shifts the window by an amount that may differ from delta. The first three shifts in a
        // new direction are dropped. Slow drags snap to the nearest manual reading on that side
        // and then hold there until the drag has covered the jump, while fast flings move freely.
        // The window then stays no earlier than one window before the data, and the new centre is
        // saved in stats.lastUpdated.
        long applied = 0L;

        if (delta < 0) {
            if (dragStreak > 0)
                dragStreak = 0;
            dragStreak--;
        } else if (delta > 0) {
            if (dragStreak < 0)
                dragStreak = 0;
            dragStreak++;
        }

        long center = startTime + (endTime - startTime) / 2;
        // Snap targets must lie within 2,000,000 ms divided by zoom of the centre, so the reach
        // narrows as the user zooms in.
        long window = (long) (2E06 / zoom);

        // Zeroing delta also clears any pending snap, so a reversal or a fresh drag starts without
        // old snap debt.
        if (Math.abs(dragStreak) <= 3) {
            delta = snapRemainder = 0;
        }

        // Above 5000 the fling moves by delta directly and ignores snapping.
        if (Math.abs(scrollVelocity) > 5000) {
            // No snap while flinging
            applied = delta;
        } else if (delta < 0) {
            long snapDistance;
            // Jumps straight to the previous reading so it sits at the centre, and stops the
            // fling. Example: a reading 600,000 ms before the centre moves the window back 600,000
            // ms and sets the remainder to -600,000.
            if (prevReading != null && (snapDistance = prevReading.timestamp - center) != 0L
                    && snapDistance > -window && snapRemainder == 0L) {
                snapRemainder = snapDistance;
                scrollVelocity = 0;
                applied = snapDistance;
            } else {
                // Later backward deltas reduce the debt without moving. Example: from -600,000,
                // six deltas of -100,000 bring it to 0; an overshoot to +50,000 moves the window
                // back by 50,000 and clears the debt.
                snapRemainder -= delta;
                if (snapRemainder >= 0L) {
                    applied = -snapRemainder;
                    snapRemainder = 0L;
                }
            }
        } else if (delta > 0) {
            long snapDistance;
            // The forward case mirrors the backward one with nextReading; the remainder is
            // positive and is worked off until it reaches zero or below.
            if (nextReading != null && (snapDistance = nextReading.timestamp - center) < window
                    && snapRemainder == 0L) {
                snapRemainder = snapDistance;
                scrollVelocity = 0;
                applied = snapDistance;
            } else {
                snapRemainder -= delta;
                if (snapRemainder <= 0L) {
                    applied = -snapRemainder;
                    snapRemainder = 0L;
                }
            }
        }

        startTime += applied;

        // The end moves with the start unless the start would pass one window before the data;
        // then both are pinned so the window ends exactly at the data start.
        if (startTime > DataManager.getInstance(getContext()).getStartTime() - Math.round(DateUtils.DAY_IN_MILLIS / zoom)) {
            endTime += applied;
        } else {
            startTime = DataManager.getInstance(getContext()).getStartTime() - Math.round(DateUtils.DAY_IN_MILLIS / zoom);
            endTime = startTime + Math.round(DateUtils.DAY_IN_MILLIS / zoom);
        }

        // Saving the centre lets onAttachedToWindow restore the same view position when the view
        // is attached again.
        DataManager.getInstance(getContext()).instance.stats.lastUpdated = startTime + (endTime - startTime) / 2;
    }

    /**
     * Registers for data broadcasts and picks the initial window. If DataManager has not requested
     * a profile and is not initialised, the constructor's window stays. With data, a one-day
     * window is centred on the saved centre and range clamping is turned on; otherwise the window
     * resets to the latest data.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(dataReceiver, new IntentFilter("newDataReceivedFromServer"));

        DataManager manager = DataManager.getInstance(getContext());

        if (!manager.profileRequested.booleanValue() && !manager.initialized.booleanValue()) {
            Timber.d("Has no date span, data refresh has probably not been received from server yet");
        } else if (DataManager.getInstance(getContext()).hasData()) {
            hasLoadedRange = true;

            endTime = DataManager.getInstance(getContext()).instance.stats.lastUpdated + DateUtils.HOUR_IN_MILLIS * 12;
            startTime = DataManager.getInstance(getContext()).instance.stats.lastUpdated - DateUtils.HOUR_IN_MILLIS * 12;
        } else {
            resetToLatest();
        }
    }

    /**
     * Unregisters the same receiver registered on attach, so attach and detach must stay paired.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dataReceiver);
        // Without onDraw a fling never slows down: its frames end with the view.
        handler.removeCallbacks(animationTask);
    }

    /**
     * "glucose" restarts the animation loop, which redraws with new data; "span_updated" moves the
     * window to the latest data. Each intent must carry a command extra, since it is compared
     * without a null check.
     */
    public final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");

            if (command.compareTo("glucose") == 0) {
                handler.post(animationTask);
            } else if (command.compareTo("span_updated") == 0) {
                resetToLatest();
            }
        }
    };

    /**
     * Lays out, from the top, the header, the time-axis row, the glucose area, the insulin area
     * (only when there is bolus or basal data) and the activity bars. Before anything moves on
     * screen it applies the range clamp, the recentring and the fling shift, so all layers in a
     * frame use the same window. Drawing glucose also refreshes centreReading, prevReading and
     * nextReading for shiftRange.
     */
    @Override
    public void onDraw(Canvas canvas) {
        Resources res  = getResources();

        // Reloaded every frame because drawGlucosePoint reads these fields.
        estimatedColor= ContextCompat.getColor(getContext(), R.color.glucose_point_estimated);
        belowGoalColor= ContextCompat.getColor(getContext(), R.color.glucose_point_below_goal);
        aboveGoalColor= ContextCompat.getColor(getContext(), R.color.glucose_point_above_goal);
        withinGoalColor= ContextCompat.getColor(getContext(), R.color.glucose_point_within_goal);

        int x0 = 0;
        int y0 = headerHeight;

        int smallLineWidth = getResources().getDimensionPixelSize(R.dimen.report_fragment_separator_width);
        int lineColor = getResources().getColor(R.color.gray_border_color);
        boolean hasInsulinData = (!DataManager.getInstance(getContext()).bolusEntries.isEmpty()) || !DataManager.getInstance(getContext()).basalEntries.isEmpty();

        // Leaves a 4 px strip at the bottom, matching the background rectangle drawn below.
        int height = getHeight() - headerHeight - 4;

        if (hasInsulinData)
            height -= footerHeight;

        int width = getWidth();


        paint.setColor(Color.WHITE);
        canvas.drawRect(0, headerHeight, width, getHeight() - 4, paint);

        AppHelper.drawSeparatorLine(canvas, paint, lineColor, 0, width, y0, smallLineWidth);
        AppHelper.drawSeparatorLine(canvas, paint, lineColor, 0, width, getHeight() - smallLineWidth, smallLineWidth);

        // Carb labels, basal labels and the basal info bar appear only when not in portrait; the
        // header info button appears only in portrait.
        boolean readable = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;

        int graphHeight = height - getResources().getDimensionPixelSize(R.dimen.graph_glucose_axis_height);
        // With insulin data the glucose area gets half the chart height minus two separator
        // widths, and the insulin area gets what is left.
        int halfGraphHeight = graphHeight / 2 - smallLineWidth * 2;
        int sidePadding = getResources().getDimensionPixelSize(R.dimen.report_fragment_side_padding);

        int graphY0 = headerHeight + getResources().getDimensionPixelSize(R.dimen.graph_glucose_axis_height);

        int right = width - infoButtonWidth / 2 - sidePadding;
        int bottom = headerHeight;

        paint.setColor(ContextCompat.getColor(getContext(), R.color.transparent));
        canvas.drawRect(sidePadding, 0, right + sidePadding, y0, paint);

        int textMargin = getResources().getDimensionPixelSize(R.dimen.graph_header_text_padding);

        String timeline = getResources().getString(R.string.timeline);

        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_header_font_size));
        paint.setColor(Color.BLACK);

        // When AppHelper.isRtl() is true, the title is right-aligned and the info button moves to the left
        // edge.
        if (AppHelper.isRtl()) {
            // Right-to-left layouts align the title to the right edge; others start it at the side
            // padding.
            canvas.drawText(timeline, right - paint.measureText(timeline, 0, timeline.length()) - textMargin, bottom - textMargin, paint);
        } else {
            canvas.drawText(timeline, sidePadding, bottom - textMargin, paint);
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int top = bottom - (int) ((float) textMargin / 2) - infoButtonHeight;
            if (AppHelper.isRtl()) {
                infoButton.setBounds(textMargin, top, textMargin + infoButtonWidth, top + infoButtonHeight);
            } else {
                infoButton.setBounds(right + sidePadding - infoButtonWidth, top, right + sidePadding, top + infoButtonHeight);
            }

            infoButton.draw(canvas);
        }

        int glucoseGraphHeight = hasInsulinData ? halfGraphHeight : (graphHeight - smallLineWidth * 2);
        int insulinGraphHeight = height - glucoseGraphHeight - getResources().getDimensionPixelSize(R.dimen.graph_glucose_axis_height) - smallLineWidth * 2;

        // Clipping from the header down keeps the time labels, carbs and other content drawn later
        // off the title row.
        canvas.clipRect(0, this.headerHeight, width, getHeight() + this.headerHeight);

        if(hasLoadedRange) {
            long earliest = DataManager.getInstance(getContext()).getStartTime();
            long latest = DataManager.getInstance(getContext()).getEndTime();

            // loadedStart and loadedEnd only ever widen toward DataManager's current range; 0
            // marks them unset.
            if(loadedStart > earliest || loadedStart == 0) {
                loadedStart = earliest;
            }

            if(loadedEnd < latest || loadedEnd == 0) {
                loadedEnd = latest;
            }

            // If the window drifts more than windowMarginMs past the loaded data, it is pulled
            // back through shiftRange, so the streak and snap rules there also apply.
            if (startTime < (loadedStart - DataManager.getInstance(getContext()).windowMarginMs)) {
                shiftRange(loadedStart - startTime);
            }

            if (endTime > (loadedEnd + DataManager.getInstance(getContext()).windowMarginMs)) {
                shiftRange(loadedEnd - endTime);
            }
        }

        // Velocity is turned into a shift in milliseconds: 1000 gives 300,000 ms this frame.
        long delta = (long) scrollVelocity * 300;

        if (recenterPending) {
            // With endTime set to mid, the latest data sits at the centre. Example: a 24-hour span
            // and data ending at T give mid = T + 12h; an endTime of T + 14h shifts the window
            // back 2 hours to T - 12h through T + 12h.
            long mid = DataManager.getInstance(getContext()).getEndTime() + (endTime - startTime) / 2;

            if (mid > 0 && endTime > mid) {
                scrollVelocity = 0;
                recenterPending = false;
                long shift = endTime - mid;
                startTime -= shift;
                endTime -= shift;
                delta = 0;
            }
        }

        if (Math.abs(delta) > 1) {
            shiftRange(delta);
        }

        // A 10% decay per frame ends the fling; animationTask stops re-posting once the velocity
        // falls below 1.
        scrollVelocity *= 0.9;

        float level = DataManager.getInstance(getContext()).getRelativeLevel();
        float target = DataManager.getInstance(getContext()).getProgressFraction();

        //Glucose Y-Axis
        AppHelper.drawTargetRange(getContext(), canvas, width, glucoseGraphHeight, 0, y0 + getResources().getDimensionPixelSize(R.dimen.graph_glucose_axis_height) + smallLineWidth, paint, level, target);

        //Lines between categories
        if (hasInsulinData) {
            AppHelper.drawSeparatorLine(canvas, paint, lineColor, 0, width, headerHeight + smallLineWidth * 2 + getResources().getDimensionPixelSize(R.dimen.graph_glucose_axis_height) + glucoseGraphHeight + insulinGraphHeight, smallLineWidth);

            // Pen users get two bar passes, for bolus pens capped at 10 and for basal pens capped
            // at 1.05 times the largest basal; others get bolus bars plus the basal step line.
            if (DataManager.getInstance(getContext()).instance.stats.usesPen) {
                drawInsulinBars(canvas,
                        width,
                        insulinGraphHeight,
                        0,
                        graphY0 + glucoseGraphHeight + smallLineWidth * 2,
                        getResources().getDimensionPixelSize(R.dimen.report_card_rounded_corner_size) / 2,
                        Constants.EntryType.INSULIN_PEN_BOLUS,
                        10);

                float maxBasal = DataManager.getInstance(getContext()).maxBasal * 1.05f;

                drawInsulinBars(canvas,
                        width,
                        insulinGraphHeight,
                        0,
                        graphY0 + glucoseGraphHeight + smallLineWidth * 2,
                        getResources().getDimensionPixelSize(R.dimen.report_card_rounded_corner_size) / 2,
                        Constants.EntryType.INSULIN_PEN_BASAL,
                        maxBasal);

            } else {
                drawInsulinBars(canvas,
                        width,
                        insulinGraphHeight,
                        0,
                        graphY0 + glucoseGraphHeight + smallLineWidth * 2,
                        getResources().getDimensionPixelSize(R.dimen.report_card_rounded_corner_size) / 2,
                        Constants.EntryType.INSULIN_BOLUS,
                        10);

                drawBasal(canvas,
                        width, insulinGraphHeight,
                        0,
                        graphY0 + glucoseGraphHeight + smallLineWidth * 2,
                        readable);
            }

            //Line under carb graph
            AppHelper.drawSeparatorLine(canvas, paint, lineColor, 0, width, graphY0 + glucoseGraphHeight + smallLineWidth, smallLineWidth);
        }

        int rangeTextY0 = graphY0 + glucoseGraphHeight + insulinGraphHeight + getResources().getDimensionPixelSize(R.dimen.graph_label_font_size);
        int timeCircleY0 = rangeTextY0 + smallLineWidth * 3 + getResources().getDimensionPixelSize(R.dimen.report_card_rounded_corner_size);

        // SLEEP is used both to build the sleep modes and later to choose each bar's colour; every
        // other type gets the exercise colour.
        UserActivityMode.ActivityType activityType = UserActivityMode.ActivityType.SLEEP;

        DataEvent[][] events = DataManager.getInstance(getContext()).getMeasurements(startTime, endTime, Constants.EntryType.EVENT);
        List<DataEvent> eventList = new ArrayList<>();

        for (DataEvent[] eventSeries : events) {
            eventList.addAll(Arrays.asList(eventSeries));
        }

        ArrayList<Long> sleepValues = new ArrayList<>();
        ArrayList<Long> sleepEndValues = new ArrayList<>();
        ArrayList<Long> exerciseValues = new ArrayList<>();
        ArrayList<Long> exerciseEndValues = new ArrayList<>();

        for (int i = 0; i < eventList.size(); i++) {
            DataEvent event = eventList.get(i);

            // Event codes sort timestamps into start and end lists for sleep and exercise; one
            // code of each group adds the same timestamp to both lists.
            switch ((int) event.value) {
                case 500025:
                    sleepValues.add(event.timestamp);
                    break;
                case 500026:
                    sleepValues.add(event.timestamp);
                    sleepEndValues.add(event.timestamp);
                    break;
                case 500027:
                    sleepEndValues.add(event.timestamp);
                    break;
                case 500028:
                    exerciseValues.add(event.timestamp);
                    break;
                case 500029:
                    exerciseValues.add(event.timestamp);
                    exerciseEndValues.add(event.timestamp);
                    break;
                case 500030:
                    exerciseEndValues.add(event.timestamp);
                    break;
            }
        }

        List<UserActivityMode> sleepModes = AppHelper.buildActivityModes(activityType, sleepValues, sleepEndValues);
        List<UserActivityMode> exerciseModes = AppHelper.buildActivityModes(UserActivityMode.ActivityType.EXERCISE, exerciseValues, exerciseEndValues);
        // The sleep list itself receives the exercise modes, then everything is sorted with
        // RecordComparator before drawing.
        List<UserActivityMode> modes = sleepModes;

        modes.addAll(exerciseModes);

        Collections.sort(modes, new RecordComparator());

        Interval internalInterval = new Interval(startTime, endTime);
        long graphWidthInMillis = Math.max(internalInterval.toDurationMillis(), 1);

        paint.setStyle(Paint.Style.FILL);
        for (UserActivityMode mode : modes) {
            // Converts each mode's interval to pixels with long arithmetic; the span is at least 1
            // ms so the division is safe.
            long left = x0 + width * (mode.interval.getStartMillis() - startTime) / graphWidthInMillis;
            long rectWidth = (long) mode.interval.toDurationMillis() * width / graphWidthInMillis;

            paint.setColor(ContextCompat.getColor(getContext(), mode.type == activityType ? R.color.user_activity_mode_sleep : R.color.user_activity_mode_exercise));
            canvas.drawRoundRect(new RectF(left, timeCircleY0, left + rectWidth, timeCircleY0 + getResources().getDimensionPixelSize(R.dimen.graph_user_activity_mode_bar_height)), getResources().getDimensionPixelSize(R.dimen.rounded_corner_size_button), getResources().getDimensionPixelSize(R.dimen.rounded_corner_size_button), paint);
        }

        int textTop = headerHeight + smallLineWidth;

        long visibleSpan = (endTime - startTime);

        if (visibleSpan == 0) {
            visibleSpan = 1;
        }

        paint.setColor(ContextCompat.getColor(getContext(), R.color.graph_header_font_color));
        paint.setTextSize(res.getDimensionPixelSize(R.dimen.insulin_x_axis_info_font_size));

        TimeStep mode = TimeStep.HOUR;
        TimeStep[] timeSteps = TimeStep.values();

        boolean triggered = false;
        long stepMillis = 1000L * (60 * 60);

        // Steps to larger tick spacings until the span holds at most 10 of them. Example: a
        // 24-hour span has 24 one-hour steps, too many, so four-hour ticks (6 steps) are used; a
        // 72-hour span moves on to 12-hour ticks.
        while ((endTime - startTime) / stepMillis > 10 && !triggered) {
            mode = timeSteps[(mode.ordinal() + 1) % timeSteps.length];

            if (mode == TimeStep.NUM_OF_MODES) {
                mode = TimeStep.THREE_SIXTY_FIVE_DAY;
                triggered = true;
            }

            switch (mode) {
                case HOUR:
                    stepMillis = 1000L * (60 * 60);
                    break;
                case FOUR_HOUR:
                    stepMillis = 1000L * (60 * 60 * 4);
                    break;
                case TWELVE_HOUR:
                    stepMillis = 1000L * (60 * 60 * 12);
                    break;
                case DAY:
                    stepMillis = 1000L * (60 * 60 * 24);
                    break;
                case FOUR_DAY:
                    stepMillis = 1000L * (60 * 60 * 24 * 4);
                    break;
                case TEN_DAY:
                    stepMillis = 1000L * (60 * 60 * 24 * 10);
                    break;
                case THIRTY_DAY:
                    stepMillis = 1000L * (60 * 60 * 24 * 30);
                    break;
                case HUNDRED_DAY:
                    stepMillis = 1000L * (60 * 60 * 24 * 100);
                    break;
                case THREE_SIXTY_FIVE_DAY:
                    stepMillis = 1000L * (60 * 60 * 24 * 365);
                    break;
                default:
                    break;
            }
        }

        // Finds the step multiple at or before startTime in UTC, then subtracts the current zone
        // offset so ticks fall on local boundaries. Example: at UTC+2 with four-hour steps, 08:00
        // UTC minus 2 hours gives 06:00 UTC, which is 08:00 local. Today's offset is used for
        // every tick in the window.
        int offset = TimeZone.getDefault().getOffset((new Date()).getTime());
        long current = stepMillis;

        current -= startTime % current;
        current += startTime;

        current -= stepMillis;
        current -= offset;

        String dateFormat;

        // Steps of a day or more show month and day; the 365-day step shows month and year;
        // shorter steps show hours and minutes.
        switch (mode) {
            case DAY:
            case FOUR_DAY:
            case TEN_DAY:
            case THIRTY_DAY:
            case HUNDRED_DAY:
                dateFormat = "MMM d";
                break;
            case THREE_SIXTY_FIVE_DAY:
                dateFormat = "MMM-yy";
                break;
            default:
                dateFormat = "HH:mm";
        }
        SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Rect formatBounds = new Rect();

        // The bounds of the pattern text itself stand in for label height when centring labels in
        // the axis row.
        paint.getTextBounds(dateFormat, 0, dateFormat.length(), formatBounds);

        int dateOffset = (getResources().getDimensionPixelSize(R.dimen.graph_glucose_axis_height) - formatBounds.height()) / 2;
        int deltaTime0 = dateOffset + formatBounds.height();

        // Starting one step before the window and ending one step past it lets partly visible
        // labels appear at both edges.
        while (current < endTime + stepMillis) {
            long deltaTime = (current - startTime) * width / visibleSpan + x0;

            String timeText = df.format(new Date(current));

            paint.setColor(ContextCompat.getColor(getContext(), R.color.graph_header_font_color));
            canvas.drawText(timeText, deltaTime - paint.measureText(timeText) / 2, textTop + deltaTime0, paint);

            current += stepMillis;
        }

        // A vertical line and downward triangle mark the centre, which is where the info bars and
        // the date box refer.
        int centerX = width / 2;

        paint.setColor(ContextCompat.getColor(getContext(), R.color.menu_bg_color));

        paint.setStrokeWidth(3);
        float lineTop = graphY0;
        float lineBottom = headerHeight + smallLineWidth * 2 + getResources().getDimensionPixelSize(R.dimen.graph_glucose_axis_height) + glucoseGraphHeight + insulinGraphHeight;
        canvas.drawLine(centerX, lineTop, centerX, lineBottom, paint);

        int triangleSize = getResources().getDimensionPixelSize(R.dimen.graph_triangle_size);
        AppHelper.drawTriangle(canvas, centerX - triangleSize, graphY0, centerX + triangleSize, graphY0, centerX, graphY0 + triangleSize, paint);

        //Carb
        int glucoseY0 = headerHeight + smallLineWidth + getResources().getDimensionPixelSize(R.dimen.graph_glucose_axis_height);
        // Each triangle is carbWidth wide at its base and carbWidth tall.
        float carbWidth = (float) width / barWidthDivider.getFloat();

        // All visible carb triangles are added to one path and filled once after the loop, while
        // their labels are drawn in black as each is found.
        DataEvent[][] carbEvents = DataManager.getInstance(getContext()).getMeasurements(startTime, endTime, Constants.EntryType.CARB);

        if (carbEvents != null) {
            paint.setStyle(Paint.Style.FILL);

            Path path = new Path();

            paint.setColor(Color.BLACK);

            for (DataEvent[] eventSeries : carbEvents) {
                for (DataEvent event : eventSeries) {
                    if (event.timestamp >= startTime && event.timestamp <= endTime) {
                        long zoomDelta = endTime - startTime;
                        zoomDelta = zoomDelta >= 1 ? zoomDelta : 1;

                        float carbX = (float) (event.timestamp - startTime) * width / zoomDelta;

                        float centerY = (float) glucoseY0 + glucoseGraphHeight;

                        path.moveTo(carbX - carbWidth / 2, centerY);
                        path.lineTo(carbX + carbWidth / 2, centerY);
                        // The base lies on the bottom edge of the glucose area and the apex points
                        // up; the label sits half a font height above the apex.
                        path.lineTo(carbX, centerY - carbWidth);
                        path.lineTo(carbX - carbWidth / 2, centerY);

                        //Label for carb
                        if(readable) {
                            String labelText = String.format(Locale.getDefault(), "%.0f", event.value);
                            paint.setTextSize(labelFontSize);
                            canvas.drawText(labelText, carbX - paint.measureText(labelText) / 2, centerY - carbWidth - (float) labelFontSize / 2, paint);
                        }
                    }
                }
            }

            path.close();
            paint.setColor(ContextCompat.getColor(getContext(), R.color.carb_value_color));
            canvas.drawPath(path, paint);
        }

        //KETONE
        DataEvent[][] ketoneEvents = DataManager.getInstance(getContext()).getMeasurements(startTime, endTime, Constants.EntryType.KETONE);

        // Ketone values are written as text on the bottom edge of the glucose area, each followed
        // by the unit string in bold italic, then the typeface is reset.
        if(ketoneEvents != null) {
            paint.setStyle(Paint.Style.FILL);

            Path path = new Path();

            paint.setColor(Color.BLACK);

            if(readable) {
                paint.setTextSize(labelFontSize);
            } else {
                paint.setTextSize(ketoneLabelFontSize);
            }

            for (DataEvent[] eventSeries : ketoneEvents) {
                for (DataEvent event : eventSeries) {
                    if (event.timestamp >= startTime && event.timestamp <= endTime) {
                        long zoomDelta = Math.max(1, endTime - startTime);

                        String labelText = String.format(Locale.getDefault(), "%.1f", event.value);

                        float textWidth = paint.measureText(labelText);

                        // Centres the value text on the event's x position; the unit is appended
                        // after it and does not count toward centring.
                        float textX = x0 + (float) (event.timestamp - startTime) * (float) width / (float)zoomDelta - textWidth / 2;
                        float centerY = (float) glucoseY0 + glucoseGraphHeight;


                        canvas.drawText(labelText, textX, centerY, paint);

                        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                        canvas.drawText(ketoneUnit, textX + textWidth, centerY, paint);
                        paint.setTypeface(Typeface.DEFAULT);
                    }
                }
            }

            path.close();
            canvas.drawPath(path, paint);
        }


        TypedValue temp = new TypedValue();

        //Manual values radius
        getResources().getValue(R.dimen.graph_insulin_manual_value_size_divider, temp, true);
        // Manual points get a radius of width / divider / 2, and CGM points that radius divided by
        // a second divider, so both scale with the view width.
        float manualRadius = (float) width / temp.getFloat() / 2;

        //CGM values radius
        getResources().getValue(R.dimen.graph_insulin_cgm_size_divider_from_manual, temp, true);
        float cgmRadius = manualRadius / temp.getFloat();

        DataManager manager = DataManager.getInstance(getContext());
        // Values at glucoseLimit map to the top of the glucose area and 0 to the bottom: 180.16
        // with the non-mmol limit lands halfway.
        float glucoseLimit = manager.instance.stats.useMmolUnits
                ? 20.0f
                : 360.32f;

        DataEvent[][] eventSeries = manager.getMeasurements(startTime, endTime, Constants.EntryType.GLUCOSE);

        if (eventSeries != null) {
            paint.setStrokeWidth(3);

            // Cleared each draw so snapping only uses readings found in the current window.
            prevReading = null;
            nextReading = null;

            long zoomDelta = endTime - startTime;

            zoomDelta = zoomDelta >= 1 ? zoomDelta : 1;

            // Only the first series is trimmed at its start and only the last at its end; series
            // in between are walked in full, so the trimming assumes series follow each other in
            // time.
            int eventSeriesIndex = 0;
            int eventSeriesIndex2 = Math.max(0, eventSeries.length - 1);
            int index = -1;
            int index2 = -1;

            if (eventSeries.length > 0) {
                int startStep = eventSeries[eventSeriesIndex].length / 2 - 1;

                // A length of 10 gives a starting step of 4; lengths below 4 give a step under 1,
                // and findIndex returns its start index.
                index = findIndex(eventSeries[eventSeriesIndex], 0, startStep, false);

                startStep = eventSeries[eventSeriesIndex2].length / 2 - 1;

                index2 = findIndex(eventSeries[eventSeriesIndex2], eventSeries[eventSeriesIndex2].length - 1, startStep, true);
            }

            ArrayList<GlucosePoint> queuedPoints = new ArrayList<>();

            int glucoseSizeOnAxis = getResources().getDimensionPixelSize(R.dimen.graph_triangle_size);

            long lowestDeltaTimeFromCurrent = Long.MAX_VALUE;
            DataEvent newPrevReading = null;
            boolean drawnNext = false;
            float lastDrawnCenterX = 0;
            float previousDrawnCenterX = 0;

            for (int j = 0; j < eventSeries.length; j++) {
                DataEvent[] seriesEvents = eventSeries[j];
                int startIndex = 0;
                int endIndex = seriesEvents.length - 1;

                if(j == 0) {
                    startIndex = Math.max(startIndex, index);
                }

                if(j == eventSeriesIndex2 && index2 >= 0) {
                    endIndex = Math.min(endIndex, index2);
                }

                for (int i = startIndex; i <= endIndex; i++) {
                    DataEvent event = seriesEvents[i];

                    if (!event.isHidden) {
                        paint.setColor(Color.argb(190, 0, 0, 0));
                        paint.setStyle(Paint.Style.FILL);

                        if (!(Math.abs(previousDrawnCenterX - lastDrawnCenterX) > 1)) {
                            lastDrawnCenterX = previousDrawnCenterX;
                        }

                        float pointX = (float) ((event.timestamp - startTime) * width) / zoomDelta + x0;

                        float centerY = glucoseY0;
                        centerY += (glucoseLimit - (float) event.value) * glucoseGraphHeight / glucoseLimit;

                        // In-range CGM points may rise to a third of the triangle size below the
                        // top edge, other points to the full triangle size; points above that
                        // margin are pinned to it and marked clipped.
                        float glucoseLimitSize = event.isCgm && !event.isOutOfRange ? 0.33333334f : 1;

                        boolean isClipped = false;

                        //Cap out-of-range values to the chart boundary for visual bounding.
                        if (centerY < glucoseY0 + glucoseSizeOnAxis * glucoseLimitSize) {
                            centerY = glucoseY0 + (float) getResources().getDimensionPixelSize(R.dimen.graph_triangle_size) * glucoseLimitSize;
                            isClipped = true;
                        }

                        // Equals the distance from the event to the window centre: (timestamp -
                        // start) minus half the span.
                        long distance = Math.abs((event.timestamp - startTime) + (startTime - endTime) / 2);

                        if (distance < lowestDeltaTimeFromCurrent) {
                            lowestDeltaTimeFromCurrent = distance;
                            centerReading = event;
                        }

                        // The first manual reading right of centre becomes nextReading, and the
                        // last manual reading before it becomes prevReading. This relies on events
                        // arriving in time order.
                        if(event.isCgm != true && drawnNext != true && pointX > x0 + (float)width / 2) {
                            nextReading = event;
                            prevReading = newPrevReading;
                            drawnNext = true;
                        }

                        if(event.isCgm != true)
                            newPrevReading = event;

                        // In-range CGM points are drawn at once; manual points and out-of-range
                        // CGM points are queued so they paint on top.
                        if (pointX >= x0 && pointX <= width) {
                            if (event.isCgm && event.isOutOfRange || event.isCgm != true) {
                                queuedPoints.add(new GlucosePoint(pointX, centerY, (float) event.value, event.isOutOfRange, event.isCgm, isClipped));
                            } else {
                                drawGlucosePoint(canvas, pointX, centerY, (float) event.value, event.isOutOfRange, event.isCgm, event.isEstimated, isClipped, manualRadius, cgmRadius);
                            }
                        }

                        previousDrawnCenterX = lastDrawnCenterX;
                        lastDrawnCenterX = pointX;
                    }
                }
            }

            for (GlucosePoint point : queuedPoints) {
                drawGlucosePoint(canvas, point.x, point.y, point.value, point.isOutOfRange, point.isCgm, Boolean.FALSE, point.isClipped, manualRadius, cgmRadius);
            }

            // The info bar fades linearly with distance from the centre: at 0 ms alpha is 255, at
            // 1,500,000 ms it is 127, and from 3,000,000 ms on it is not drawn.
            long infoBarCutoffTime = 3000000;

            float infoBar = 0;

            if (centerReading != null) {
                infoBar = glucoseY0;
                infoBar += (glucoseLimit - (float) centerReading.value) * glucoseGraphHeight / glucoseLimit;

                // Keeps the info bar at least two triangle sizes below the top edge, so clipped
                // high readings still show their value box fully.
                if (infoBar < glucoseY0 + glucoseSizeOnAxis * 2) {
                    infoBar = glucoseY0 + glucoseSizeOnAxis * 2;
                }
            }

            if (lowestDeltaTimeFromCurrent < infoBarCutoffTime) {
                drawInfoBar(canvas, x0 + (float) width * 0.5f, infoBar, (int) ((infoBarCutoffTime - lowestDeltaTimeFromCurrent) * 255 / infoBarCutoffTime), centerReading, Boolean.FALSE);
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb(255, 80, 80, 80));
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);

            // With no manual reading right of centre, nextReading stays null and prevReading
            // becomes the last manual reading seen.
            if(drawnNext != true) {
                prevReading = newPrevReading;
            }

        }

        //Timeline
        int dateY0 = smallLineWidth + getResources().getDimensionPixelSize(R.dimen.graph_glucose_axis_height);

        // The date box shows the date and time at the window centre.
        Date date = new Date(startTime + (endTime - startTime) / 2);

        String pattern = "EEE MMM d, yyyy HH:mm";
        SimpleDateFormat df2 = new SimpleDateFormat(pattern, Locale.getDefault());

        String text = df2.format(date);

        // Positions the text so the colon between hours and minutes lands on the centre line,
        // taking the minute digits to be as wide as "00".
        float dateStartX = (float) width / 2 + x0 - paint.measureText(text);

        dateStartX += paint.measureText("00");

        dateStartX += paint.measureText(":") / 2;

        paint.setColor(ContextCompat.getColor(getContext(), R.color.menu_bg_color));

        float rectTop = headerHeight;
        // The box extends 5 px left and 10 px right of the text.
        float rectRight = dateStartX + paint.measureText(text) + 10; //width of date box on top

        canvas.drawRoundRect(new RectF(dateStartX - 5, rectTop, rectRight, headerHeight + dateY0), getResources().getDimensionPixelSize(R.dimen.graph_infobar_rounded_edge_size), getResources().getDimensionPixelSize(R.dimen.graph_infobar_rounded_edge_size), paint);

        paint.setColor(Color.WHITE);

        canvas.drawText(text, dateStartX, headerHeight + (float) dateY0 * 2 / 3, paint);
    }

    /**
     * NONE until a touch starts, DRAG for one finger, ZOOM once a second finger lands; only ZOOM
     * feeds the scale detector.
     */
    public enum TouchMode {
        NONE,
        DRAG,
        ZOOM
    }

    public TouchMode touchMode;

    /** Drag scrolls the time range, pinch zooms; tapping the info button flips the card. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ACTION_DOWN stops any fling and, in portrait, a press near the info button broadcasts
        // flipCard instead of starting a drag. Moves shift the window, and release starts a fling
        // from the last move. In landscape, a mostly vertical upward swipe sends showStdDayView
        // without flinging. The gesture detector sees every event for double taps, and returning
        // true keeps the event stream coming.
        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startX = ev.getX();
                downY = ev.getY();
                scrollVelocity = 0;
                scrollDelta = 0;

                if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                    // The hit area is the button's drawn bounds enlarged by a resource factor, so
                    // it uses the bounds set in the last onDraw.
                    Rect bounds = AppHelper.enlargeHitRect(infoButton.getBounds(), getResources().getInteger(R.integer.info_button_hit_size_increase_factor));

                    if (bounds.contains((int)ev.getX(), (int)ev.getY())) {
                        Intent intent = new Intent("flipCard");
                        intent.putExtra("command", "glucose");

                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    } else {
                        touchMode = TouchMode.DRAG;
                    }
                } else {
                    touchMode = TouchMode.DRAG;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.DRAG) {
                    float curX = ev.getX();

                    // Converts finger travel to time in proportion to the view width. Example: 45
                    // px on a 1080 px view with a 24-hour window shifts 45 / 1080 * 86,400,000 =
                    // 3,600,000 ms later.
                    long delta = (long) ((downX - curX) / getWidth() * (float) (endTime - startTime));

                    shiftRange(delta);

                    scrollDelta = downX - curX;
                    downX = curX;

                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                    float yDiff = Math.abs(downY - ev.getY());
                    float xDiff = Math.abs(startX - ev.getX());
                    float touchY = downY;

                    if (yDiff > xDiff) {
                        if (touchY > ev.getY()) {
                            Intent intent = new Intent("sendCommandToMain");
                            intent.putExtra("command", "showStdDayView");

                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                            break;
                        }
                    }
                }

                // Only the last move's delta counts, so lifting after the finger has stopped gives
                // little or no fling.
                scrollVelocity = 400 * scrollDelta;

                handler.post(animationTask);
                touchMode = TouchMode.NONE;
                // Reports the click to accessibility services after the fling starts.
                performClick();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers ends the drag entirely until the next ACTION_DOWN,
                // and zeroing scrollDelta keeps the later release from flinging.
                touchMode = TouchMode.NONE;
                scrollDelta = 0;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = TouchMode.ZOOM;
                break;
        }

        if (touchMode == TouchMode.ZOOM) {
            // Zeroing scrollDelta during a pinch keeps the release from turning pinch motion into
            // a fling.
            scrollDelta = 0;
            scaleDetector.onTouchEvent(ev);
        }

        gestureDetector.onTouchEvent(ev);

        return true;
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Multiplies zoom by each scale step and clamps it. The maximum of 5 shows 4.8 hours. The
         * minimum is 0.04, showing 600 days, when DataManager has more than 1000 measurements, and
         * 0.001 otherwise.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            DataManager manager = DataManager.getInstance(getContext());

            zoom *= detector.getScaleFactor();

            if (manager.countMeasurements() > 1000) {
                zoom = Math.max(0.04f, Math.min(zoom, 5.0f));
            } else {
                zoom = Math.max(0.001f, Math.min(zoom, 5.0f));
            }

            applyZoom(GlucoseGraph.this);

            return true;
        }
    }

    /**
     * Returning true from onDown lets the GestureDetector keep tracking the sequence so double
     * taps are recognised.
     */
    public class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Animates zoom back to 1 in steps of a tenth of the gap, one per 20 ms tick. Example:
         * from zoom 3 each step is -0.2.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            zoomTarget = 1;
            zoomStep = (zoomTarget - zoom)/10;

            isAnimating = true;
            handler.post(animationTask);
            return true;
        }
    }
}
