/*
 * Draws a circular step-progress gauge. setSteps stores a clamped count and asks for a redraw.
 * onDraw paints a dark full-circle track, then a gradient arc for progress toward a fixed
 * 6,000-step goal, then three centered lines of text. One Paint is reused for every element, so
 * each style, shader and color is set just before the drawing it applies to.
 */
package com.galronix.faucet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.view.View;

import java.text.NumberFormat;
import java.util.Locale;

/** Draws the progress ring for today's step count. */
public final class StepRingView extends View {
    private int steps;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, read once when the view is built; dp() multiplies by it.
     */
    private final float density = getResources().getDisplayMetrics().density;

    public StepRingView(Context context) {
        super(context);
        setContentDescription("Today's step progress");
    }

    public void setSteps(int value) {
        // The value is clamped to 0..100,000 before the comparison, so a value that equals the
        // shown count after clamping causes no redraw; for example, 150,000 while 100,000 is
        // shown.
        value = Math.max(0, Math.min(100000, value));
        if (steps != value) {
            steps = value;
            invalidate();
        }
    }

    private float dp(float value) {
        return value * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is the smaller of 34% of the width and 41% of the height; for a 1000×800 px
        // view that is min(340, 328) = 328 px.
        float radius = Math.min(getWidth() * 0.34f, getHeight() * 0.41f);
        float stroke = dp(15);
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF254751);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setShader(new SweepGradient(
                cx,
                cy,
                new int[] {0xFF16D4EF, 0xFF4CE1BE, 0xFF16D4EF},
                null));
        // The ring fills up at the 6,000-step daily goal.
        float maxSteps = 6000f;
        // The arc starts at -90°, the top, and sweeps clockwise; 3,000 steps gives 360 × 0.5 =
        // 180°, and any count past the goal is capped at a full circle.
        canvas.drawArc(oval, -90, 360f * Math.min(1f, steps / maxSteps), false, paint);
        // Clearing the shader keeps the text below from being painted with the gradient.
        paint.setShader(null);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(15));
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        paint.setColor(0xFF37D4EE);
        canvas.drawText("Today", cx, cy - dp(22), paint);
        paint.setTextSize(dp(39));
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setColor(0xFFF5FBFF);
        canvas.drawText(
                NumberFormat.getIntegerInstance(Locale.US).format(steps),
                cx,
                cy + dp(15),
                paint);
        paint.setTextSize(dp(12));
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setColor(0xFF9CAEB9);
        canvas.drawText("of 6,000 steps", cx, cy + dp(39), paint);
    }
}
