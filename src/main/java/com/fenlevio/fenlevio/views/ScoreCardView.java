/*
 * Draws a scorecard view: a layered background, a medal with a title, two lines from the user
 * profile, a share button and an info icon, a logo, and four ring gauges. Each gauge shows one
 * selected reading's value, unit, label and percentage arc. The data is the DataManager chartCache
 * object; it is adopted when the view is attached or when a local broadcast says it changed, and
 * each change triggers a redraw. onDraw writes the hit rectangles that onTouchEvent reads, so
 * touches only land after at least one draw. Tapping a gauge moves it to the next reading in its
 * list, and tapping share captures the view as an image and opens a share chooser while the button
 * fades back in.
 */
package com.fenlevio.fenlevio.views;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlevio.fenlevio.R;


import app.clinic.model.DataManager;
import app.clinic.model.ReadingGroups;
import app.clinic.model.Reading;
import app.clinic.model.UserProfile;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;
import common.util.helper.AppHelper;

public class ScoreCardView extends View {
    /**
     * One Paint is shared by every drawing step. Each step sets only the style, color, path
     * effect, text size or filter it needs, so a setting one step leaves behind carries into the
     * next.
     */
    public Paint paint;

    /**
     * Loaded once in the constructor and cast to BitmapDrawable, because onDraw needs the raw
     * bitmap's aspect ratio.
     */
    public final BitmapDrawable medalDrawable;
    /**
     * The texts shown in the four circles. They start as "-" and keep the last scorecard values,
     * because onDraw only overwrites them while scoreCard is non-null.
     */
    public String averageValue;
    public String sdValue;
    public String withinRangeValue;
    public String activityTargetValue;
    /**
     * The gauge rectangles are null until the first onDraw, and onTouchEvent checks for null
     * before testing a hit.
     */
    public Rect averageBounds;
    public Rect sdBounds;
    public Rect withinRangeBounds;
    public Rect activityBounds;
    /**
     * Both start empty and are filled in onDraw only while the share button is shown. An empty
     * Rect contains no point, so taps before the first draw miss them.
     */
    public Rect shareBounds;
    public Rect infoBounds;

    /**
     * While true, each onDraw raises fillAlpha by 10 and invalidateRunnable keeps reposting
     * itself; onDraw clears it once fillAlpha reaches 254.
     */
    public Boolean animating;

    /**
     * Set false only for the span of a share tap, so that the bitmap drawn by shareScoreCard
     * leaves out the share and info icons.
     */
    public Boolean showShareButton;
    /**
     * Gray level from 0 to 254, used as a MULTIPLY color on the share icon during the fade.
     */
    public int fillAlpha = 0;

    public final BitmapDrawable infoIcon;



    /**
     * The same object the DataManager holds as chartCache, not a copy, so the reading rotation in
     * onTouchEvent changes the selection inside that shared object. While it is null, the circles
     * are drawn gray at 0% and only the info icon reacts to touch.
     */
    public ReadingGroups scoreCard;

    /**
     * Sets every field to its empty state: no bounds yet, "-" in each circle, no fade running, and
     * the share button visible.
     */
    public ScoreCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.spanUpdated = false;

        averageBounds = null;
        sdBounds = null;
        withinRangeBounds = null;
        activityBounds = null;
        averageValue = "-";
        sdValue = "-";
        withinRangeValue = "-";
        activityTargetValue = "-";

