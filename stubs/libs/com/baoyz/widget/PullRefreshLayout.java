package com.baoyz.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Stand-in for the com.baoyz.widget.PullRefreshLayout library, written from this app's callers
 * (ScorecardFragment and its layout fragment_front_of_scorecard). It hosts one child. Pulling
 * the child down, while it cannot scroll up itself, uncovers a spinner; let go past the refresh
 * distance it stays there spinning and the listener's onRefresh() runs, otherwise it slides
 * back. setRefreshing(false) stops the spinner and slides the child back.
 */
public class PullRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float DRAG_RATE = 0.5f;
    private static final int SETTLE_DURATION = 200;

    private final int refreshDistance;
    private final int touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF spinnerBounds = new RectF();
    private OnRefreshListener listener;
    private int[] colors = {0xFF000000};
    private boolean refreshing = false;
    private boolean dragging = false;
    private float downY;
    // How far the child is pulled down.
    private float offset = 0;
    private ValueAnimator settleAnimator;

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        // The attributes reach only ViewGroup here. The library also takes a refresh style and
        // colours from its XML attributes, so a layout that sets them still gets the black arc.
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        refreshDistance = Math.round(64 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setColorSchemeColors(int... colors) {
        this.colors = colors;
        invalidate();
    }

    /** The app asks for style 0, the arc, the only one drawn here. */
    public void setRefreshStyle(int style) {
    }

    /** Shows the spinner at the refresh distance, or stops it and slides the child back. */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing != refreshing) {
            this.refreshing = refreshing;
            settleTo(refreshing ? refreshDistance : 0);
        }
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private void setOffset(float value) {
        offset = value;
        if (content() != null) {
            content().setTranslationY(value);
        }
        invalidate();
    }

    private void settleTo(float target) {
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        settleAnimator = ValueAnimator.ofFloat(offset, target);
        settleAnimator.setDuration(SETTLE_DURATION);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        settleAnimator.start();
    }

    private boolean canPull() {
        return isEnabled() && !refreshing && content() != null && !content().canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!canPull()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = event.getY() - downY > touchSlop;
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canPull() && !dragging) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float pulled = event.getY() - downY;
                if (!dragging && pulled > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    setOffset(Math.max(0, Math.min(pulled * DRAG_RATE, 2 * refreshDistance)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean release = dragging && event.getActionMasked() == MotionEvent.ACTION_UP
                        && offset >= refreshDistance;
                dragging = false;
                if (release) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else {
                    settleTo(refreshing ? refreshDistance : 0);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = content();
        if (child == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        measureChild(child, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(
                resolveSize(child.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = content();
        if (child != null) {
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (offset <= 0) {
            return;
        }
        // The spinner sits in the middle of the uncovered strip. While pulling it fills up to
        // show how far is left to the refresh distance; while refreshing it turns once a second
        // and takes the next scheme colour each turn.
        float radius = refreshDistance / 4f;
        float centerX = getWidth() / 2f;
        float centerY = getPaddingTop() + Math.min(offset, refreshDistance) / 2f;
        long now = SystemClock.uptimeMillis();
        float start = refreshing ? (now % 1000) * 0.36f : 0;
        float sweep = refreshing ? 270 : 270 * Math.min(1f, offset / refreshDistance);
        paint.setColor(colors[(int) ((now / 1000) % colors.length)]);
        spinnerBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawArc(spinnerBounds, start - 90, sweep, false, paint);
        if (refreshing) {
            postInvalidateOnAnimation();
        }
    }
}
