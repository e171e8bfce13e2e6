/*
 * Draws one of several vector icons, chosen by a type string, into a square region centered in the
 * view, with every shape given in a 48x48 unit space. onDraw scales the canvas so those units span
 * the smaller view side, optionally paints a shaded rounded tile, then dispatches to one drawing
 * routine per icon. All routines share one Paint and reconfigure it through fill or line before
 * each shape, so any setting a step leaves behind carries into the next draw. The type is
 * lowercased once at construction, and null or unrecognized types draw the quiz icon.
 */
package com.galronix.faucet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Locale;

/**
 * Icons drawn on Canvas in a 48x48 coordinate space, optionally on a rounded
 * gradient tile. Unknown types fall back to the quiz icon.
 */
public final class ActivityIconView extends View {
    /**
     * Reused for every shape; its style, color, width, shader and path effect are changed per
     * draw, so any step that sets a shader or path effect must clear it afterward or later shapes
     * inherit it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Lowercased with Locale.ROOT so the switch matching does not depend on the device locale,
     * where case mapping can differ for some letters.
     */
    private final String type;
    private final boolean tile;

    public ActivityIconView(Context context, String type) {
        // Convenience constructor that always draws the background tile.
        this(context, type, true);
    }

    public ActivityIconView(Context context, String type, boolean tile) {
        super(context);
        // Only null is replaced; an unrecognized string is kept as given, so "Bonus" yields the
        // description "bonus icon" while drawing the quiz fallback.
        this.type = type == null ? "quiz" : type.toLowerCase(Locale.ROOT);
        this.tile = tile;
        // Renders this view through a software layer rather than hardware acceleration.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setContentDescription(this.type + " icon");
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // s is the side of the largest square that fits; a 120x96 view gives s=96, a translate of
        // (12,0) and a scale of 2, so the 48 units span 96 px centered horizontally.
        float s = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The save here and the restore at the end keep the translate and scale from leaking into
        // later drawing on the same canvas.
        canvas.save();
        canvas.translate(cx - s / 2f, cy - s / 2f);
        canvas.scale(s / 48f, s / 48f);

        accent(type);
        if (tile) {
            // The translucent dark rect sits one unit lower than the tile drawn next and shows
            // below it as a drop shadow.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99070C13);
            canvas.drawRoundRect(new RectF(2, 3, 47, 48), 14, 14, paint);
            // Diagonal gradient from the top-left to the bottom-right of the tile; CLAMP holds the
            // end colors beyond that span.
            paint.setShader(new LinearGradient(4, 2, 44, 46, 0xFF28374B, 0xFF131E2B, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(1, 1, 47, 47), 14, 14, paint);
            // The shader must be cleared before the border, or the stroke would be painted with
            // the gradient instead of its solid color.
            paint.setShader(null);
            paint.setColor(0x665C7591);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(.8f);
            // A 0.8-wide stroke centered on the 1.5 inset spans 1.1 to 1.9, so the border stays
            // just inside the tile's edge.
            canvas.drawRoundRect(new RectF(1.5f, 1.5f, 46.5f, 46.5f), 14, 14, paint);
        }

        // Several aliases share each routine; "quiz" falls through to default, so any string not
        // listed draws the quiz icon.
        switch (type) {
            case "wheel": wheel(canvas); break;
            case "missions": mission(canvas); break;
            case "faucet":
            case "coin": coin(canvas); break;
            case "steps": steps(canvas); break;
            case "mining":
            case "mine":
            case "workshop": minecart(canvas); break;
            case "game":
            case "play":
            case "games": controller(canvas); break;
            case "offers":
            case "offer": ticketOffer(canvas); break;
            case "profile":
            case "me":
            case "user": profile(canvas); break;
            case "home": house(canvas); break;
            case "quiz":
            default: quiz(canvas); break;
        }

        canvas.restore();
    }

    /**
     * Maps a type to its accent color with the same aliases and fallback as the drawing switch; a
     * new type needs a case in both switches to stay consistent.
     */
    private int accent(String type) {
        switch (type) {
            case "wheel": return 0xFFFFD16E;
            case "missions": return 0xFFD8B4FF;
            case "faucet":
            case "coin": return 0xFFFFD16E;
            case "steps": return 0xFF68E4C2;
            case "mining":
            case "mine":
            case "workshop": return 0xFFFFB47F;
            case "game":
            case "play":
            case "games": return 0xFFFF9FBD;
            case "offers":
            case "offer": return 0xFF8EC6FF;
            case "profile":
            case "me":
            case "user": return 0xFF8DCFFF;
            case "home": return 0xFF70DFBD;
            case "quiz":
            default: return 0xFFC9A4FF;
        }
    }

    /**
     * Sets the shared paint up for solid fills and clears any shader; the path effect is not
     * touched, which is why the routines that dash a line reset it themselves.
     */
    private void fill(Canvas canvas, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setStrokeWidth(1.5f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setShader(null);
    }

    /**
     * Stroke counterpart of fill; round joins and caps soften corners and line ends.
     */
    private void line(Canvas canvas, int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setShader(null);
    }

    /**
     * Fills a rounded rect with equal x and y corner radii, overwriting the paint's style and
     * color.
     */
    private void roundRect(Canvas c, float l, float t, float r, float b, float rad, int color) {
        fill(c, color);
        c.drawRoundRect(new RectF(l, t, r, b), rad, rad, paint);
    }

    /**
     * Card body filled then outlined on the same rect, a dark panel inset by 4 units, three dots,
     * three colored chips and a bar below them.
     */
    private void quiz(Canvas c) {
        roundRect(c, 8, 7, 40, 41, 7, 0xFF604C84);
        line(c, 0xFFE6D6FF, 1.5f);
        c.drawRoundRect(new RectF(8, 7, 40, 41), 7, 7, paint);
        roundRect(c, 12, 11, 36, 37, 4, 0xFF231F34);
        fill(c, 0xFFE9D9FF);
        c.drawCircle(17, 18, 1.5f, paint);
        c.drawCircle(22, 18, 1.5f, paint);
        c.drawCircle(27, 18, 1.5f, paint);
        roundRect(c, 14, 24, 20, 29, 1.5f, 0xFF82BDFF);
        roundRect(c, 22, 24, 28, 29, 1.5f, 0xFF68E4C2);
        roundRect(c, 30, 24, 34, 29, 1.5f, 0xFFFFD16E);
        roundRect(c, 17, 31, 31, 34, 1.5f, 0xFFD0B6FA);
    }

    /**
     * Angles run clockwise from 3 o'clock, so -90 starts at the top; each sector sweeps 55 of its
     * 60 degrees, leaving 5-degree gaps, e.g. i=2 spans 30 to 85 degrees. The oval's center
     * (24,25) and radius 16 match the rim and hub circles drawn next.
     */
    private void wheel(Canvas c) {
        int[] colors = new int[]{0xFF65DFBD, 0xFF82BDFF, 0xFFC9A0FF, 0xFFFF87A8, 0xFFFFD16E, 0xFFFFA76E};
        RectF oval = new RectF(8, 9, 40, 41);
        for (int i = 0; i < colors.length; i++) {
            fill(c, colors[i]);
            c.drawArc(oval, i * 60 - 90, 55, true, paint);
        }
        line(c, 0xFFD9E6F5, 1.3f);
        c.drawCircle(24, 25, 16, paint);
        fill(c, 0xFF203044);
        c.drawCircle(24, 25, 5, paint);
        fill(c, 0xFFFFF1BA);
        c.drawCircle(24, 25, 2.1f, paint);
        // Pointer triangle hanging from the top edge with its tip at y=16, inside the wheel's rim.
        Path p = new Path();
        p.moveTo(19, 8);
        p.lineTo(29, 8);
        p.lineTo(24, 16);
        p.close();
        fill(c, 0xFFFFD16E);
        c.drawPath(p, paint);
    }

    private void mission(Canvas c) {
        Path p = new Path();
        p.moveTo(8, 12);
        // Each quadTo uses the sharp corner as its control point, giving the rounded corners of
        // the ticket outline.
        p.quadTo(8, 9, 11, 9);
        p.lineTo(37, 9);
        p.quadTo(40, 9, 40, 12);
        p.lineTo(40, 18);
        // The concave bite on each side makes the notch of a ticket stub. The left one below
        // mirrors this one.
        cubic(p, 35, 20, 35, 27, 40, 29);
        p.lineTo(40, 36);
        p.quadTo(40, 39, 37, 39);
        p.lineTo(11, 39);
        p.quadTo(8, 39, 8, 36);
        p.lineTo(8, 29);
        cubic(p, 13, 27, 13, 20, 8, 18);
        p.close();
        // The same path is filled and then stroked, so the outline sits on top of the fill.
        fill(c, 0xFF9569CA);
        c.drawPath(p, paint);
        line(c, 0xFFE5CEFF, 1.5f);
        c.drawPath(p, paint);
        line(c, 0xFF543C73, 1.3f);
        // Dashes of 2 units on, 2 off form a perforation; the effect is cleared right after so
        // later shapes are drawn solid.
        paint.setPathEffect(new DashPathEffect(new float[]{2, 2}, 0));
        c.drawLine(16, 12, 16, 36, paint);
        paint.setPathEffect(null);
        // Ten vertices alternating between outer tips and inner corners form a five-pointed star.
        Path star = new Path();
        star.moveTo(29, 14);
        star.lineTo(31, 19);
        star.lineTo(36, 20);
        star.lineTo(32, 23);
        star.lineTo(33, 29);
        star.lineTo(29, 26);
        star.lineTo(24, 29);
        star.lineTo(25, 23);
        star.lineTo(21, 20);
        star.lineTo(27, 19);
        star.close();
        fill(c, 0xFFFFDC78);
        c.drawPath(star, paint);
    }

    private void coin(Canvas c) {
        // The dark circle sits below and right of the face drawn next, centered at (24,25) against
        // (23,22), so it shows as the coin's thickness.
        fill(c, 0xFFA65E27);
        c.drawCircle(24, 25, 17, paint);
        fill(c, 0xFFFFD26B);
        c.drawCircle(23, 22, 16, paint);
        line(c, 0xFFFFF1BD, 1.6f);
        c.drawCircle(23, 22, 12.4f, paint);
        fill(c, 0xFFEFAA3F);
        c.drawCircle(23, 22, 9.6f, paint);
        line(c, 0xFF9A5B27, 1.8f);
        // Three chained cubics form an S-curve that the vertical stroke below crosses to make the
        // coin's symbol.
        Path s = new Path();
        s.moveTo(27, 15);
        s.cubicTo(22, 12, 17, 15, 18, 18);
        s.cubicTo(18, 21, 28, 20, 28, 25);
        s.cubicTo(28, 29, 21, 31, 17, 27);
        c.drawPath(s, paint);
        line(c, 0xFF9A5B27, 1.6f);
        c.drawLine(23, 12, 23, 32, paint);
        line(c, 0xFFFFF3C8, 1.4f);
        c.drawLine(13, 13, 17, 10, paint);
        fill(c, 0xFFFFF5CF);
        c.drawCircle(33, 12, 1.4f, paint);
    }

    private void steps(Canvas c) {
        // Bounds are given in the 48-unit space because the canvas is already scaled; if no
        // drawable is returned, only the small dot is drawn.
        Drawable notificationIcon = getContext().getDrawable(R.drawable.ic_steps_notification);
        if (notificationIcon != null) {
            notificationIcon.setTint(0xFF68E4C2);
            notificationIcon.setBounds(7, 7, 41, 41);
            notificationIcon.draw(c);
        }
        fill(c, 0xFFD6FFF2);
        c.drawCircle(38, 10, 1.5f, paint);
    }

    private void minecart(Canvas c) {
        // Three four-sided shapes above the cart, each filled and then outlined, drawn before the
        // body so the body covers their lower parts.
        Path p1 = new Path();
        p1.moveTo(7, 18);
        p1.lineTo(12, 7);
        p1.lineTo(20, 17);
        p1.lineTo(14, 22);
        p1.close();
        fill(c, 0xFF53C7C5);
        c.drawPath(p1, paint);
        line(c, 0xFFD5FFF4, 1.2f);
        c.drawPath(p1, paint);

        Path p2 = new Path();
        p2.moveTo(18, 17);
        p2.lineTo(26, 6);
        p2.lineTo(34, 17);
        p2.lineTo(27, 22);
        p2.close();
        fill(c, 0xFFA984E5);
        c.drawPath(p2, paint);
        line(c, 0xFFF0DCFF, 1.2f);
        c.drawPath(p2, paint);

        Path p3 = new Path();
        p3.moveTo(32, 18);
        p3.lineTo(37, 9);
        p3.lineTo(43, 18);
        p3.lineTo(37, 22);
        p3.close();
        fill(c, 0xFFFFCB64);
        c.drawPath(p3, paint);
        line(c, 0xFFFFF1BF, 1.1f);
        c.drawPath(p3, paint);

        Path body = new Path();
        body.moveTo(7, 20);
        body.lineTo(42, 20);
        body.lineTo(37, 32);
        body.lineTo(12, 32);
        body.close();
        fill(c, 0xFF344A5C);
        c.drawPath(body, paint);
        line(c, 0xFFB8CDDC, 1.8f);
        c.drawPath(body, paint);

        // The thick rim line at y=17 is drawn after the shapes and body so it lies across the
        // shapes' lower parts.
        line(c, 0xFFFFD16E, 2.2f);
        c.drawLine(6, 17, 43, 17, paint);
        line(c, 0xFF718DA0, 1.1f);
        c.drawLine(14, 24, 37, 24, paint);
        c.drawLine(15, 29, 35, 29, paint);

        roundRect(c, 13, 33, 37, 36, 1, 0xFFB2C8D0);
        // Each wheel is a dark disc, a gold ring of radius 3.5 inside it and a small hub dot,
        // drawn in that order so each covers the previous.
        fill(c, 0xFF162330);
        c.drawCircle(17, 39, 4.3f, paint);
        c.drawCircle(35, 39, 4.3f, paint);
        line(c, 0xFFFFD16E, 1.7f);
        c.drawCircle(17, 39, 3.5f, paint);
        c.drawCircle(35, 39, 3.5f, paint);
        fill(c, 0xFFFFEFBB);
        c.drawCircle(17, 39, 1, paint);
        c.drawCircle(35, 39, 1, paint);
    }

    private void controller(Canvas c) {
        // Outline runs clockwise from the top-left, dipping into the two grips and meeting across
        // the top at y=14 on close.
        Path body = new Path();
        body.moveTo(13, 14);
        body.quadTo(7, 14, 5, 21);
        body.lineTo(3, 30);
        cubic(body, 3, 37, 8, 38, 13, 34);
        lineTo(body, 19, 30);
        lineTo(body, 29, 30);
        lineTo(body, 35, 34);
        cubic(body, 41, 38, 45, 35, 44, 30);
        lineTo(body, 42, 21);
        cubic(body, 40, 14, 35, 14, 31, 14);
        body.close();
        fill(c, 0xFFBD709D);
        c.drawPath(body, paint);
        line(c, 0xFFFFD8E8, 1.8f);
        c.drawPath(body, paint);
        line(c, 0xFFFFEFF7, 1.8f);
        // Crossed strokes centered at (12,24) form the direction pad.
        c.drawLine(12, 20, 12, 28, paint);
        c.drawLine(8, 24, 16, 24, paint);
        fill(c, 0xFFFFD16E);
        c.drawCircle(33, 21, 2, paint);
        fill(c, 0xFF68E4C2);
        c.drawCircle(37, 26, 2, paint);
        fill(c, 0xFFC4A2FF);
        c.drawCircle(30, 27, 1.6f, paint);
    }

    private void ticketOffer(Canvas c) {
        // Same side-notch curves as the mission ticket but with square corners.
        Path ticket = new Path();
        ticket.moveTo(8, 13);
        ticket.lineTo(39, 13);
        ticket.lineTo(39, 19);
        cubic(ticket, 34, 20, 34, 27, 39, 29);
        ticket.lineTo(39, 35);
        ticket.lineTo(8, 35);
        ticket.lineTo(8, 29);
        cubic(ticket, 13, 27, 13, 20, 8, 19);
        ticket.close();
        fill(c, 0xFF397FC1);
        c.drawPath(ticket, paint);
        line(c, 0xFFB7E1FF, 1.3f);
        c.drawPath(ticket, paint);
        line(c, 0xFFC6E9FF, 1.2f);
        // Perforation dash of 1.8 on, 2.4 off, cleared right after the line so the following
        // shapes are solid.
        paint.setPathEffect(new DashPathEffect(new float[]{1.8f, 2.4f}, 0));
        c.drawLine(15, 15, 15, 33, paint);
        paint.setPathEffect(null);
        fill(c, 0xFFFFD16E);
        c.drawCircle(23, 20, 3, paint);
        line(c, 0xFFEFF8FF, 1.5f);
        c.drawLine(30, 19, 23, 29, paint);
        fill(c, 0xFF68E4C2);
        c.drawCircle(28, 28, 2, paint);
        fill(c, 0xFFFFEFAD);
        c.drawCircle(34, 13, 1.3f, paint);
    }

    private void profile(Canvas c) {
        fill(c, 0xFF408EB2);
        // The outline of radius 8 lies inside the filled head of radius 9, leaving a rim of fill
        // outside the stroke.
        c.drawCircle(24, 17, 9, paint);
        line(c, 0xFFD1F1FF, 1.6f);
        c.drawCircle(24, 17, 8, paint);
        Path body = new Path();
        // Shoulders rise from (8,41) to a peak at (24,28) and back down to (40,41); close joins
        // them along the bottom edge.
        body.moveTo(8, 41);
        cubic(body, 9, 31, 15, 28, 24, 28);
        cubic(body, 33, 28, 39, 31, 40, 41);
        body.close();
        fill(c, 0xFF34728D);
        c.drawPath(body, paint);
        line(c, 0xFFC0F6E9, 1.6f);
        c.drawPath(body, paint);
        fill(c, 0xFFFFD16E);
        c.drawCircle(38, 11, 3.2f, paint);
        line(c, 0xFFFFEFB8, 1);
        c.drawCircle(38, 11, 3.2f, paint);
    }

    private void house(Canvas c) {
        Path roof = new Path();
        // The roof is an open 4-unit stroke drawn first, so the walls drawn next cover its lower
        // half.
        roof.moveTo(5, 22);
        roof.lineTo(24, 7);
        roof.lineTo(43, 22);
        line(c, 0xFFFFD16E, 4f);
        c.drawPath(roof, paint);
        Path walls = new Path();
        // Wall outline includes a doorway notch from x=20 to 28 up to y=28, which the dark rounded
        // rect below then fills.
        walls.moveTo(9, 21);
        walls.lineTo(24, 9);
        walls.lineTo(39, 21);
        walls.lineTo(39, 39);
        walls.lineTo(28, 39);
        walls.lineTo(28, 28);
        walls.lineTo(20, 28);
        walls.lineTo(20, 39);
        walls.lineTo(9, 39);
        walls.close();
        fill(c, 0xFF368C7C);
        c.drawPath(walls, paint);
        line(c, 0xFFB7F5E1, 1.5f);
        c.drawPath(walls, paint);
        roundRect(c, 21, 28, 28, 39, 1, 0xFF153A3B);
        fill(c, 0xFFFFD16E);
        c.drawCircle(33, 25, 1.2f, paint);
    }

    /**
     * Thin wrappers that forward to the matching Path methods.
     */
    private void cubic(Path p, float c1x, float c1y, float c2x, float c2y, float ex, float ey) { p.cubicTo(c1x, c1y, c2x, c2y, ex, ey); }
    private void lineTo(Path p, float x, float y) { p.lineTo(x, y); }
}