        animating = false;
        showShareButton = true;
        fillAlpha = 0;

        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);

        shareBounds = new Rect();
        infoBounds = new Rect();    // will be set each time onDraw is called

        // Load bitmaps
        infoIcon = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.ic_info_outline, null);
        medalDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.medal_yellow, null);

    }

    /**
     * Paints one gauge in layers: a full background disc, a gray full-circle wedge, a colored
     * wedge of percent * 3.6 degrees starting at 12 o'clock, and then a smaller background disc
     * that hollows the wedges into a ring. The value, unit and label texts go on top. Example: for
     * a 200 px circle, strokeWidth is 10 and baseStrokeWidth is 20. The wedges have radius 90 and
     * the hole radius 80, so a 10 px ring shows inside a 10 px background border. It insets
     * circleBounds in place, which changes the caller's Rect.
     */
    public final void drawScoreCircle(Canvas canvas, Rect circleBounds, String value, String text, String unit, float fontSize, boolean useDash, int color, int percent) {

        // Ring widths relative to the circle size
        int strokeWidth = (int) (0.10 * (float)circleBounds.width() / 2.0);
        // baseStrokeWidth is twice strokeWidth. It sets the hole radius and later the label inset.
        int baseStrokeWidth = (int) (0.20 * (float)circleBounds.width() / 2.0);

        // Fill background with background color
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.background_gray));
        // The full-size disc clears whatever lies behind the circle before the ring is layered on.
        canvas.drawCircle(circleBounds.left + circleBounds.width() / 2.0f, circleBounds.top + circleBounds.height() / 2.0f, circleBounds.width()/2.0f, paint);


        PathEffect dashEffect = null;
        // The dashed style is used only when useDash is true, and every call in onDraw passes
        // false. When used, strokeWidth doubles, and the circumference at the reduced radius is
        // split into 12 dashes separated by 5 px gaps. Example: a 200 px circle gives strokeWidth
        // 20, radius 80 and circumference about 502.7, so each dash is about 36.9 px.
        if (useDash) {
            // Dashed ring
            strokeWidth = strokeWidth + strokeWidth;
            float radius = circleBounds.width() / 2 - strokeWidth;
            float circumference = (float) (2 * radius * Math.PI);
            int num = 12;
            float seg = circumference / (float) (num);
            dashEffect = new DashPathEffect(new float[]{seg - 5, 5.0f}, -seg + 5);
            paint.setPathEffect(dashEffect);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
        }

        // The wedge rectangle is the circle inset by strokeWidth on each side. This leaves the
        // outer background border, because the wedges are drawn smaller than the first disc.
        RectF arcRect = new RectF( circleBounds.left + strokeWidth, circleBounds.top + strokeWidth, circleBounds.left + circleBounds.width() - strokeWidth, circleBounds.bottom - strokeWidth);

        // Ring background
        paint.setPathEffect(null);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.circle_gray));
        // A full 360-degree gray wedge goes down first, so the part of the gauge beyond percent
        // stays gray instead of showing the background.
        canvas.drawArc(arcRect, -90.0f, 360.0f, true, paint);

        // Draw percentage
        if (useDash) {
            // The path effect was cleared for the gray wedge, so it has to be set again for the
            // colored sweep to be dashed too.
            paint.setPathEffect(dashEffect);
        }
        paint.setColor(color);
        // Example: percent 75 sweeps 270 degrees clockwise from -90, which ends at 9 o'clock.
        canvas.drawArc(arcRect, -90.0f, (float) percent * 3.6f, true, paint);

        // Cut a hole...
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.background_gray));
        // The hole has radius width/2 - baseStrokeWidth and is smaller than the wedges by
        // strokeWidth. Because useCenter is true, the wedges are filled pie slices until this disc
        // covers their middle.
        canvas.drawCircle(circleBounds.left + circleBounds.width() / 2.0f, circleBounds.top + circleBounds.height() / 2.0f, circleBounds.width() / 2.0f - baseStrokeWidth, paint);

        // Write value text (e.g. 95%)
        paint.setColor(ContextCompat.getColor(getContext(), R.color.circle_text_dark_gray));
        paint.setTextSize(fontSize);
        Rect bRect = new Rect();
        paint.getTextBounds(value, 0, value.length(), bRect);

        // margin sets the vertical positions: the value baseline sits margin/2 below the center
        // and the unit baseline a full margin below it. Example: a 200 px circle gives margin 25,
        // so the baselines fall 12.5 px and 25 px below the center, unless the value text is
        // taller than 25 px.
        int margin = circleBounds.height() / 8;
        // This case only triggers when font is too big
        if (margin < bRect.height()) {
            margin = bRect.height();
        }
        canvas.drawText(
                value,
                0,
                value.length(),
                circleBounds.left + circleBounds.width() / 2.0f - paint.measureText(value, 0, value.length()) / 2.0f,
                circleBounds.top + circleBounds.height() / 2.0f + margin / 2.0f, paint);

        // Write unit text (if exists)
        paint.setColor(ContextCompat.getColor(getContext(), R.color.dark_gray));

        // Skip if no string was passed in
        if (unit != null) {
            // The unit is drawn at one third of the value's font size. onDraw passes "" when there
            // is no unit, so this branch runs and simply draws nothing.
            paint.setTextSize(fontSize / 3.0f);
            canvas.drawText(
                    unit,
                    0,
                    unit.length(),
                    circleBounds.left + circleBounds.width() / 2.0f - paint.measureText(unit, 0, unit.length()) / 2.0f,
                    circleBounds.top + circleBounds.height() / 2.0f + margin, paint);

        }


        /*
         * Write the label text
         */

        int labelInset = Math.abs(Math.round(circleBounds.width() - 2.0f * (circleBounds.width() / 2.0f - baseStrokeWidth)));
        // labelInset works out to 2 * baseStrokeWidth, e.g. 40 for a 200 px circle, so the label
        // area shrinks from 200 to 120 wide. This changes the Rect the caller passed in.
        circleBounds.inset(labelInset, labelInset);

        // When AppHelper.isRtl() is true, the label is drawn as a single unwrapped black line,
        // with its baseline two text heights above the center. Otherwise it is wrapped with a
        // StaticLayout.
        if (AppHelper.isRtl() ) {
            paint.setTextSize(fontSize / 3.0f);
            paint.setColor(Color.BLACK);
            paint.getTextBounds(text, 0, text.length(), bRect);

            canvas.drawText(
                    text,
                    0,
                    text.length(),
                    circleBounds.left + circleBounds.width() / 2.0f - paint.measureText(text, 0, text.length()) / 2.0f,
                    circleBounds.top + circleBounds.height() / 2.0f - 2 * bRect.height(), paint);
        } else {
            // The lines are centered on dx by the paint's CENTER alignment combined with the
            // translation to the circle's center x, not by the layout's ALIGN_NORMAL.
            TextPaint circleTextPaint = new TextPaint();
            circleTextPaint.setTextSize(fontSize / 3.0f);
            circleTextPaint.setTextAlign(Paint.Align.CENTER);
            circleTextPaint.setAntiAlias(true);


            // The wrap width is the inset label area, for example 120 px in a 200 px circle, so
            // longer labels break onto more lines.
            StaticLayout textLayout = new StaticLayout(text, circleTextPaint, circleBounds.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            float dx = circleBounds.left + circleBounds.width() / 2.0f;
            // The layout's top is set so that its bottom sits margin/2 plus the
            // score_card_circle_text_space dimension above the center. Labels with more lines
            // therefore grow upward, away from the value text.
            float dy = ( circleBounds.top + circleBounds.height() / 2.0f  - margin/2.0f  - textLayout.getHeight() - getResources().getDimension(R.dimen.score_card_circle_text_space));

            // save and restore keep the translation from leaking into later drawing on the same
            // canvas.
            canvas.save();
            canvas.translate(dx, dy);
            textLayout.draw(canvas);
            canvas.restore();
        }

    }

    public void shareScoreCard() {

        try {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            // draw() runs onDraw synchronously here, so the capture reflects the current field
            // values, with showShareButton false during a tap.
            this.draw(canvas);

            // The title is the literal "title" and there is no description. The returned string is
            // parsed into the URI that every share intent carries.
            String imageUrl = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap, "title", null);
            Uri imageUri = Uri.parse(imageUrl);
            Intent androidIntent = new Intent();
            androidIntent.setAction(Intent.ACTION_SEND);
            androidIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            androidIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            androidIntent.setType("image/*");

            //create list for storing all the things which we want to show up as a part of share intent
            ArrayList<LabeledIntent> intents = new ArrayList<>();

            // Find the apps that accept a shared image
            PackageManager pm = getContext().getPackageManager();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/*");
            // Flags 0 return all matching activities. Their order decides which
            // com.google.android.gm match is applied last.
            List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);

            for (int i = 0; i < resInfo.size(); i++) {
                // Extract the label, append it, and repackage it in a LabeledIntent
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;

                // Gmail
                if (packageName.contains("com.google.android.gm")) {
                    androidIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    androidIntent.setPackage(packageName);
                    androidIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.scorecard_message));
                    androidIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.scorecard_subject));

                // Other apps
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    intent.setPackage(packageName);
                    intent.setType("image/*");
                    intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));

                    // Default message
                    if (!packageName.contains("twitter") && !packageName.contains("mms") &&!packageName.contains("sms")) {
                        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.scorecard_message));
                        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.scorecard_subject));

                    // No subject in Twitter
                    } else {
                        if (packageName.contains("twitter")) {
                            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.scorecard_message_twitter));
                        } else if (packageName.contains("mms") || packageName.contains("sms") ) {
                            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.scorecard_message_sms));
                        }

                    }

                    // Each entry is labeled with the activity's own label and icon, and uses the
                    // package name as the source for loading that icon.
                    intents.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                }
            }

            // convert intent list to array
            LabeledIntent[] extraIntents = intents.toArray(new LabeledIntent[intents.size()]);

            // The chooser shows androidIntent's targets plus the labeled intents supplied as
            // EXTRA_INITIAL_INTENTS.
            Intent chooser = Intent.createChooser(androidIntent, "Share using");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

            // The base intent was given FLAG_ACTIVITY_NEW_TASK, but the chooser intent itself
            // carries no flags, so this start relies on the view's context being able to launch
            // activities.
            getContext().startActivity(chooser);

        } catch (Exception e) {
            // Any failure in capture, storage, querying or launching ends here. The user sees only
            // the error toast, and the exception goes to the log.
            Timber.e(e);

            // If failure, show a toast
            Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.error_occured_when_sharing), Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    /**
     * Listens on "newDataReceivedFromServer". "scorecard" adopts the current chartCache and clears
     * spanUpdated. "span_updated" sets spanUpdated, which keeps invalidateRunnable redrawing every
     * 20 ms once it has been posted, until a later "scorecard" command or detach.
     */
    public final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each broadcast on this action must carry a "command" extra, because compareTo is
            // called on its value directly.
            String command = intent.getStringExtra("command");

            if (command.compareTo("scorecard") == 0) {
                spanUpdated = false;
                scoreCard = DataManager.getInstance(getContext()).chartCache;
                invalidate();

            } else if (command.compareTo("span_updated") == 0) {
                spanUpdated = true;
                invalidate();
            }
        }
    };


    /**
     * A no-argument Handler is bound to the looper of the thread that builds the view, so the
     * posted runnables run on that thread.
     */
    public final Handler handler = new Handler();

    /**
     * Started by handler.post from touch handling. Each run redraws once and reposts after 20 ms
     * while a fade or span update is active. The fade needs about 26 onDraw passes, since
     * fillAlpha reaches 254 after 26 steps of 10.
     */
    public final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();

            if (spanUpdated || animating) {
                handler.postDelayed(invalidateRunnable, 20);
            } else {
                // removeCallbacks drops any copy still queued, so a second post from a quick later
                // tap does not leave two loops running.
                handler.removeCallbacks(invalidateRunnable);
            }
        }
    };

    /**
     * Registration here pairs with the unregistration in onDetachedFromWindow. If there is no
     * cached scorecard, a request is made, and scoreCard stays null, leaving gray circles, until a
     * "scorecard" command arrives.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Register to receive data updates
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(dataReceiver, new IntentFilter("newDataReceivedFromServer"));

        if (DataManager.getInstance(getContext()).chartCache == null) {
            DataManager.getInstance(getContext()).requestScorecardData();
        } else {
            scoreCard = DataManager.getInstance(getContext()).chartCache;
        }
    }

    /**
     * Unregistering and removing the runnable stop broadcasts and the 20 ms loop from redrawing a
     * view that is off screen.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregister to broadcasts
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dataReceiver);
        handler.removeCallbacks(invalidateRunnable);
    }



    /**
     * True after a "span_updated" broadcast and false after "scorecard". While true,
     * invalidateRunnable keeps reposting itself.
     */
    public Boolean spanUpdated;

    /**
     * Draws back to front: the background layers, then the header block, then the logo, then the
     * four gauges. The logo's height must be known before the gauges, because it shrinks the area
     * they are laid out in.
     */
    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        /*
         * Do not draw with a negative width
         */
        if (w < 0) {
            return;
        }

        /*
         * Draw background layers first
         */
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.fragment_front_of_scorecard_layers,null);
        if (drawable != null) {
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(canvas);
        }


        w = getWidth();
        h = getHeight();

        // Example: h = 1200 gives gentlePadding 200, medalHeight 133, and a 100x150 medal bitmap
        // gets a width of about 88.
        int gentlePadding = h / 6;

        // Draw medal
        if (medalDrawable != null) {
            Bitmap b = medalDrawable.getBitmap();

            // leftBase is 0 for the normal layout and is moved to the right end of the usable
            // width when AppHelper.isRtl() is true.
            int leftBase = 0;

            int headerMargin = (int)getResources().getDimension(R.dimen.general_side_padding);
            int sidePadding = (int)getResources().getDimension(R.dimen.scorecard_side_padding);

            int usableWidth = (w - sidePadding - sidePadding);

            /*
             * Medal height is 2/3 of the header area, its width keeps the bitmap's aspect ratio
             */
            int medalHeight = 2 * gentlePadding / 3;
            int medalWidth = (int) ( ((float) b.getWidth() / (float) b.getHeight()) * (float) medalHeight * 1.0f);

            /*
             * Mirrored layout: medal on the right side
             */
            if (AppHelper.isRtl()) {
                // When AppHelper.isRtl() is true, the medal moves to the right edge of the usable width.
                leftBase += usableWidth - medalWidth;
            }

            // The medal's top-left corner sits sidePadding in from the view's top-left corner,
            // shifted by leftBase.
            this.medalDrawable.setBounds(
                    leftBase + sidePadding,
                    sidePadding,
                    leftBase + sidePadding + medalWidth,
                    sidePadding + (int)(1.0f * (float)medalHeight) );


            // A white rectangle fills the medal bounds behind the bitmap, so transparent pixels
            // show white instead of the background layers.
            paint.setColor(Color.WHITE);
            canvas.drawRect(this.medalDrawable.getBounds(), paint);
            this.medalDrawable.draw(canvas);

            /*
             *  "SCORECARD"
             */
            paint.setColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
            String text = getResources().getString(R.string.scorecard_caps);
            Rect bRect = new Rect();

            float fontSize = (float) getResources().getDimensionPixelSize(R.dimen.score_card_header_font_size);
            paint.setTextSize(fontSize);
            float textWidth = paint.measureText(text);
            // Shrinks the title by 2 px at a time until it fits between two medal widths and two
            // paddings, stopping at 4 px. Example: usableWidth 1000, medalWidth 88 and sidePadding
            // 40 give a limit of 744 px.
            while (fontSize > 4.0 && textWidth > (usableWidth - medalWidth - medalWidth -  sidePadding - sidePadding) ) {
                fontSize -= 2.0f;
                paint.setTextSize(fontSize);
                textWidth = paint.measureText(text);
            }

            int textOffset = (int)(textWidth / 2.0f);
            paint.getTextBounds(text, 0, text.length(), bRect);

            // centerX is the middle of the usable width. The title, both profile lines and nothing
            // else are centered on it.
            float centerX = usableWidth / 2.0f + sidePadding;

            canvas.drawText(
                    text,
                    0,
                    text.length(),
                    centerX - textOffset,
                    sidePadding + sidePadding + bRect.height(), paint);


            /*
             *  Draw details (e.g. T2D...)
             */
            paint.setTextSize((float) getResources().getDimensionPixelSize(R.dimen.score_card_sub_header_font_size));

            // The return value is unused. stats is read through the static instance field.
            DataManager.getInstance(getContext());
            // With no profile, the profile lines, the share button and the info icon are all
            // skipped.
            UserProfile profile = DataManager.instance.stats;
            if (profile != null) {

                String linePart2 = "--";

                // The type string maps to a two-letter code, and any other value keeps "--".
                // Example: "type_2" gives "T2D(" + diabetesDebut + ") · HbA1c ...". diabetesType
                // is dereferenced here and again for "no_diabetes", so it must be non-null.
                if (profile.diabetesType.equalsIgnoreCase("type_1") ) {
                    linePart2 = "1D";
                } else if (profile.diabetesType.equalsIgnoreCase("type_2") ) {
                    linePart2= "2D";
                } else if (profile.diabetesType.equalsIgnoreCase("gestational") ) {
                        linePart2= "GE";
                    }

                String line1;

                if (profile.hasHba1c) {
                    line1 = "T" + linePart2 + "(" + profile.diabetesDebut + ") \u00b7 "  + "HbA1c " + profile.hba1c + " mmol/mol";
                } else {
                    line1 = "T" + linePart2 + "(" + profile.diabetesDebut + ") \u00b7 HbA1c - ";
                }

                // The second line gives the glucose target range, labeled mmol/L when
                // getGlucoseUnit() is "mmol_l" in any case and mg/dL otherwise.
                String line2 = getResources().getString(R.string.target_for_glucose) + ": " + profile.glucoseLow + "-" + profile.glucoseHigh + " " + (profile.getGlucoseUnit().equalsIgnoreCase("mmol_l") ? "mmol/L" : "mg/dL");



                // Half the text width is subtracted from centerX so that each line is centered.
                // This is recomputed for line2 below.
                int offset = (int)(paint.measureText(line1) / 2.0f);

                    // Profiles of type "no_diabetes" get no detail lines, but they still get the
                    // share button.
                    if (!profile.diabetesType.equalsIgnoreCase("no_diabetes")) {
                        // line1's baseline sits one sub-header font size plus headerMargin below
                        // the title's baseline.
                        int line1Y = sidePadding + sidePadding + bRect.height() +
                                (int) getResources().getDimensionPixelSize(R.dimen.score_card_sub_header_font_size)
                                + headerMargin;

                        canvas.drawText(
                                line1,
                                0,
                                line1.length(),
                                centerX - offset,
                                line1Y,
                                paint);

                        offset = (int) (paint.measureText(line2) / 2.0f);
                        // bRect is refilled with line1's glyph bounds, so line2's baseline lies
                        // exactly one line1 glyph height lower, with no added leading.
                        paint.getTextBounds(line1, 0, line1.length(), bRect);

                        canvas.drawText(
                                line2,
                                0,
                                line2.length(),
                                centerX - offset,
                                line1Y + bRect.height(),
                                paint);
                    }


                // Share button
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.share_orange, null);
                if (drawable != null) {
                    // The cast assumes share_orange is a bitmap resource, as with the other icons.
                    Bitmap shareBitmap = ((BitmapDrawable) drawable).getBitmap();

                        // The share icon is 0.4 of the medal height; its width keeps the bitmap's
                        // aspect ratio.
                        int shareHeight = (int)(0.4f * (float)medalHeight);
                    int shareWidth = (int) ( ((float) shareBitmap.getWidth() / (float) shareBitmap.getHeight()) * (0.4f * (float) medalHeight));

                    // During the fade, a MULTIPLY filter by gray level fillAlpha darkens the icon.
                    // Example: fillAlpha 100 scales each channel to about 39%. The filter stays on
                    // paint until it is reset below.
                    if (animating) {
                        fillAlpha += 10;
                        if (fillAlpha >= 254) {
                            fillAlpha = 254;
                            animating = false;
                        }

                        ColorFilter filter = new PorterDuffColorFilter(Color.rgb(fillAlpha,fillAlpha,fillAlpha), PorterDuff.Mode.MULTIPLY);
                        paint.setColorFilter(filter);
                    }

                    // Math.max(1, ...) keeps both scaled sizes positive, because
                    // createScaledBitmap rejects a zero width or height. The icon is rescaled on
                    // every draw.
                    Bitmap scaled = Bitmap.createScaledBitmap(shareBitmap, Math.max(1,shareWidth), Math.max(1,shareHeight), false);

                    if (showShareButton) {
                        // The icon sits headerMargin in from the right end of the usable width, or
                        // at headerMargin + sidePadding from the left when AppHelper.isRtl() is
                        // true.
                        int dx = usableWidth + sidePadding - shareWidth - headerMargin;
                        if (AppHelper.isRtl()) {
                            dx = headerMargin + sidePadding;
                        }

                        // The icon's bottom edge lies twice scorecard_side_padding above the
                        // view's bottom, the same line the logo's bottom uses.
                        int dy = h - shareHeight - Math.round(getResources().getDimension(R.dimen.scorecard_side_padding) * 2.0f);
                        canvas.drawBitmap(scaled, dx, dy, paint);
                        // These bounds are what onTouchEvent tests for the share tap. While
                        // showShareButton is false, they keep their previous values.
                        shareBounds.set(dx, dy, dx + shareWidth, dy + shareHeight);

                        int infoButtonSize = getResources().getDimensionPixelSize(R.dimen.info_button_size_front_scorecard);

                        // Draw info icon
                        if (infoIcon != null) {
                            int topOffset = Math.round(getResources().getDimension(R.dimen.general_side_padding));

                            // The info icon shares the share button's x position and sits
                            // general_side_padding + sidePadding from the top, so the two icons
                            // mark the same side of the card.
                            infoBounds.set(dx, topOffset + sidePadding, dx + infoButtonSize, topOffset + sidePadding + infoButtonSize);

                            infoIcon.setBounds(infoBounds);
                            infoIcon.draw(canvas);
                        }

                    }
                }

                // Clearing the filter keeps the fade tint off the logo and gauges drawn
                // afterwards.
                paint.setColorFilter(null);
                paint.setShader(null);
            }
        }



        // The logo is a quarter of the view wide, centered horizontally, with its bottom twice
        // scorecard_side_padding above the view's bottom. Its height follows the bitmap's aspect
        // ratio. Example: w 800 with a 400x100 bitmap gives logoW 200 and logoH 50.
        int logoW = w / 4;
        int logoX = (w - logoW) / 2;
        int logoY = getHeight() - Math.round(2.0f * getResources().getDimension(R.dimen.scorecard_side_padding));
        int logoH = 0;

        // Draw logo
        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.fenlevio_logo_scorecard,null);
        if (drawable != null) {
            Bitmap logo = ((BitmapDrawable) drawable).getBitmap();
            logoH = Math.round(logoW * ((float)logo.getHeight() / (float)logo.getWidth() ) );
            drawable.setBounds(logoX, logoY - logoH, logoX + logoW, logoY);
            drawable.draw(canvas);
        }

        int topArea = h / 6;
        // The gauges get the height left after the top sixth and the logo. Example: h 1200 and
        // logoH 50 leave mainHeight 950.
        int mainHeight = (h - h / 6 - logoH );

        int blockWidth = 0;
        // Each circle is 2 * blockWidth across, so the two columns use four fifths of the smaller
        // of the width and mainHeight. Example: w 800 < 950 gives blockWidth 160 and 320 px
        // circles.
        if (w < mainHeight) {
            blockWidth = (w / 5);
        } else {
            blockWidth = mainHeight / 5;
        }

        // dy is the top of the gauge area: the header sixth plus general_side_padding.
        int dy = (int) (getResources().getDimension(R.dimen.general_side_padding) + (float) topArea);
        float fontSize = 0.0f;

        /*
         * Paint four circles, gray while no scorecard is loaded
         */

        String withinRangeUnit = "";
        String activityUnit = "";

        String unit = "";

        // These defaults draw empty light-gray gauges while no scorecard has been loaded.
        int averageColor = Color.LTGRAY;
        int averagePercent = 0;
        int sdColor = Color.LTGRAY;
        int sdPercent = 0;
        int withinRangeColor = Color.LTGRAY;
        int withinRangePercent = 0;
        int activityColor = Color.LTGRAY;
        int activityPercent = 0;

        // The first two gauges share one glucose unit taken from the profile, so stats must be
        // non-null whenever scoreCard is set.
        if (scoreCard != null) {

            averageValue = scoreCard.primaryReading.displayValue;
            averageColor = scoreCard.primaryReading.color;
            averagePercent = scoreCard.primaryReading.percentage;

            sdValue = scoreCard.secondaryReading.displayValue;
            sdColor = scoreCard.secondaryReading.color;
            sdPercent = scoreCard.secondaryReading.percentage;

            DataManager.getInstance(getContext());
            UserProfile profile = DataManager.instance.stats;
            if (profile.useMmolUnits) {
                unit = getResources().getString(R.string.mmol_l);
            } else {
                unit = getResources().getString(R.string.mg_dl);
            }


            withinRangeValue = scoreCard.tertiaryReading.displayValue;
            withinRangeColor = scoreCard.tertiaryReading.color;
            withinRangeUnit = scoreCard.tertiaryReading.unit;
            withinRangePercent = scoreCard.tertiaryReading.percentage;

                activityTargetValue = scoreCard.quaternaryReading.displayValue;
                activityColor = scoreCard.quaternaryReading.color;
                activityUnit = scoreCard.quaternaryReading.unit;
                // Only "steps" and "calories" map to localized unit strings. Any other unit shows
                // no unit text.
                if (activityUnit.equalsIgnoreCase("steps")) {
                    activityUnit = getResources().getString(R.string.steps);
                } else if (activityUnit.equalsIgnoreCase("calories")) {
                    activityUnit = getResources().getString(R.string.calories);
                } else {
                    activityUnit = "";
                }
                activityPercent = scoreCard.quaternaryReading.percentage;
        }

                // The width left beside the four block widths is split into three gaps. Example: w
                // 800 and blockWidth 160 give a gap of 53, so the circles start at x 53 and 426
                // and end at 746.
                int textGap = (w - blockWidth * 4) / 3;

                int leftOffset0 = 0;
                int leftOffset1 = leftOffset0 + textGap;
                int leftOffset2 = leftOffset1 + 2 * blockWidth + textGap;



                // Smallest font size at which "100%" fills the block width
                Paint paint1 = new Paint();
                String percentString = "100%";
                int size = 0;
                do {
                    size++;
                    fontSize = (float) size;
                    paint1.setTextSize(fontSize);
                } while (paint1.measureText(percentString) < blockWidth);

                // The height left beside two rows of circles is split into fifths: one fifth sits
                // above the first row and one more between the rows. Example: mainHeight 950 and
                // blockWidth 160 leave 310, so the first row's top is dy + 62 and the second's is
                // dy + 444.
                int newDy = dy + (mainHeight - blockWidth * 4) / 5;
                averageBounds = new Rect(leftOffset1, newDy, leftOffset1 + 2 * blockWidth, newDy + 2 * blockWidth);
                sdBounds = new Rect(leftOffset2, newDy, leftOffset2 + 2 * blockWidth, newDy + 2 * blockWidth);

                newDy = dy + 2 * blockWidth + 2 * (mainHeight - blockWidth * 4) / 5;
                withinRangeBounds = new Rect(leftOffset1, newDy, leftOffset1 + 2 * blockWidth, newDy + 2 * blockWidth);
                activityBounds = new Rect(leftOffset2, newDy, leftOffset2 + 2 * blockWidth, newDy + 2 * blockWidth);

                // drawScoreCircle insets each Rect it receives, and these are the fields
                // themselves. After a draw, the hit areas onTouchEvent tests are the inner label
                // regions: 192 px wide for a 320 px circle.
                drawScoreCircle(canvas, averageBounds, averageValue, getResources().getString(R.string.average), unit, fontSize, false, averageColor, averagePercent);
                drawScoreCircle(canvas, sdBounds, sdValue, getResources().getString(R.string.sd), unit, fontSize, false, sdColor, sdPercent);
                drawScoreCircle(canvas, withinRangeBounds, withinRangeValue, getResources().getString(R.string.within_range), withinRangeUnit, fontSize, false, withinRangeColor, withinRangePercent);
                drawScoreCircle(canvas, activityBounds, activityTargetValue, getResources().getString(R.string.activity_target), activityUnit, fontSize, false, activityColor, activityPercent);

    }


    /**
     * Handles ACTION_DOWN and returns true for it, so the matching ACTION_UP is delivered and
     * turned into performClick. Every region test uses the bounds from the latest draw. One tap
     * can fire several actions if regions overlap, since none of the branches return early except
     * the null scorecard check.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            int hitSizeFactor = getResources().getInteger(R.integer.info_button_hit_size_increase_factor);

            // The info target is enlarged by a resource factor, so it is easier to hit than the
            // drawn icon.
            Rect infoHitRect = AppHelper.enlargeHitRect(infoBounds, hitSizeFactor);
            if (infoHitRect.contains((int) event.getX(), (int) event.getY())) {

                // The info toggle is broadcast even before a scorecard has loaded.
                Intent intent = new Intent("scorecardInfoToggle");
                intent.putExtra("command", "show");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            }


            // Without a scorecard, share and the gauge rotations are ignored, because they all
            // read from scoreCard.
            if (scoreCard == null) {
                return true;
            }

            // The sequence is: hide the share button, start the fade from black, capture and
            // share, then show the button again. The queued redraws happen after this handler
            // returns, so they show the icon fading in rather than hidden.
            if (shareBounds.contains((int)event.getX(), (int)event.getY())) {
                // Hide the share button while the card is captured
                animating = true;
                fillAlpha = 0;
                showShareButton = false;
                invalidate();
                handler.post(invalidateRunnable);

                // From API 23, storage write permission is checked at run time. If it is missing,
                // permission is requested with request code 2 and nothing is shared on this tap.
                // The cast requires the view's context to be an Activity.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasWriteExternalStoragePermission = getContext().checkPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.os.Process.myPid(),
                            android.os.Process.myUid());
                    if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(
                                (Activity)getContext(),
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);

                    } else {
                        shareScoreCard();
                    }
                } else {
                    shareScoreCard();
                }


                // Restored before any queued redraw runs, so the hidden state only ever affects
                // the synchronous capture inside shareScoreCard.
                showShareButton = true;
            }

            // Rotates the first gauge to the reading after the current one, found by reference.
            // The index stays 0 when the current reading is last or not in the array, which wraps
            // to the first. Example: with three readings and the current at index 1, the gauge
            // moves to index 2; with the current at index 2, it moves to index 0.
            if (averageBounds != null && averageBounds.contains((int)event.getX(), (int)event.getY())) {

                /*
                 * rotate (radio boxes)
                 */
                Reading current = scoreCard.primaryReading;
                Reading []readings = scoreCard.primaryReadings;
                boolean updateNext = false;
                int index = 0;

                for (int i=0; i< readings.length; i++) {
                    if (updateNext) {
                        index = i;
                        break;
                    }

                    if ( readings[i] == current ) {
                        updateNext = true;
                    }
                }

                scoreCard.primaryReading = readings[index];
                // The provider toast appears only when there is a choice to rotate through.
                if (readings.length > 1) {
                    Toast toast = Toast.makeText(getContext(), "" + scoreCard.primaryReading.provider, Toast.LENGTH_SHORT);
                    toast.show();
                }

                invalidate();
                // Posting the runnable redraws once more and keeps looping only if a fade or span
                // update is active.
                handler.post(invalidateRunnable);

            }


            // The same next-reading rotation, applied to the second gauge's readings.
            if (sdBounds != null && sdBounds.contains((int)event.getX(), (int)event.getY())) {

                /*
                 * rotate (radio boxes)
                 */
                Reading current = scoreCard.secondaryReading;
                Reading []readings = scoreCard.secondaryReadings;
                boolean updateNext = false;

                int index = 0;
                for (int i=0; i< readings.length; i++) {
                    if (updateNext) {
                        index = i;
                        break;
                    }

                    if ( readings[i] == current ) {
                        updateNext = true;
                    }
                }

                scoreCard.secondaryReading = readings[index];
                if (readings.length > 1) {
                    Toast toast = Toast.makeText(getContext(), "" + scoreCard.secondaryReading.provider, Toast.LENGTH_SHORT);
                    toast.show();
                }

                invalidate();
                handler.post(invalidateRunnable);

            }


            // The same rotation for the third gauge, except the search runs only when there is
            // more than one reading. A single reading keeps index 0, which is the same outcome the
            // unguarded loops reach.
            if (withinRangeBounds != null && withinRangeBounds.contains((int)event.getX(), (int)event.getY())) {

                /*
                 * rotate (radio boxes)
                 */
                Reading current = scoreCard.tertiaryReading;
                Reading []readings = scoreCard.tertiaryReadings;

                // Debug logs trace the reading count, the index chosen and whether the current
                // reading was found.
                Timber.d("We have %d in targets", readings.length);

                boolean updateNext = false;
                int index = 0;
                if (readings.length > 1) {
                    for (int i=0; i< readings.length; i++) {
                        if (updateNext) {
                            index = i;
                            Timber.d("Will use in target: %d", i);
                            break;
                        }

                        if ( readings[i] == current ) {
                            Timber.d("Found the current in target in the list");
                            updateNext = true;
                        }
                    }
                }

                scoreCard.tertiaryReading = readings[index];
                if (readings.length > 1) {
                    Toast toast = Toast.makeText(getContext(), "" + scoreCard.tertiaryReading.provider, Toast.LENGTH_SHORT);
                    toast.show();
                }

                invalidate();
                handler.post(invalidateRunnable);

            }


            // The same rotation for the fourth gauge.
            if (activityBounds != null && activityBounds.contains((int)event.getX(), (int)event.getY())) {
                /*
                 * rotate (radio boxes)
                 */
                Reading current = scoreCard.quaternaryReading;
                Reading []readings = scoreCard.quaternaryReadings;
                boolean updateNext = false;
                int index = 0;

                for (int i=0; i< readings.length; i++) {
                    if (updateNext) {
                        index = i;
                        break;
                    }

                    if ( readings[i] == current ) {
                        updateNext = true;
                    }
                }

                scoreCard.quaternaryReading = readings[index];
                if (readings.length > 1) {
                    Toast toast = Toast.makeText(getContext(), "" + scoreCard.quaternaryReading.provider, Toast.LENGTH_SHORT);
                    toast.show();
                }

                invalidate();
                handler.post(invalidateRunnable);
            }

            // Consuming ACTION_DOWN whatever was hit keeps the gesture's later events coming to
            // this view.
            return true;

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Routing ACTION_UP through performClick lets accessibility services see the tap as a
            // click.
            performClick();
        }

        return false;
    }

    /**
     * Runs the standard click handling and always reports the click as handled.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
