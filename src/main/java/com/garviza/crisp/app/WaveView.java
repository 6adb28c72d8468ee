/*
 * Keeps a fixed window of 100 levels, shifting each new one in at the right and redrawing, and
 * draws them as vertical bars around a centre line. retract starts a marker animation whose length
 * depends on how much of the window lies to the right of the start point. While the marker runs,
 * onDraw keeps asking for the next frame, and a delayed runnable ends the replay and calls back.
 */
package com.garviza.crisp.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Booster page wave: the last five seconds of output levels, newest on the right. During a replay
 * a red marker runs from the touched point to the right end.
 */
public class WaveView extends View {
    private static final int SAMPLES_PER_SECOND = 20;
    /**
     * 5 × 20 = 100 slots, all 0 until filled.
     */
    private final float[] levels = new float[5 * SAMPLES_PER_SECOND];
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float replayFrom;
    private long replayStart;
    private long replayMillis;
    private Runnable replayEnd;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        wavePaint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
        wavePaint.setStrokeWidth(2 * density);
        markerPaint.setColor(Color.rgb(0xe5, 0x39, 0x35));
        markerPaint.setStrokeWidth(3 * density);
    }

    public int getSamplePerSecond() {
        return SAMPLES_PER_SECOND;
    }

    public void addLevel(float level) {
        // Drops the oldest level and shifts the rest one slot left. The window spans five seconds
        // only if callers add levels at the rate getSamplePerSecond returns.
        System.arraycopy(levels, 1, levels, 0, levels.length - 1);
        levels[levels.length - 1] = level;
        invalidate();
    }

    /**
     * Shows the replay from fraction x of the width to the end, at the pace the levels came in,
     * then runs done. A new replay replaces a running one.
     */
    public void retract(float x, Runnable done) {
        // Clamped to 0..1, so a touch outside the view replays the whole window (below 0) or
        // nothing (above 1).
        replayFrom = Math.max(0, Math.min(1, x));
        replayStart = SystemClock.uptimeMillis();
        // Example: x = 0.25 gives 0.75 × 100 × 1000 / 20 = 3750 ms; x = 1 gives 0, so the marker
        // is never drawn and done runs right away.
        replayMillis = (long) ((1 - replayFrom) * levels.length * 1000 / SAMPLES_PER_SECOND);
        // Cancels the pending end of a running replay, so that replay's done never runs.
        removeCallbacks(replayEnd);
        replayEnd = () -> {
            // Zero stops onDraw from drawing the marker and from requesting more frames.
            replayMillis = 0;
            invalidate();
            done.run();
        };
        postDelayed(replayEnd, replayMillis);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float middle = getHeight() / 2f;
        float step = width / levels.length;
        canvas.drawLine(0, middle, width, middle, wavePaint);
        for (int i = 0; i < levels.length; i++) {
            // The square root makes quiet output visible.
            float a = (float) Math.sqrt(Math.min(1, Math.abs(levels[i]))) * middle;
            // Each bar sits at the centre of its slot.
            float x = (i + 0.5f) * step;
            canvas.drawLine(x, middle - a, x, middle + a, wavePaint);
        }
        if (replayMillis > 0) {
            // t runs from 0 to 1 over replayMillis, carrying the marker from replayFrom to the
            // right edge.
            float t = Math.min(1, (SystemClock.uptimeMillis() - replayStart) / (float) replayMillis);
            float x = (replayFrom + (1 - replayFrom) * t) * width;
            canvas.drawLine(x, 0, x, getHeight(), markerPaint);
            // Requests the next frame for as long as the replay lasts.
            postInvalidateOnAnimation();
        }
    }
}
