/*
 * Draggable slider handle that paints an icon or a filled circle at its center, plus a square
 * label bubble above it whose text is sized to fit. The owner calls init once before any drawing,
 * moves the handle with setX, supplies text with setLabel and an optional LabelFormatter, and
 * routes touches through hitTest, press and release. The horizontal position lives in centerX, not
 * in the View's own coordinates, so getX and setX read and write that field.
 */
package com.quaretix.video.app.widget.rangebar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;

import com.quaretix.video.R;

class RangeThumb extends View {

    private LabelFormatter formatter;
    private Resources resources;
    private Drawable icon;
    private Drawable labelBackground;
    private float textOffset;
    private int labelRadius;
    private float thumbRadius;
    private float centerY;
    private float centerX;
    private String label;
    private float labelOffset;
    private float touchRadius;
    private boolean pressed = false;
    private Paint textPaint;
    private Paint thumbPaint;
    private Rect labelBounds = new Rect();
    private Rect iconBounds;
    private float minTextSize = 8f;
    private float maxTextSize = 24f;
    private float density;
    private ColorFilter colorFilter;
    /**
     * Set by press and never cleared by release, so after the first press the label condition in
     * draw stays met.
     */
    private boolean forceLabel = false;
    private boolean alwaysShowLabel;

    public RangeThumb(Context context) {
        super(context);
    }

    /**
     * Measures the text at size 10, then scales by 8*width/measured so the text fills about 80% of
     * width, clamping in density-independent units. Example at density 2: width 100 px and text 50
     * px wide at size 10 give 16, which is 8 after dividing; if that lies within the limits, the
     * final size is 16 px and the text spans 80 px. Empty text measures 0, so the ratio becomes
     * infinity and is clamped to the maximum.
     */
    private void fitText(Paint paint, String value, float width) {
        float textsize = 10f;
        paint.setTextSize(textsize);
        textsize = (8 * width) / paint.measureText(value);
        textsize = textsize / density;
        if (textsize < minTextSize) {
            textsize = minTextSize;
        } else if (textsize > maxTextSize) {
            textsize = maxTextSize;
        }
        paint.setTextSize(textsize * density);
    }

    public void press() {
        this.pressed = true;
        forceLabel = true;
    }

    public void setLabelMetrics(float radius, float offset) {
        this.labelOffset = (int) offset;
        this.labelRadius = (int) radius;
        invalidate();
    }

    public void init(
            Context context,
            float cy,
            float radius,
            int labelColor,
            int textColor,
            float thumbRadius,
            int thumbColor,
            float minLabelFont,
            float maxLabelFont,
            boolean alwaysShow) {

        resources = context.getResources();
        labelBackground = ContextCompat.getDrawable(context, R.drawable.c3);

        density = getResources().getDisplayMetrics().density;
        // Stored divided by density because fitText clamps in these units and then multiplies
        // back, so the effective pixel limits equal minLabelFont and maxLabelFont.
        minTextSize = minLabelFont / density;
        maxTextSize = maxLabelFont / density;
        alwaysShowLabel = alwaysShow;

        labelOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        this.thumbRadius = thumbRadius;
        textOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.5f, resources.getDisplayMetrics());

        // A radius of -1 selects the 14 dp default; any other value is read as dp.
        if (radius == -1) {
            radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, resources.getDisplayMetrics());
        } else {
            radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, resources.getDisplayMetrics());
        }

        labelRadius = (int) radius;

        int textsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, resources.getDisplayMetrics());

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textsize);

        thumbPaint = new Paint();
        thumbPaint.setColor(thumbColor);
        thumbPaint.setAntiAlias(true);
        // Multiplies by and adds labelColor, tinting the label background toward that color.
        colorFilter = new LightingColorFilter(labelColor, labelColor);

        // The touch area is never smaller than 24 dp or the label radius.
        touchRadius = Math.max(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, resources.getDisplayMetrics()), radius);
        centerY = cy;
    }

    public void setIcon(Drawable drawable) {
        if (drawable != null) {
            icon = drawable;
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            iconBounds = icon.getBounds();
        }
    }

    public void setFormatter(LabelFormatter formatter) {
        this.formatter = formatter;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void release() {
        this.pressed = false;
    }

    public boolean hitTest(float x, float y) {
        // Box test around a point labelOffset above centerY, since y - centerY + labelOffset
        // measures from there; centerY 100, labelOffset 30 and touchRadius 48 accept y from 22 to
        // 118.
        return Math.abs(x - centerX) <= touchRadius && Math.abs(y - centerY + labelOffset) <= touchRadius;
    }

    @Override
    public boolean isPressed() {
        return pressed;
    }

    @Override
    public void draw(Canvas canvas) {
        if (icon != null) {
            canvas.save();
            // setIcon places the icon at the origin, so shifting by half its size centers it on
            // centerX, centerY.
            canvas.translate(centerX - iconBounds.width() / 2, centerY - iconBounds.height() / 2);
            icon.draw(canvas);
            canvas.restore();
        } else {
            canvas.drawCircle(centerX, centerY, thumbRadius, thumbPaint);
        }

        // The label shows whenever alwaysShowLabel is false, and otherwise only once press has set
        // forceLabel.
        if (labelRadius > 0 && (forceLabel || !alwaysShowLabel)) {
            // Square with side 2*labelRadius whose bottom edge sits labelOffset above the thumb
            // center.
            labelBounds.set((int) centerX - labelRadius, (int) centerY - 2 * labelRadius - (int) labelOffset,
                    (int) centerX + labelRadius, (int) centerY - (int) labelOffset);

            labelBackground.setBounds(labelBounds);

            String value = label;
            if (formatter != null) {
                value = formatter.format(value);
            }

            fitText(textPaint, value, labelBounds.width());
            // labelBounds now holds the text's own bounds while the background keeps the box, so
            // the check below compares the two; the formatted value must be non-null here.
            textPaint.getTextBounds(value, 0, value.length(), labelBounds);
            textPaint.setTextAlign(Paint.Align.CENTER);

            labelBackground.setColorFilter(colorFilter);
            labelBackground.draw(canvas);

            // Text is drawn only when it is strictly narrower and shorter than the bubble.
            if (labelBackground.getBounds().width() - labelBounds.width() > 0
                    && labelBackground.getBounds().height() - labelBounds.height() > 0) {
                // The baseline sits textOffset below the bubble's vertical center, and CENTER
                // alignment puts the text's midpoint on centerX.
                canvas.drawText(value, centerX, centerY - labelRadius - labelOffset + textOffset, textPaint);
            }
        }
        super.draw(canvas);
    }

    @Override
    public float getX() {
        return centerX;
    }

    @Override
    public void setX(float x) {
        centerX = x;
    }
}
