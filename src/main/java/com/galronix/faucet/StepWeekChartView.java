/*
 * Draws a seven-day step chart. setData copies the counts, any given labels and the current day's
 * index. onDraw then draws grid lines, one column per day, a smoothed line with a gradient fill
 * under it, a dot for each day and a row of labels with the current day marked. One Paint is
 * reconfigured for each element in turn.
 */
package com.galronix.faucet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

/** Cubic line graph of the week's step counts. */
public final class StepWeekChartView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * setData changes these labels in place, so any entry it skips keeps its earlier text.
     */
    private final String[] labels = {"MON","TUE","WED","THU","FRI","SAT","SUN"};
    private int[] values = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Index 0..6 of the highlighted day; the last one by default.
     */
    private int currentIndex = 6;
    private final float density;

    public StepWeekChartView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        setContentDescription("Weekly steps graph");
    }

    private float dp(float value) { return value * density; }

    public void setData(String[] labels, int[] counts, int today) {
        // Null arrays and arrays of any other length leave the earlier data as it is; counts are
        // cloned, so later writes to the caller's array don't change the chart.
        if (counts != null && counts.length == 7) {
            values = counts.clone();
        }
        if (labels != null && labels.length == 7) {
            for (int index = 0; index < labels.length; index++) {
                if (labels[index] != null && !labels[index].isEmpty()) {
                    this.labels[index] = labels[index].toUpperCase(Locale.ROOT);
                }
            }
        }
        // An out-of-range index is clamped, so 9 highlights index 6 and -1 highlights index 0.
        currentIndex = Math.max(0, Math.min(6, today));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = dp(12), right = getWidth() - dp(12), top = dp(28);
        float bottom = getHeight() - dp(31), plotW = right - left, plotH = bottom - top;
        // The scale never drops below 6,000, so a week of small counts isn't stretched to full
        // height.
        int max = 6_000;
        for (int value : values) {
            max = Math.max(max, value);
        }
        // Round the scale up to the next multiple of 2,000 steps.
        int scale = ((max + 1999) / 2000) * 2000;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(0x44364B57);
        // Four lines mark 0, 1/3, 2/3 and the full scale; at the 6,000 floor each band is 2,000
        // steps.
        for (int row = 0; row < 4; row++) {
            float y = top + plotH * row / 3f;
            canvas.drawLine(left, y, right, y, paint);
        }

        float[] xs = new float[7];
        float[] ys = new float[7];
        for (int index = 0; index < xs.length; index++) {
            xs[index] = left + plotW * index / 6f;
            // The height is the value divided by the scale. A maximum of 7,300 gives a scale of
            // (7,300 + 1,999) / 2,000 × 2,000 = 8,000, so 4,000 steps sits halfway up.
            ys[index] = bottom - plotH * Math.min(1f, values[index] / (float) scale);
            // Each column gets a faint vertical line; the current day's line is drawn darker.
            paint.setColor(index == currentIndex ? 0xFF425866 : 0x33425560);
            paint.setStrokeWidth(dp(1));
            canvas.drawLine(xs[index], top, xs[index], bottom, paint);
        }

        Path line = new Path();
        line.moveTo(xs[0], ys[0]);
        for (int index = 1; index < xs.length; index++) {
            // Both control points sit at the horizontal midpoint, one at each end's height, so
            // each segment leaves and enters its points flat and never overshoots above or below
            // them.
            float controlX = (xs[index - 1] + xs[index]) / 2f;
            line.cubicTo(controlX, ys[index - 1], controlX, ys[index], xs[index], ys[index]);
        }
        // The fill copies the line and closes it down to the baseline, so the gradient covers only
        // the area under the curve.
        Path filled = new Path(line);
        filled.lineTo(xs[6], bottom);
        filled.lineTo(xs[0], bottom);
        filled.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(
                0,
                top,
                0,
                bottom,
                0x5535D9ED,
                0x0035D9ED,
                Shader.TileMode.CLAMP));
        canvas.drawPath(filled, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(3));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xFF28C9ED);
        canvas.drawPath(line, paint);

        paint.setStyle(Paint.Style.FILL);
        for (int index = 0; index < xs.length; index++) {
            if (index == currentIndex) {
                paint.setColor(0xFF28D8ED);
                canvas.drawCircle(xs[index], ys[index], dp(6), paint);
                paint.setColor(0xFFF5FBFF);
                canvas.drawCircle(xs[index], ys[index], dp(3.1f), paint);
            } else {
                paint.setColor(0xFFC4E8F1);
                canvas.drawCircle(xs[index], ys[index], dp(3.3f), paint);
            }
        }

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        paint.setTextSize(dp(8));
        for (int index = 0; index < labels.length; index++) {
            // For the current day the dark color paints the pill first, then the color switches to
            // light for the text drawn on top of it.
            paint.setColor(index == currentIndex ? 0xFF091E25 : 0xFF7E919D);
            if (index == currentIndex) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(
                        xs[index] - dp(16),
                        getHeight() - dp(24),
                        xs[index] + dp(16),
                        getHeight() - dp(7),
                        dp(8),
                        dp(8),
                        paint);
                paint.setColor(0xFFEAFCFF);
            }
            canvas.drawText(labels[index], xs[index], getHeight() - dp(12), paint);
        }
    }
}
