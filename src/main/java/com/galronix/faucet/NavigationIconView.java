/*
 * Draws one of eight stroked line glyphs, chosen by the kind string, inside a 24dp square centred
 * in the view. onDraw moves to that square and scales the canvas by the display density, so every
 * glyph is written in a 24-unit grid whatever the screen density. The stroke width is then divided
 * back by that scale, so lines stay 2.1dp thick. The Paint is shared and reconfigured on each
 * draw, and any unrecognised kind falls through to the person glyph.
 */
package com.galronix.faucet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** Vector glyphs for the bottom navigation tabs, drawn centered in a 24dp box. */
public final class NavigationIconView extends View {
    /**
     * Selects the glyph in onDraw and also forms the accessibility description.
     */
    private final String kind;
    private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NavigationIconView(Context context, String kind, int color) {
        super(context);
        this.kind = kind;
        this.color = color;
        setContentDescription(kind + " tab icon");
    }

    /**
     * Converts density-independent units to pixels; at density 3.0, 24dp becomes 72px.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Reads the values as x,y pairs and joins them into one open polyline; it expects an even
     * count of at least two.
     */
    private void line(Canvas canvas, float... values) {
        Path path = new Path();
        path.moveTo(values[0], values[1]);
        for (int index = 2; index < values.length; index += 2) {
            path.lineTo(values[index], values[index + 1]);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float side = dp(24);
        float stroke = dp(2.1f);
        // Half of the spare space on each axis centres the 24dp square. A 48dp view at density 2
        // gives (96 - 48) / 2 = 24px of offset.
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        // Paired with the restore at the end, so the translate and scale do not leak into later
        // drawing on this canvas.
        canvas.save();
        canvas.translate(left, top);
        // One grid unit equals the display density in pixels, so the glyph coordinates below run
        // from 0 to 24.
        float unit = side / 24f;
        canvas.scale(unit, unit);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Divided by the scale so the stroke comes out at 2.1dp. At density 3 this is 6.3px
        // divided by 3, or 2.1 units, which the scale brings back to 6.3px.
        paint.setStrokeWidth(stroke / unit);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Switching on a String matches the exact, case-sensitive tab name.
        switch (kind) {
            case "Mine":
                line(canvas, 4f, 18f, 17f, 5f);
                line(canvas, 11f, 4f, 19f, 4f);
                line(canvas, 19f, 4f, 19f, 12f);
                line(canvas, 5f, 20f, 9f, 20f);
                break;
            case "Offers":
                Path tag = new Path();
                tag.moveTo(3f, 8f);
                tag.lineTo(13f, 3f);
                tag.lineTo(21f, 11f);
                tag.lineTo(11f, 21f);
                tag.lineTo(3f, 13f);
                tag.close();
                canvas.drawPath(tag, paint);
                canvas.drawCircle(8f, 9f, 1.2f, paint);
                break;
            case "Missions":
                Path ticket = new Path();
                ticket.moveTo(4f, 6f);
                ticket.lineTo(20f, 6f);
                ticket.lineTo(20f, 10f);
                ticket.cubicTo(17f, 10f, 17f, 14f, 20f, 14f);
                ticket.lineTo(20f, 18f);
                ticket.lineTo(4f, 18f);
                ticket.lineTo(4f, 14f);
                ticket.cubicTo(7f, 14f, 7f, 10f, 4f, 10f);
                ticket.close();
                canvas.drawPath(ticket, paint);
                line(canvas, 9f, 9f, 9f, 15f);
                line(canvas, 12f, 9f, 16f, 9f);
                line(canvas, 12f, 12f, 16f, 12f);
                line(canvas, 12f, 15f, 16f, 15f);
                break;
            case "Play":
                canvas.drawRoundRect(new RectF(3f, 7f, 21f, 18f), 5f, 5f, paint);
                line(canvas, 7f, 12f, 12f, 12f);
                line(canvas, 9.5f, 9.5f, 9.5f, 14.5f);
                canvas.drawCircle(16f, 11f, 1f, paint);
                canvas.drawCircle(18.5f, 14f, 1f, paint);
                break;
            case "Steps":
                // Each footprint is tilted about its own centre inside its own save and restore,
                // so the -24° and +24° rotations do not add up.
                canvas.save();
                canvas.rotate(-24f, 8f, 15f);
                canvas.drawOval(new RectF(4f, 10f, 12f, 21f), paint);
                canvas.drawCircle(5f, 8f, 1.7f, paint);
                canvas.drawCircle(8f, 7f, 1.8f, paint);
                canvas.drawCircle(11f, 8f, 1.5f, paint);
                canvas.restore();
                canvas.save();
                canvas.rotate(24f, 17f, 9f);
                canvas.drawOval(new RectF(14f, 3f, 22f, 14f), paint);
                canvas.drawCircle(14f, 2f, 1.5f, paint);
                canvas.drawCircle(17f, 1f, 1.7f, paint);
                canvas.drawCircle(20f, 2f, 1.4f, paint);
                canvas.restore();
                break;
            case "Wallet":
                canvas.drawRoundRect(new RectF(3f, 5f, 21f, 20f), 3f, 3f, paint);
                line(canvas, 3f, 9f, 19f, 9f);
                canvas.drawCircle(16.5f, 14f, 1f, paint);
                line(canvas, 6f, 3f, 17f, 3f);
                break;
            case "Earn":
                canvas.drawCircle(12f, 12f, 8.5f, paint);
                line(canvas, 12f, 5f, 12f, 19f);
                line(canvas, 8.5f, 8f, 15.5f, 8f);
                line(canvas, 8.5f, 16f, 15.5f, 16f);
                break;
            // Any other kind, including a profile tab, draws a head circle and a shoulder curve.
            default:
                canvas.drawCircle(12f, 8f, 4f, paint);
                Path person = new Path();
                person.moveTo(4f, 21f);
                person.cubicTo(4f, 14f, 20f, 14f, 20f, 21f);
                canvas.drawPath(person, paint);
                break;
        }
        canvas.restore();
    }
}
