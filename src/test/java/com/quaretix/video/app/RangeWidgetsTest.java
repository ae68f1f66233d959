/*
 * Exercises the pin logic of two range widgets at a fixed width of 1000 pixels. RangeBar is built
 * from attribute sets giving a start, an end, an interval and a flag for two thumbs. RangeView is
 * configured through setters. Each widget is measured and laid out by hand so that touch x
 * positions map to ticks, and both report to listeners that write into the shared heard field.
 * Tests reset heard to null before checking that nothing was reported. Touch positions are
 * computed in dp, so the expectations hold at whatever density Robolectric reports.
 */
package com.quaretix.video.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quaretix.video.R;
import com.quaretix.video.app.widget.RangeView;
import com.quaretix.video.app.widget.rangebar.RangeBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The pin maths of the blur slider (RangeBar) and the trim range (RangeView), through their
 * public setters and the user's touches.
 */
@RunWith(RobolectricTestRunner.class)
public class RangeWidgetsTest {

    /**
     * Fixed width, so each tick position below can be computed from it.
     */
    private static final int WIDTH = 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Pixels per dp on the test display; the widgets' margins and touch areas are given in dp.
     */
    private final float dp = context.getResources().getDisplayMetrics().density;
    /** The last change a listener heard. */
    private String heard;

