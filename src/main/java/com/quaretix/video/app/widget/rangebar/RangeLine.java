/*
 * Draws a horizontal stroke at a fixed y, either from a given x to a thumb or between two thumbs,
 * taking each thumb end from its getX(). The paint is built once in the constructor and used by
 * both draw calls.
 */
package com.quaretix.video.app.widget.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

public class RangeLine {
    private final Paint paint;
    private final float y;

    public RangeLine(Context context, float y, float lineWidth, int lineColor) {

        // lineWidth arrives in dp and is turned into pixels here.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineWidth, context.getResources().getDisplayMetrics());

        paint = new Paint();
        paint.setColor(lineColor);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);

        this.y = y;
    }

    public void drawFrom(Canvas canvas, float startX, RangeThumb end) {
        canvas.drawLine(startX, y, end.getX(), y, paint);
    }

    public void drawBetween(Canvas canvas, RangeThumb thumbLeft, RangeThumb thumbRight) {
        canvas.drawLine(thumbLeft.getX(), y, thumbRight.getX(), y, paint);
    }
}
