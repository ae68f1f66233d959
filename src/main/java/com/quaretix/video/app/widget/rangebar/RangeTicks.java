/*
 * Models a track split into equal steps between startX and endX. It draws the base line and a dot
 * at every tick, and maps an x position or a thumb to the nearest tick index and back to that
 * tick's x.
 */
package com.quaretix.video.app.widget.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

public class RangeTicks {
    private final Paint linePaint;
    private final Paint dotPaint;

    private int segments;
    private float step;

    private final float y;
    private final float dotRadius;

    private final float startX;
    private final float endX;

    public float getStartX() {
        return startX;
    }

    public float positionOf(RangeThumb single) {
        int index = indexOf(single);
        return startX + index * step;
    }

    public int indexAt(float x) {
        // Adding half a step before truncating rounds to the nearest tick: an offset of 149 with
        // step 100 gives index 1, and 151 gives 2. Results are not clamped to the tick range.
        return (int) ((x - startX + step / 2f) / step);
    }

    public void drawBase(Canvas canvas){
        canvas.drawLine(startX, y, endX, y, linePaint);
    }

    public RangeTicks(Context context, float startX, float y, float length, int segmentCount,
                      float radius, int color, float lineWidth, int lineColor) {
        this.startX = startX;
        this.endX = startX + length;
        this.y = y;
        // segmentCount counts ticks, so there is one fewer interval; length 300 with 4 ticks gives
        // step 100 and ticks at +0, +100, +200 and +300.
        this.segments = segmentCount - 1;
        this.step = length / this.segments;

        dotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, context.getResources().getDisplayMetrics());

        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setAntiAlias(true);

        dotPaint = new Paint();
        dotPaint.setColor(color);
        dotPaint.setStrokeWidth(lineWidth);
        dotPaint.setAntiAlias(true);
    }

    public float getEndX() {
        return endX;
    }


    public int indexOf(RangeThumb single) {
        return (int) ((single.getX() - startX + step / 2f) / step);
    }

    public void drawDots(Canvas canvas) {
        for (int i = 0; i < segments; i++) {
            canvas.drawCircle(startX + step * i, y, dotRadius, dotPaint);
        }
        // The last dot is placed at endX itself rather than at startX + step*segments.
        canvas.drawCircle(endX, y, dotRadius, dotPaint);
    }
}