    private RangeBar rangeBar(String start, String end, String interval, boolean range) {
        // Attribute values are given as strings, the way a layout's XML would hold them.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tickStart, start)
                .addAttribute(R.attr.tickEnd, end)
                .addAttribute(R.attr.tickInterval, interval)
                .addAttribute(R.attr.rangeBar, String.valueOf(range))
                .build();
        RangeBar bar = new RangeBar(context, attrs);
        bar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChanged(RangeBar rangeBar, int left, int right, String leftValue,
                                       String rightValue) {
                // Formatted as [left, right, leftValue, rightValue], so a whole change compares in
                // one assertion.
                heard = Arrays.asList(left, right, leftValue, rightValue).toString();
            }
        });
        // Without measure and layout the widget has no width to map touches onto.
        layout(bar, (int) (75 * dp));
        return bar;
    }

    private static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Measuring alone sets no bounds; layout gives the view the 0 to 1000 pixel span that
        // touch x is measured against.
        view.layout(0, 0, WIDTH, height);
    }

    private static boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment; the last argument is the meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        boolean handled = view.dispatchTouchEvent(event);
        // The event goes back to the pool only after dispatch, and dispatch's result is kept for
        // the caller.
        event.recycle();
        return handled;
    }

    @Test
    public void rangeBarPinIndicesReachTheListenerAndOutOfRangeThrows() {
        // 0 to 5 in steps of 0.5 gives indices 0 to 10.
        RangeBar bar = rangeBar("0", "5", "0.5", true);   // 11 ticks
        bar.setPinIndices(2, 9);
        // Index 2 is 2 × 0.5 = 1 and index 9 is 4.5; a whole value comes back as "1", not "1.0".
        assertEquals("[2, 9, 1, 4.5]", heard);

        // Below zero, past the last index 10, and left after right.
        int[][] bad = {{-1, 3}, {3, 11}, {6, 5}};
        for (int[] pins : bad) {
            heard = null;
            try {
                bar.setPinIndices(pins[0], pins[1]);
                fail("accepted " + Arrays.toString(pins));
            } catch (IllegalArgumentException expected) {
                // A rejected call leaves the pins where they were and reports nothing.
                assertNull(heard);
                assertEquals(2, bar.getLeftIndex());
                assertEquals(9, bar.getRightIndex());
            }
        }

        // The blur slider has one thumb: the left pin stays at the first tick.
        RangeBar slider = rangeBar("0", "100", "1", false);
        slider.setPinIndices(30, 40);
        // The left index 30 is ignored: with one thumb the left pin stays at 0.
        assertEquals("[0, 40, 0, 40]", heard);
    }

    @Test
    public void rangeBarThumbsFollowTheFingerAndSnapToTicks() {
        RangeBar bar = rangeBar("0", "10", "1", true);
        // The ticks run between half a label (14dp) from each side; the thumbs' hit area is the
        // label bubble above them.
        float start = 14 * dp;
        // Ten steps across 1000 − 28dp; at density 1 each is (1000 − 28) / 10 = 97.2 pixels.
        float step = (WIDTH - 2 * start) / 10;
        float y = 44 * dp;

        // Down on the right thumb at the last tick picks it up, so the moves that follow drag it.
        touch(bar, MotionEvent.ACTION_DOWN, start + 10 * step, y);
        touch(bar, MotionEvent.ACTION_MOVE, start + 4.4f * step, y);
        // 4.4 steps snaps to the nearest tick, 4; the next move, to 4.6 steps, snaps to 5.
        assertEquals("[0, 4, 0, 4]", heard);
        touch(bar, MotionEvent.ACTION_MOVE, start + 4.6f * step, y);
        assertEquals("[0, 5, 0, 5]", heard);
        touch(bar, MotionEvent.ACTION_UP, start + 4.6f * step, y);

        // A tap on the bar brings the nearer thumb there.
        touch(bar, MotionEvent.ACTION_DOWN, start + 1.7f * step, y);
        touch(bar, MotionEvent.ACTION_UP, start + 1.7f * step, y);
        // 1.7 is 1.7 ticks from the left thumb at 0 and 3.3 from the right at 5, so the left thumb
        // moves and snaps to 2.
        assertEquals("[2, 5, 2, 5]", heard);

        // The left thumb (snapped onto tick 2) cannot pass the right one.
        touch(bar, MotionEvent.ACTION_DOWN, start + 2 * step, y);
        touch(bar, MotionEvent.ACTION_MOVE, start + 9 * step, y);
        touch(bar, MotionEvent.ACTION_UP, start + 9 * step, y);
        // The finger goes to tick 9, but the left thumb stops at the right thumb's index 5.
        assertEquals("[5, 5, 5, 5]", heard);

        // With one thumb a tap always moves it, even next to the hidden left one.
        RangeBar slider = rangeBar("0", "10", "1", false);
        touch(slider, MotionEvent.ACTION_DOWN, start + 1.2f * step, y);
        touch(slider, MotionEvent.ACTION_UP, start + 1.2f * step, y);
        // 1.2 rounds to 1; the hidden left thumb at 0 is nearer, yet the one visible thumb moves.
        assertEquals("[0, 1, 0, 1]", heard);
    }

    private RangeView rangeView() {
        RangeView view = new RangeView(context);
        view.setRangeChangeListener(new RangeView.RangeChangeListener() {
            @Override
            public void onRangeChanged(RangeView rangeView, int startIndex, int endIndex) {
                heard = startIndex + "-" + endIndex;
            }
        });
        // 72dp tall; the touches below use y = 36dp, half the height.
        layout(view, (int) (72 * dp));
        return view;
    }

    private static String pins(RangeView view) {
        // Reads the indices directly, without the listener, for the setter checks.
        return view.getStartIndex() + "-" + view.getEndIndex();
    }

    @Test
    public void rangeViewCountsTicksAndKeepsPinsInsideWithTheEndAfterTheStart() {
        RangeView view = rangeView();
        view.setTickEnd(10500);
        view.setTickInterval(1000);
        // 10500 / 1000 gives 10 whole intervals; the leftover 500 adds no tick.
        assertEquals(10, view.getMaxIndex());

        view.setPins(3, 12);
        // End 12 is clamped to the last index, 10.
        assertEquals("3-10", pins(view));
        view.setPins(6, 6);
        // Equal pins: the start moves back one so that the end stays after it, 6-6 becoming 5-6.
        assertEquals("5-6", pins(view));
        view.setPins(-2, 0);
        // Start −2 is clamped to 0, and end 0 is pushed forward to 1.
        assertEquals("0-1", pins(view));
        view.setPins(4, 10);
        view.setTickEnd(3000);
        // An end of 3000 gives a last index of 3: end 10 clamps to 3, and start 4 goes to 2, one
        // before it.
        assertEquals("2-3", pins(view));
        assertNull("setPins is not a user change", heard);
    }

    @Test
    public void rangeViewHandlesDragToTicksAndStopBeforeEachOther() {
        RangeView view = rangeView();
        view.setTickEnd(10000);
        view.setTickInterval(1000);
        view.setPins(2, 8);
        // Ticks span the view less a 16dp handle at each side; each handle sits outside its pin.
        float handle = 16 * dp;
        float step = (WIDTH - 2 * handle) / 10;
        float y = 36 * dp;

        // Midpoint of the end handle, half a handle to the right of pin 8.
        float endHandle = handle + 8 * step + handle / 2;
        touch(view, MotionEvent.ACTION_DOWN, endHandle, y);
        touch(view, MotionEvent.ACTION_MOVE, endHandle - 1.6f * step, y);
        // 1.6 steps left of pin 8 is 6.4, which snaps to 6.
        assertEquals("2-6", heard);
        touch(view, MotionEvent.ACTION_MOVE, endHandle - 7 * step, y);
        // Seven steps left would reach tick 1, but the end stops one tick after the start at 2.
        assertEquals("2-3", heard);
        touch(view, MotionEvent.ACTION_UP, endHandle - 7 * step, y);

        // Midpoint of the start handle, half a handle to the left of pin 2.
        float startHandle = handle + 2 * step - handle / 2;
        touch(view, MotionEvent.ACTION_DOWN, startHandle, y);
        touch(view, MotionEvent.ACTION_MOVE, startHandle - 1.7f * step, y);
        // 2 − 1.7 = 0.3 rounds to 0.
        assertEquals("0-3", heard);
        touch(view, MotionEvent.ACTION_MOVE, startHandle + 6 * step, y);
        // Six steps right of the down point is tick 8, past the end at 3, so the start stops one
        // before it, at 2.
        assertEquals("2-3", heard);
        touch(view, MotionEvent.ACTION_UP, startHandle + 6 * step, y);

        heard = null;
        // Pin 8 now lies past both handles (start 2, end 3); dispatch returns false when the view
        // does not take the down event.
        assertFalse("a touch away from both handles is not taken",
                touch(view, MotionEvent.ACTION_DOWN, handle + 8 * step, y));
        assertNull(heard);
    }
}
