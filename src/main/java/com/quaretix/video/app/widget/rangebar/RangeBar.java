/*
 * Draws a bar of ticks with one or two thumbs that land on tick indices, and reports index
 * changes. The constructor reads XML attributes, counts the ticks and puts the pins on the first
 * and last tick. The drawing pieces (ticks, line, thumbs) are built only in onSizeChanged, so
 * until the first layout ticks is null: setPinIndices then only stores indices, and onDraw and
 * onTouchEvent do nothing. leftIndex and rightIndex are the state that counts; placeThumbs puts
 * the thumbs on their ticks, while a drag lets the pressed thumb follow the finger and recomputes
 * the indices from its x until release snaps it.
 */
package com.quaretix.video.app.widget.rangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.quaretix.video.R;

/**
 * A bar of evenly spaced ticks from tickStart to tickEnd (every tickInterval) with one or two
 * thumbs that snap to the ticks. Each thumb shows its value in a label above it.
 * <p>
 * With rangeBar false only the right thumb is shown; the left pin index is then always 0 and
 * the line is drawn from the start of the bar to the thumb.
 * <p>
 * The change listener hears every change of a pin index: from a drag, a tap on the bar, and from
 * {@link #setPinIndices(int, int)}.
 */
public class RangeBar extends View {

    /**
     * Listener for changes of the pin indices.
     */
    public interface OnRangeBarChangeListener {
        /**
         * The value strings are getPinValue of the two indices.
         */
        void onRangeChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                            String leftPinValue, String rightPinValue);
    }

    private static final float DEFAULT_TICK_START = 0f;
    private static final float DEFAULT_TICK_END = 100f;
    private static final float DEFAULT_TICK_INTERVAL = 1f;
    private static final float DEFAULT_TICK_RADIUS_DP = 1f;
    private static final float DEFAULT_BAR_WEIGHT_DP = 2f;
    private static final float DEFAULT_LINE_WEIGHT_DP = 4f;
    private static final float DEFAULT_THUMB_RADIUS_DP = 8f;
    private static final float DEFAULT_MIN_FONT_SP = 8f;
    private static final float DEFAULT_MAX_FONT_SP = 24f;
    private static final float DEFAULT_WIDTH_DP = 250f;
    private static final float DEFAULT_HEIGHT_DP = 75f;
    private static final float DEFAULT_LABEL_RADIUS_DP = 14f;
    private static final float DEFAULT_LABEL_OFFSET_DP = 15f;
    private static final float MIN_TOUCH_RADIUS_DP = 12f;
    private static final int DEFAULT_BAR_COLOR = 0xFFCCCCCC;
    private static final int DEFAULT_ACCENT_COLOR = 0xFF4CAF50;
    private static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;

    private float tickStart = DEFAULT_TICK_START;
    private float tickEnd = DEFAULT_TICK_END;
    private float tickInterval = DEFAULT_TICK_INTERVAL;
    /**
     * Set only in the constructor from the three tick fields, and at least 2 there, which
     * positionOf relies on when it divides by tickCount - 1.
     */
    private int tickCount;

    /**
     * Kept in dp: an XML dimension is divided by density on reading.
     */
    private float tickRadiusDp = DEFAULT_TICK_RADIUS_DP;
    private int tickColor = DEFAULT_BAR_COLOR;
    private float barWeight;
    private int barColor = DEFAULT_BAR_COLOR;
    private float lineWeightDp = DEFAULT_LINE_WEIGHT_DP;
    private int lineColor = DEFAULT_ACCENT_COLOR;
    /**
     * -1 means not set in XML: onSizeChanged then uses DEFAULT_LABEL_RADIUS_DP. The value is in
     * dp.
     */
    private float labelRadiusDp = -1f;
    private int labelColor = DEFAULT_ACCENT_COLOR;
    private int labelTextColor = DEFAULT_TEXT_COLOR;
    /**
     * -1 means not set in XML, falling back to DEFAULT_LABEL_OFFSET_DP; unlike the radius, a set
     * value is in pixels.
     */
    private float labelOffset = -1f;
    private float thumbRadius;
    private int thumbColor = DEFAULT_ACCENT_COLOR;
    private float minFont;
    private float maxFont;
    private boolean temporaryLabels;
    private boolean rangeBar = true;

    private final float density;

    private RangeTicks ticks;
    private RangeLine line;
    private RangeThumb leftThumb;
    private RangeThumb rightThumb;

    private int leftIndex;
    private int rightIndex;
    private boolean tapStarted;

    private OnRangeBarChangeListener listener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        barWeight = DEFAULT_BAR_WEIGHT_DP * density;
        thumbRadius = DEFAULT_THUMB_RADIUS_DP * density;
        minFont = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_MIN_FONT_SP,
                context.getResources().getDisplayMetrics());
        maxFont = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_MAX_FONT_SP,
                context.getResources().getDisplayMetrics());
        if (attrs != null) {
            readAttributes(context, attrs, defStyleAttr);
        }
        // With the defaults 0..100 every 1 this gives 101 ticks, so the right pin starts at index
        // 100.
        tickCount = countTicks(tickStart, tickEnd, tickInterval);
        leftIndex = 0;
        rightIndex = tickCount - 1;
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar, defStyleAttr, 0);
        try {
            float start = a.getFloat(R.styleable.RangeBar_tickStart, DEFAULT_TICK_START);
            float end = a.getFloat(R.styleable.RangeBar_tickEnd, DEFAULT_TICK_END);
            float interval = a.getFloat(R.styleable.RangeBar_tickInterval, DEFAULT_TICK_INTERVAL);
            // The three tick attributes are taken together or not at all: start 10 and end 5 count
            // 0 ticks, so all defaults are kept.
            if (countTicks(start, end, interval) > 1) {
                tickStart = start;
                tickEnd = end;
                tickInterval = interval;
            }
            rangeBar = a.getBoolean(R.styleable.RangeBar_rangeBar, true);
            // The default is converted to pixels so that dividing by density gives back dp either
            // way.
            tickRadiusDp = a.getDimension(R.styleable.RangeBar_tickHeight, tickRadiusDp * density) / density;
            tickColor = a.getColor(R.styleable.RangeBar_tickColor, tickColor);
            barWeight = a.getDimension(R.styleable.RangeBar_barWeight, barWeight);
            barColor = a.getColor(R.styleable.RangeBar_barColor, barColor);
            lineWeightDp = a.getDimension(R.styleable.RangeBar_connectingLineWeight, lineWeightDp * density) / density;
            lineColor = a.getColor(R.styleable.RangeBar_connectingLineColor, lineColor);
            if (a.hasValue(R.styleable.RangeBar_pinRadius)) {
                // hasValue keeps the -1 sentinel when the attribute is absent, since any default
                // passed to getDimension would be taken as set.
                labelRadiusDp = a.getDimension(R.styleable.RangeBar_pinRadius, 0f) / density;
            }
            labelColor = a.getColor(R.styleable.RangeBar_pinColor, labelColor);
            labelTextColor = a.getColor(R.styleable.RangeBar_textColor, labelTextColor);
            if (a.hasValue(R.styleable.RangeBar_pinPadding)) {
                labelOffset = a.getDimension(R.styleable.RangeBar_pinPadding, 0f);
            }
            minFont = a.getDimension(R.styleable.RangeBar_pinMinFont, minFont);
            maxFont = a.getDimension(R.styleable.RangeBar_pinMaxFont, maxFont);
            thumbRadius = a.getDimension(R.styleable.RangeBar_selectorSize, thumbRadius);
            thumbColor = a.getColor(R.styleable.RangeBar_selectorColor, thumbColor);
            temporaryLabels = a.getBoolean(R.styleable.RangeBar_temporaryPins, false);
        } finally {
            a.recycle();
        }
    }

    /**
     * Number of ticks, both ends included: 0..100 every 1 gives 101.
     */
    private static int countTicks(float start, float end, float interval) {
        // A zero or negative interval, or an end not above the start, counts no ticks, which
        // readAttributes rejects.
        if (interval <= 0f || end <= start) {
            return 0;
        }
        // The count truncates: 0..10 every 3 gives 3 + 1 = 4 ticks (0, 3, 6, 9), so the end value
        // is not a tick.
        return (int) ((end - start) / interval) + 1;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Places the pins on the given tick indices and tells the listener. Without range mode the
     * left index is ignored and stays 0.
     *
     * @throws IllegalArgumentException when an index lies outside the ticks or left is past right
     */
    public void setPinIndices(int leftPinIndex, int rightPinIndex) {
        // Forced before the check, so the check then runs on 0 and the right index.
        if (!rangeBar) {
            leftPinIndex = 0;
        }
        // Requires 0 <= left <= right < tickCount; both pins on one tick is allowed.
        if (leftPinIndex < 0 || rightPinIndex >= tickCount || leftPinIndex > rightPinIndex) {
            throw new IllegalArgumentException("Pin index out of range: " + leftPinIndex + ", "
                    + rightPinIndex + " (tick count " + tickCount + ")");
        }
        leftIndex = leftPinIndex;
        rightIndex = rightPinIndex;
        // Before the first layout there are no thumbs; onSizeChanged places them later from the
        // stored indices.
        if (ticks != null) {
            placeThumbs();
        }
        // Told even when the indices did not change.
        notifyChange();
        invalidate();
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    /**
     * The value a tick index stands for, as text: whole numbers without a fraction.
     */
    public String getPinValue(int index) {
        // With tickStart 0 and interval 0.5, index 3 gives "1.5" and index 4 gives 2.0, shown as
        // "2".
        float value = tickStart + index * tickInterval;
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultWidth = (int) (DEFAULT_WIDTH_DP * density);
        int defaultHeight = (int) (DEFAULT_HEIGHT_DP * density);
        // resolveSize takes the spec size for an exact spec, the smaller of default and spec size
        // for AT_MOST, and the default 250 x 75 dp when unspecified.
        setMeasuredDimension(resolveSize(defaultWidth, widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Context context = getContext();

        // Converted to pixels here; the dp field stays as read.
        float labelRadius = (labelRadiusDp == -1f ? DEFAULT_LABEL_RADIUS_DP : labelRadiusDp) * density;
        float offset = labelOffset == -1f ? DEFAULT_LABEL_OFFSET_DP * density : labelOffset;
        // The label square (2 * labelRadius high) sits offset above the thumb centre, so the bar
        // is centred in the room left below it.
        float labelSpace = 2 * labelRadius + offset;
        float top = getPaddingTop() + labelSpace;
        float bottom = h - getPaddingBottom();
        // E.g. h 200 px, no padding, labelRadius 28 px and offset 30 px: labelSpace is 86, so the
        // bar sits at y = 86 + 114 / 2 = 143.
        float y = top + Math.max(0f, bottom - top) / 2f;

        // Half a label (or thumb) of room on each side, so both fit at the ends of the bar.
        float margin = Math.max(labelRadius, Math.max(thumbRadius, MIN_TOUCH_RADIUS_DP * density));
        float startX = getPaddingLeft() + margin;
        // At least 1 px, so a too narrow view still gives a bar with a positive length.
        float length = Math.max(1f, w - getPaddingRight() - margin - startX);

        // Rebuilt on each size change, so fresh thumbs are made; placeThumbs then sets them from
        // the indices.
        ticks = new RangeTicks(context, startX, y, length, tickCount, tickRadiusDp, tickColor,
                barWeight, barColor);
        line = new RangeLine(context, y, lineWeightDp, lineColor);
        leftThumb = createThumb(context, y, labelRadius, offset);
        rightThumb = createThumb(context, y, labelRadius, offset);
        placeThumbs();
    }

    private RangeThumb createThumb(Context context, float y, float labelRadius, float offset) {
        RangeThumb thumb = new RangeThumb(context);
        // The thumb gets the dp field as read, -1 included; only when an offset came from XML are
        // the pixel radius and offset passed through setLabelMetrics.
        thumb.init(context, y, labelRadiusDp, labelColor, labelTextColor, thumbRadius, thumbColor,
                minFont, maxFont, temporaryLabels);
        if (labelOffset != -1f) {
            thumb.setLabelMetrics(labelRadius, offset);
        }
        return thumb;
    }

    private float positionOf(int index) {
        // E.g. getStartX 40, getEndX 440 and 101 ticks: index 25 lies at 40 + 25 * 400 / 100 =
        // 140.
        return ticks.getStartX() + index * (ticks.getEndX() - ticks.getStartX()) / (tickCount - 1);
    }

    private void placeThumbs() {
        leftThumb.setX(positionOf(leftIndex));
        leftThumb.setLabel(getPinValue(leftIndex));
        rightThumb.setX(positionOf(rightIndex));
        rightThumb.setLabel(getPinValue(rightIndex));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ticks == null) {
            return;
        }
        ticks.drawBase(canvas);
        ticks.drawDots(canvas);
        // Without range mode the left thumb is not drawn and the line runs from the bar start.
        if (rangeBar) {
            line.drawBetween(canvas, leftThumb, rightThumb);
            leftThumb.draw(canvas);
        } else {
            line.drawFrom(canvas, ticks.getStartX(), rightThumb);
        }
        rightThumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before the first layout there is nothing to hit.
        if (!isEnabled() || ticks == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a scrolling parent from taking over the gesture once it started here.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // With both thumbs on one spot the right one is taken when the touch is right of
                // them, so the pair can be pulled apart either way.
                if (rangeBar && leftThumb.hitTest(x, y)
                        && !(rightThumb.hitTest(x, y) && x > rightThumb.getX())) {
                    leftThumb.press();
                } else if (rightThumb.hitTest(x, y)) {
                    rightThumb.press();
                } else {
                    // A touch off both thumbs is acted on only at ACTION_UP, as a tap.
                    tapStarted = true;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // ACTION_DOWN presses at most one thumb, so at most one branch moves anything.
                if (leftThumb.isPressed()) {
                    moveThumb(leftThumb, x);
                } else if (rightThumb.isPressed()) {
                    moveThumb(rightThumb, x);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (leftThumb.isPressed() || rightThumb.isPressed()) {
                    releaseThumbs();
                } else if (tapStarted && x >= ticks.getStartX() - thumbRadius
                        && x <= ticks.getEndX() + thumbRadius) {
                    // A tap on the bar brings the nearer thumb there.
                    RangeThumb nearest = rangeBar
                            && Math.abs(x - leftThumb.getX()) < Math.abs(x - rightThumb.getX())
                            ? leftThumb : rightThumb;
                    moveThumb(nearest, x);
                    releaseThumbs();
                }
                tapStarted = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Ends a drag like ACTION_UP, snapping the thumbs, but a pending tap is dropped.
                releaseThumbs();
                tapStarted = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * Moves a thumb to x, kept inside the bar and (in range mode) on its side of the other thumb;
     * the thumb follows the finger and its index is the nearest tick.
     */
    private void moveThumb(RangeThumb thumb, float x) {
        float min = ticks.getStartX();
        float max = ticks.getEndX();
        // In range mode a thumb is stopped at the other thumb's x, so the two cannot pass each
        // other.
        if (rangeBar) {
            if (thumb == leftThumb) {
                max = rightThumb.getX();
            } else {
                min = leftThumb.getX();
            }
        }
        // The thumb follows the finger without snapping; releaseThumbs snaps it later.
        thumb.setX(Math.max(min, Math.min(max, x)));

        // Any index that indexOf gives is clamped into 0..tickCount - 1.
        int newLeft = rangeBar ? clampIndex(ticks.indexOf(leftThumb)) : 0;
        int newRight = clampIndex(ticks.indexOf(rightThumb));
        // The listener hears a drag only when an index changes, not on every move.
        if (newLeft != leftIndex || newRight != rightIndex) {
            leftIndex = newLeft;
            rightIndex = newRight;
            leftThumb.setLabel(getPinValue(leftIndex));
            rightThumb.setLabel(getPinValue(rightIndex));
            notifyChange();
        }
        invalidate();
    }

    private int clampIndex(int index) {
        return Math.max(0, Math.min(tickCount - 1, index));
    }

    /**
     * Releases the pressed thumb and snaps both thumbs onto their ticks.
     */
    private void releaseThumbs() {
        leftThumb.release();
        rightThumb.release();
        // Moves both thumbs from the finger position back onto the ticks of the stored indices.
        placeThumbs();
        invalidate();
    }

    private void notifyChange() {
        if (listener != null) {
            listener.onRangeChanged(this, leftIndex, rightIndex, getPinValue(leftIndex),
                    getPinValue(rightIndex));
        }
    }
}
