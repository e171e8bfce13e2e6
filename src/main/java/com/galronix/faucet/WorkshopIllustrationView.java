/*
 * Draws a fixed 320 by 250 scene of hills, a crystal rock, a miner and a cart, scaled in onDraw to
 * whatever size the view has. setMiningActive switches a looping animation: while it is on, onDraw
 * turns the time since activation into seconds and passes it to drawRock and drawMiner for the
 * glow pulse, bobbing and pickaxe swing, draws rising sparks, and asks for another frame.
 * playStartEffect runs a separate one-shot ValueAnimator whose progress in startPulse draws an
 * expanding, fading ring, and onDetachedFromWindow cancels it. Every shape goes through one shared
 * Paint, so each helper resets shader, color and style before drawing.
 */
package com.galronix.faucet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * A lightweight Canvas/Path illustration of the CGA Faucet mining workshop.
 */
public final class WorkshopIllustrationView extends View {
    /**
     * Shared by all drawing code; helpers reset its shader, color and style because state left by
     * one shape would otherwise carry into the next.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean miningActive;
    /**
     * Uptime in milliseconds when mining last switched on; onDraw subtracts it, so the animation
     * phase restarts at zero on each activation.
     */
    private long animationStartedAt;
    /**
     * Start-ring progress from 0 to 1; the value 1 means no ring is drawn, which is also the idle
     * state.
     */
    private float startPulse = 1f;
    /**
     * Non-null only while a start effect is running.
     */
    private ValueAnimator startAnimator;

    public WorkshopIllustrationView(Context context) {
        super(context);
        setContentDescription("Animated CGA miner digging glowing crystals during a mining session");
    }

    public void setMiningActive(boolean active) {
        // Returning on an unchanged value keeps repeated true calls from resetting the clock and
        // jumping the animation phase.
        if (miningActive == active) return;
        miningActive = active;
        if (active) {
            animationStartedAt = SystemClock.uptimeMillis();
        }
        // When mining turns off, the next onDraw no longer posts a frame, so the animation loop
        // ends after this redraw.
        invalidate();
    }

