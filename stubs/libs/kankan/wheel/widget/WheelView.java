/*
 * Touch moves past the slop feed pixel deltas to doScroll, which keeps currentItem and offset in
 * step and tells the changing listeners. A fling, and then the snap done by justify, run
 * scrollStep on each animation frame. Only the end of that snap clears scrolling and calls
 * onScrollingFinished, and a touch-down stops any such animation.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Stand-in for the android-wheel library (kankan.wheel.widget), written from this app's callers
 * (HeightDialog, WeightDialog and their picker layouts). A vertical, non-cyclic wheel: it draws
 * the current item on a band in the middle with the items around it fading out. A drag or fling
 * moves it and it comes to rest on the item nearest the middle. Changing listeners hear every
 * change of the current item; scrolling listeners hear the start of a drag and the rest after it.
 */
public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;
    private static final int JUSTIFY_DURATION = 200;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandPaint = new Paint();
    private final Scroller scroller;
    private final int itemHeight;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private NumericWheelAdapter adapter;
    private int currentItem = 0;
    // How far the current item is drawn below the middle; stays within half an item.
    private int offset = 0;
    private boolean dragging = false;
    private boolean scrolling = false;
    private boolean justifying = false;
    private float downY;
    private float lastY;
    private int lastScrollerY;
    private VelocityTracker velocityTracker;

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            boolean stopped = doScroll(y - lastScrollerY);
            lastScrollerY = y;
            if (more && !stopped) {
                postOnAnimation(this);
            } else if (!justifying) {
                scroller.forceFinished(true);
                justify();
            } else {
                justifying = false;
                scrolling = false;
                for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) {
                    l.onScrollingFinished(WheelView.this);
                }
            }
        }
    };

    /**
     * Only the layout-inflation constructor exists in this stub, while the library's WheelView
     * also offers WheelView(Context) and a constructor that takes a style.
     */
    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        bandPaint.setColor(0x22000000);
        itemHeight = Math.round(textPaint.getTextSize() * 2);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new Scroller(context);
    }

    /**
     * This stub takes only a NumericWheelAdapter and draws its item text itself; the library
     * accepts any WheelViewAdapter, whose items are views.
     */
    public void setViewAdapter(NumericWheelAdapter viewAdapter) {
        adapter = viewAdapter;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves straight to the item, kept within the adapter's range; ignored without items. */
    public void setCurrentItem(int index) {
        if (itemsCount() == 0) {
            return;
        }
        offset = 0;
        // An index past either end is clamped to the nearest item here, whereas the library's
        // non-cyclic wheel leaves the current item unchanged for such an index; this stub also has
        // no animated or cyclic variant.
        changeItem(Math.max(0, Math.min(index, itemsCount() - 1)));
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void changeItem(int item) {
        if (item == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = item;
        for (OnWheelChangedListener l : new ArrayList<>(changingListeners)) {
            l.onChanged(this, old, item);
        }
    }

    /**
     * Moves the wheel content by delta pixels (down is positive); the item nearest the middle
     * becomes current. Returns true when an end of the list stopped the move.
     */
    private boolean doScroll(int delta) {
        int count = itemsCount();
        if (count == 0) {
            return true;
        }
        int position = currentItem * itemHeight - offset - delta;
        int last = (count - 1) * itemHeight;
        boolean stopped = position < 0 || position > last;
        position = Math.max(0, Math.min(position, last));
        int item = (position + itemHeight / 2) / itemHeight;
        offset = item * itemHeight - position;
        changeItem(item);
        invalidate();
        return stopped;
    }

    private void startScrolling() {
        scrolling = true;
        for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) {
            l.onScrollingStarted(this);
        }
    }

    private void fling(int velocity) {
        justifying = false;
        lastScrollerY = 0;
        scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
        postOnAnimation(scrollStep);
    }

    /** Brings the current item to the middle, then the scroll is finished. */
    private void justify() {
        justifying = true;
        lastScrollerY = 0;
        scroller.startScroll(0, 0, 0, -offset, offset == 0 ? 0 : JUSTIFY_DURATION);
        postOnAnimation(scrollStep);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch catches a wheel that is still moving.
                removeCallbacks(scrollStep);
                scroller.forceFinished(true);
                downY = event.getY();
                lastY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastY = event.getY();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (!scrolling) {
                        startScrolling();
                    }
                }
                if (dragging) {
                    int delta = (int) (event.getY() - lastY);
                    lastY += delta;
                    doScroll(delta);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (dragging && Math.abs(velocity) > minFlingVelocity) {
                    fling(velocity);
                } else if (scrolling) {
                    justify();
                }
                dragging = false;
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (int i = 0; i < itemsCount(); i++) {
            widest = Math.max(widest, textPaint.measureText(adapter.getItemText(i).toString()));
        }
        int width = (int) Math.ceil(widest) + itemHeight + getPaddingLeft() + getPaddingRight();
        int height = VISIBLE_ITEMS * itemHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        float centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        canvas.drawRect(getPaddingLeft(), centerY - itemHeight / 2f, getWidth() - getPaddingRight(),
                centerY + itemHeight / 2f, bandPaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baseline = -(metrics.ascent + metrics.descent) / 2;
        int reach = VISIBLE_ITEMS / 2 + 1;
        for (int i = Math.max(0, currentItem - reach); i <= Math.min(itemsCount() - 1, currentItem + reach); i++) {
            float y = centerY + (i - currentItem) * itemHeight + offset;
            float distance = Math.abs(y - centerY) / itemHeight;
            textPaint.setColor(i == currentItem ? 0xFF000000 : 0xFF666666);
            textPaint.setAlpha(Math.round(255 * Math.max(0.2f, 1 - distance / reach)));
            canvas.drawText(adapter.getItemText(i).toString(), centerX, y + baseline, textPaint);
        }
    }
}
