package com.quaretix.video.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A start/end range over ticks laid across the view, drawn over a thumbnail strip: the part
 * outside the range is dimmed, the range is framed, and a handle at each end can be dragged.
 * <p>
 * The ticks are 0..tickEnd every tickInterval, so there are tickEnd / tickInterval + 1 of them and
 * the pins are tick indices (index * tickInterval is the value). The ticks span the view inside
 * its padding less one handle width (16dp) at each end, because each handle is drawn outside the
 * range, so a strip laid under the view should be inset by that much. The end pin stays at least
 * one tick after the start pin.
 */
public class RangeView extends View {

    public interface RangeChangeListener {
        void onRangeChanged(RangeView rangeView, int startIndex, int endIndex);
    }

    private static final int NONE = 0;
    private static final int START = 1;
    private static final int END = 2;

    private static final int DIM_COLOR = 0x99000000;
    private static final int FRAME_COLOR = 0xFFFFFFFF;
    private static final int GRIP_COLOR = 0xFF9E9E9E;
    private static final float HANDLE_WIDTH_DP = 16f;
    private static final float FRAME_WIDTH_DP = 2f;
    private static final float TOUCH_SLOP_DP = 24f;

    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleWidth;
    private final float frameWidth;
    private final float touchSlop;

    private int tickEnd;
    private int tickInterval = 1;
    private int startIndex;
    private int endIndex;
    private int dragging = NONE;

    private RangeChangeListener listener;

    public RangeView(Context context) {
        this(context, null);
    }

    public RangeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        handleWidth = HANDLE_WIDTH_DP * density;
        frameWidth = FRAME_WIDTH_DP * density;
        touchSlop = TOUCH_SLOP_DP * density;
        dimPaint.setColor(DIM_COLOR);
        framePaint.setColor(FRAME_COLOR);
        framePaint.setStyle(Paint.Style.FILL);
        gripPaint.setColor(GRIP_COLOR);
        gripPaint.setStrokeWidth(frameWidth);
    }

    /**
     * The value of the last tick, e.g. the clip length in ms.
     */
    public void setTickEnd(int tickEnd) {
        this.tickEnd = tickEnd;
        fitPins();
    }

    /**
     * The value between two ticks, e.g. 1000 ms.
     */
    public void setTickInterval(int tickInterval) {
        this.tickInterval = tickInterval;
        fitPins();
    }

    /**
     * Places the pins on the given tick indices, kept inside the ticks with the end after the
     * start. The listener is not told: it hears the user's changes.
     */
    public void setPins(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        fitPins();
    }

    public void setRangeChangeListener(RangeChangeListener listener) {
        this.listener = listener;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    /**
     * Index of the last tick: tickEnd / tickInterval.
     */
    public int getMaxIndex() {
        return tickInterval > 0 ? Math.max(0, tickEnd / tickInterval) : 0;
    }

    private void fitPins() {
        int max = getMaxIndex();
        endIndex = Math.max(Math.min(endIndex, max), Math.min(1, max));
        startIndex = Math.max(0, Math.min(startIndex, endIndex - 1));
        invalidate();
    }

    private float trackLeft() {
        return getPaddingLeft() + handleWidth;
    }

    private float trackWidth() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * handleWidth);
    }

    private float positionOf(int index) {
        int max = getMaxIndex();
        return max == 0 ? trackLeft() : trackLeft() + trackWidth() * index / max;
    }

    /**
     * The nearest tick index to x.
     */
    private int indexAt(float x) {
        int max = getMaxIndex();
        float width = trackWidth();
        if (max == 0 || width == 0) {
            return 0;
        }
        int index = Math.round((x - trackLeft()) * max / width);
        return Math.max(0, Math.min(max, index));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float startX = positionOf(startIndex);
        float endX = positionOf(endIndex);

        canvas.drawRect(trackLeft(), top, startX, bottom, dimPaint);
        canvas.drawRect(endX, top, trackLeft() + trackWidth(), bottom, dimPaint);

        canvas.drawRect(startX, top, endX, top + frameWidth, framePaint);
        canvas.drawRect(startX, bottom - frameWidth, endX, bottom, framePaint);
        canvas.drawRect(startX - handleWidth, top, startX, bottom, framePaint);
        canvas.drawRect(endX, top, endX + handleWidth, bottom, framePaint);

        float gripTop = top + (bottom - top) / 3f;
        float gripBottom = bottom - (bottom - top) / 3f;
        canvas.drawLine(startX - handleWidth / 2f, gripTop, startX - handleWidth / 2f, gripBottom, gripPaint);
        canvas.drawLine(endX + handleWidth / 2f, gripTop, endX + handleWidth / 2f, gripBottom, gripPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getMaxIndex() == 0) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The handle sits outside its pin, so distances are measured to the handle middle.
                float toStart = Math.abs(x - (positionOf(startIndex) - handleWidth / 2f));
                float toEnd = Math.abs(x - (positionOf(endIndex) + handleWidth / 2f));
                if (Math.min(toStart, toEnd) > touchSlop) {
                    return false;
                }
                dragging = toStart < toEnd ? START : END;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == START) {
                    moveStart(indexAt(x + handleWidth / 2f));
                } else if (dragging == END) {
                    moveEnd(indexAt(x - handleWidth / 2f));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                return true;
            default:
                return true;
        }
    }

    private void moveStart(int index) {
        index = Math.max(0, Math.min(index, endIndex - 1));
        if (index != startIndex) {
            startIndex = index;
            notifyChange();
        }
    }

    private void moveEnd(int index) {
        index = Math.min(getMaxIndex(), Math.max(index, startIndex + 1));
        if (index != endIndex) {
            endIndex = index;
            notifyChange();
        }
    }

    private void notifyChange() {
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, startIndex, endIndex);
        }
    }
}