    public void playStartEffect() {
        // Cancelling fires the old animator's end callback, which sets startPulse to 1 and clears
        // the field, so the reset to 0 and the new animator must come after this line.
        if (startAnimator != null) startAnimator.cancel();
        startPulse = 0f;
        startAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Runs for 1050 ms with deceleration, so the ring grows quickly at first and then slows.
        startAnimator.setDuration(1050);
        startAnimator.setInterpolator(new DecelerateInterpolator());
        startAnimator.addUpdateListener(animation -> {
            startPulse = (float) animation.getAnimatedValue();
            invalidate();
        });
        startAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs on both normal end and cancel, hiding the ring and releasing the animator.
                startPulse = 1f;
                startAnimator = null;
                invalidate();
            }
        });
        startAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops update callbacks from invalidating a view that is no longer
        // attached.
        if (startAnimator != null) {
            startAnimator.cancel();
            startAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    private void circle(Canvas canvas, float cx, float cy, float radius, int color) {
        // Clearing the shader keeps a gradient left by an earlier shape from overriding the flat
        // color.
        paint.setShader(null);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * Points are flat x,y pairs; at least one pair and an even count are required, or the indexing
     * runs past the array; the outline is closed back to the first point.
     */
    private void polygon(Canvas canvas, int color, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        path.close();
        paint.setShader(null);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2,
                      int color, float width) {
        paint.setShader(null);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(x1, y1, x2, y2, paint);
        // Style goes back to FILL because later code such as the backpack sets only the color
        // before drawRoundRect and relies on fill.
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawRock(Canvas canvas, float t, boolean active) {
        Path rock = new Path();
        rock.moveTo(119, 211);
        rock.cubicTo(121, 199, 123, 186, 130, 176);
        rock.lineTo(139, 163);
        rock.lineTo(150, 156);
        rock.lineTo(160, 160);
        rock.lineTo(170, 151);
        rock.lineTo(180, 155);
        rock.lineTo(190, 149);
        rock.lineTo(202, 157);
        rock.lineTo(211, 170);
        rock.cubicTo(220, 182, 223, 197, 226, 211);
        rock.cubicTo(207, 220, 145, 222, 119, 211);
        rock.close();
        // Rock gradient runs diagonally from light top-left to dark bottom-right in the 320 by 250
        // design space; the shader is cleared right after the path.
        paint.setShader(new LinearGradient(125, 158, 214, 219,
                0xFF6B7787, 0xFF303E54, Shader.TileMode.CLAMP));
        canvas.drawPath(rock, paint);
        paint.setShader(null);

        polygon(canvas, 0xFF84909D, 131, 185, 140, 166, 150, 159, 160, 163, 152, 179, 143, 190);
        polygon(canvas, 0xFF657487, 150, 159, 160, 163, 169, 154, 179, 161, 169, 181, 152, 190);
        polygon(canvas, 0xFF526176, 179, 161, 190, 153, 201, 160, 209, 174, 195, 188, 183, 181);
        polygon(canvas, 0xFF3D4C62, 152, 190, 169, 181, 183, 181, 197, 190, 211, 211, 146, 213);
        polygon(canvas, 0xFF2B394F, 183, 181, 195, 188, 211, 174, 221, 207, 214, 214, 197, 212);

        line(canvas, 133, 201, 145, 193, 0xFFAAB2BD, 1.8f);
        line(canvas, 197, 197, 209, 205, 0xFF788597, 1.7f);
        line(canvas, 160, 196, 168, 192, 0xFF96A0AD, 1.4f);
        line(canvas, 184, 207, 190, 211, 0xFF68768A, 1.4f);

        // While active the pulse follows sin(t * 3.1), ranging from 0.68 to 1.0 with a period of
        // about 2 seconds; idle uses a fixed 0.82.
        float pulse = active
                ? (float) (Math.sin(t * 3.1) * 0.16 + 0.84) : 0.82f;
        // Alpha is 45 times the pulse placed in the top byte; for example pulse 0.84 gives alpha
        // 37 over color 0x69EFCC, a faint glow behind the crystals.
        circle(canvas, 174f, 170f, 47f, (((int) (45f * pulse)) << 24) | 0x69EFCC);

        polygon(canvas, 0xFF42BFAE, 139, 190, 150, 155, 159, 126, 175, 104, 188, 126, 198, 150,
                211, 189, 191, 184, 173, 153, 156, 181);
        polygon(canvas, 0xFF78EAD8, 150, 155, 159, 126, 175, 104, 173, 144, 156, 181, 139, 190);
        polygon(canvas, 0xFFB39CFF, 175, 104, 188, 126, 198, 150, 211, 189, 193, 183, 177, 140);
        polygon(canvas, 0xFF816CD0, 177, 140, 198, 150, 211, 189, 193, 183);
        polygon(canvas, 0xFFB7FFF1, 159, 126, 173, 144, 156, 181, 150, 155);
        line(canvas, 176, 110, 180, 140, 0xFFE5FFF9, 2f);
        line(canvas, 147, 162, 153, 179, 0xFFDCFFF7, 1.5f);

        circle(canvas, 179, 164, 3.2f, 0xFFF4FFFF);
        polygon(canvas, 0xFF929EAC, 119, 207, 126, 201, 132, 210, 124, 214);
        polygon(canvas, 0xFF778598, 216, 205, 222, 199, 228, 210, 220, 214);
        line(canvas, 149, 207, 158, 203, 0xFFFFD27B, 1.4f);
    }

    private void drawMiner(Canvas canvas, float t, boolean active) {
        // Bobbing is plus or minus 1.5 units at the same 4.4 rate as the arm swing, so body and
        // pickaxe move in step.
        float bobbing = active ? (float) Math.sin(t * 4.4) * 1.5f : 0f;
        canvas.save();
        // Everything after this is drawn in miner-local coordinates around (86, 159 plus the bob).
        canvas.translate(86, 159 + bobbing);

        polygon(canvas, 0xFF285B7B, -13, 27, 14, 27, 12, 40, 18, 48, 7, 51, 1, 43, -5, 51,
                -17, 49, -10, 39);
        line(canvas, -10, 35, -4, 38, 0xFF58B3D0, 2f);
        line(canvas, 7, 35, 11, 37, 0xFF58B3D0, 2f);
        polygon(canvas, 0xFF34425A, -17, 46, -5, 47, -3, 52, -7, 55, -20, 54, -22, 51);
        polygon(canvas, 0xFF34425A, 5, 46, 18, 45, 23, 49, 21, 54, 8, 55, 4, 52);
        line(canvas, -19, 51, -6, 52, 0xFFFFBD53, 3f);
        line(canvas, 8, 51, 21, 51, 0xFFFFBD53, 3f);

        line(canvas, -11, 7, -19, 15, 0xFF3284AE, 8f);
        line(canvas, -19, 15, -17, 25, 0xFFEFAD7D, 5f);
        circle(canvas, -17, 27, 4, 0xFFFFC291);

        line(canvas, 11, 7, 20, 13, 0xFF3284AE, 8f);

        RectF body = new RectF(-15, 1, 16, 38);
        paint.setShader(new LinearGradient(-15, 1, 16, 38,
                0xFF57C4DF, 0xFF246D9F, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(body, 9, 9, paint);
        paint.setShader(null);
        line(canvas, -10, 6, -8, 19, 0xFFD5F5F6, 3.4f);
        line(canvas, 10, 6, 9, 19, 0xFFD5F5F6, 3.4f);

        RectF pack = new RectF(-3, 19, 10, 30);
        // No shader is set here; this relies on the shader cleared just above and the FILL style
        // that line left behind.
        paint.setColor(0xFF1E668E);
        canvas.drawRoundRect(pack, 2, 2, paint);
        line(canvas, -2, 21, 8, 21, 0xFF76D8E9, 1.5f);
        circle(canvas, 0, 9, 1.7f, 0xFFFFD15C);
        circle(canvas, 8, 9, 1.7f, 0xFFFFD15C);
        line(canvas, -11, 34, 11, 34, 0xFF73CEE2, 1.5f);
        line(canvas, -12, 37, 11, 37, 0xFF1E668E, 1.5f);

        line(canvas, 17, 11, 23, 15, 0xFFFFC291, 5f);
        circle(canvas, 25, 15, 4.5f, 0xFFFFC291);
        line(canvas, 23, 13, 27, 14, 0xFFBF714F, 1f);
        line(canvas, 23, 16, 27, 17, 0xFFBF714F, 1f);

        circle(canvas, 2, -8, 15, 0xFFFFC291);
        circle(canvas, -12, -7, 3.2f, 0xFFEFAA7B);
        circle(canvas, 16, -7, 3.2f, 0xFFEFAA7B);
        polygon(canvas, 0xFFA9583F, -10, -5, -7, 0, -3, 3, 2, 4, 7, 2, 11, -3, 10, 5, 5, 11,
                -2, 12, -8, 7);
        circle(canvas, -3, -10, 1.5f, 0xFF26344B);
        circle(canvas, 6, -10, 1.5f, 0xFF26344B);
        line(canvas, -5, -13, -1, -14, 0xFF704535, 1.5f);
        line(canvas, 4, -14, 8, -13, 0xFF704535, 1.5f);
        line(canvas, -1, -3, 4, -3, 0xFF9D5848, 1.2f);
        circle(canvas, 1, -1, 1, 0xFFFFE0BA);

        RectF hat = new RectF(-15, -27, 19, -12);
        paint.setShader(new LinearGradient(-15, -27, 19, -12,
                0xFFFFDF82, 0xFFE99530, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(hat, 8, 8, paint);
        paint.setShader(null);
        line(canvas, -18, -12, 22, -12, 0xFFFFC34D, 4f);
        line(canvas, -5, -23, 9, -23, 0xFFFFEFB2, 1.5f);
        circle(canvas, 2, -22, 7, 0x446FFFE3);
        circle(canvas, 2, -22, 2.8f, 0xFFF7FFF1);

        // Arm angle in degrees: swings between -28 and 28 while active, rests at -12 when idle,
        // rotating about the shoulder point (14, 8).
        float arm = active ? (float) Math.sin(t * 4.4) * 28f : -12f;
        canvas.save();
        canvas.rotate(arm, 14, 8);
        line(canvas, 13, 9, 37, -22, 0xFFB77B48, 6f);
        line(canvas, 15, 8, 37, -22, 0xFFE0B985, 2f);
        line(canvas, 28, -29, 47, -19, 0xFFC7D6E5, 9f);
        line(canvas, 31, -34, 28, -24, 0xFFEEF6FF, 4f);
        // The two restores pair with the two saves: the first drops the arm rotation, the second
        // the miner translation.
        canvas.restore();
        canvas.restore();
    }

    /**
     * The cart has no time input, so it stays still whether or not mining is active.
     */
    private void drawCart(Canvas canvas) {
        line(canvas, 209, 176, 229, 184, 0xFFC2D6E2, 4f);
        line(canvas, 208, 172, 212, 178, 0xFF71859A, 2f);
        polygon(canvas, 0xFF29516D, 219, 179, 296, 179, 286, 211, 228, 211);
        polygon(canvas, 0xFF3E7691, 224, 184, 291, 184, 284, 205, 231, 205);
        polygon(canvas, 0xFF64A3B0, 229, 185, 239, 185, 235, 203, 231, 203);
        line(canvas, 220, 178, 296, 178, 0xFFC7DCE7, 4f);
        line(canvas, 226, 211, 288, 211, 0xFFA6C4D1, 3f);
        line(canvas, 229, 183, 233, 208, 0xFF7FB3C1, 2f);
        line(canvas, 287, 183, 282, 208, 0xFF7FB3C1, 2f);

        polygon(canvas, 0xFFFFC14D, 236, 179, 240, 168, 249, 169, 254, 179, 248, 185, 239, 184);
        polygon(canvas, 0xFFFFE18A, 240, 170, 249, 169, 245, 178, 236, 179);
        polygon(canvas, 0xFF9E8DFF, 254, 179, 260, 166, 270, 168, 275, 179, 268, 185, 258, 184);
        polygon(canvas, 0xFFD8D0FF, 260, 168, 270, 168, 264, 178, 254, 179);
        polygon(canvas, 0xFF58D6C4, 275, 180, 280, 171, 288, 174, 290, 181, 284, 185, 277, 184);
        line(canvas, 230, 213, 286, 213, 0xFFD1E2E8, 3f);

        circle(canvas, 239, 220, 9, 0xFF202D43);
        circle(canvas, 239, 220, 5, 0xFFEFB64C);
        circle(canvas, 239, 220, 2, 0xFF28364D);
        circle(canvas, 278, 220, 9, 0xFF202D43);
        circle(canvas, 278, 220, 5, 0xFFEFB64C);
        circle(canvas, 278, 220, 2, 0xFF28364D);
        line(canvas, 233, 220, 245, 220, 0xFFFEE1A0, 1f);
        line(canvas, 272, 220, 284, 220, 0xFFFEE1A0, 1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Separate x and y factors map the 320 by 250 design onto the view, so a different aspect
        // ratio stretches the drawing.
        float sx = getWidth() / 320f;
        float sy = getHeight() / 250f;
        canvas.save();
        canvas.scale(sx, sy);

        // Elapsed seconds since activation, for example 2500 ms gives 2.5; idle uses 0 so all
        // time-driven shapes sit in their rest pose.
        float time = miningActive
                ? (SystemClock.uptimeMillis() - animationStartedAt) / 1000f : 0f;

        RectF bg = new RectF(0, 0, 320, 250);
        paint.setShader(new LinearGradient(0, 0, 320, 250,
                0xFF10243A, 0xFF281D3D, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bg, 24, 24, paint);
        paint.setShader(null);

        circle(canvas, 260, 51, 40, 0x22FFD878);
        circle(canvas, 260, 51, 23, 0x44FFC857);
        circle(canvas, 34, 32, 1.6f, 0xFFD3E8FF);
        circle(canvas, 77, 59, 1.4f, 0xFFB6D8FF);
        circle(canvas, 143, 31, 1.5f, 0xFFE0D0FF);
        circle(canvas, 208, 62, 1.3f, 0xFFB6D8FF);
        circle(canvas, 295, 86, 1.4f, 0xFFD3E8FF);

        polygon(canvas, 0xFF182F49, 0, 172, 44, 117, 88, 145, 130, 96, 174, 148, 223, 103,
                273, 147, 320, 112, 320, 250, 0, 250);
        polygon(canvas, 0xFF213B51, 0, 203, 56, 159, 109, 194, 163, 151, 215, 197, 265, 154,
                320, 188, 320, 250, 0, 250);

        drawRock(canvas, time, miningActive);
        drawMiner(canvas, time, miningActive);
        drawCart(canvas);

        if (miningActive) {
            // Sparks rising from the rock, looping every 74 units of travel
            for (int i = 0; i < 5; i++) {
                // Each spark climbs 35 units per second and wraps at 74, offset 23 units from the
                // previous one; for example at time 1 spark 2 gives (35 + 46) % 74 = 7.
                float local = ((time * 35f) + i * 23f) % 74f;
                // i % 3 places sparks in three columns at x 155, 167 and 179, each wobbling by up
                // to 3 units.
                float sparkX = 155 + i % 3 * 12 + (float) Math.sin(time * 2 + i) * 3f;
                float sparkY = 156 - local;
                // Size shrinks by 0.025 per unit climbed, from 3.2 at the rock down to about 1.35
                // just before wrapping.
                float sparkSize = Math.max(1.1f, 3.2f - local * 0.025f);
                circle(canvas, sparkX, sparkY, sparkSize, i % 2 == 0 ? 0xFFFFDC78 : 0xFFA8FFF1);
            }
            // Requests the next frame on the display's animation timing; this only happens while
            // active, which keeps the loop running.
            postInvalidateOnAnimation();
        }

        // Expanding, fading ring shown while the start effect runs
        if (startPulse < 1f) {
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            // As the pulse goes from 0 to 1, the stroke thins from 3.5 to 0.5, alpha falls from
            // 140 to 0 and the radius grows from 18 to 91; at 0.5 these are 2, 70 and 54.5.
            paint.setStrokeWidth(0.5f + (1f - startPulse) * 3f);
            paint.setColor((((int) (140 * (1f - startPulse))) << 24) | 0x6FE7C9);
            // The ring is centered on the crystal glow at (174, 170).
            canvas.drawCircle(174, 170, 18 + startPulse * 73, paint);
            // FILL is restored for the helpers that follow, which assume it.
            paint.setStyle(Paint.Style.FILL);
        }

        line(canvas, 19, 233, 301, 233, 0x66FFFFFF, 1.2f);
        // Status dot is green while mining and gray when idle.
        circle(canvas, 28, 225, 4, miningActive ? 0xFF61E2B5 : 0xFF77859B);
        // Undoes the scale applied at the start of onDraw.
        canvas.restore();
    }
}
