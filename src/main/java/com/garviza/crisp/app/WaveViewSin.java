/*
 * Draws a sine curve as a polyline with a point every 2 px, with cycles full periods across the
 * width. startWave sets that density and starts the animation, and stopWave flattens the curve.
 * While running, each draw shifts the phase and schedules the next frame, so the curve keeps
 * scrolling until stopped.
 */
package com.garviza.crisp.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Hearing test wave: a moving sine while a tone plays, twice as dense for each higher band;
 * a flat line otherwise.
 */
public class WaveViewSin extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean running;
    private int cycles;
    private float phase;

    public WaveViewSin(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void startWave(int frequencyIndex) {
        // 2 << index: index 0 gives 2 periods across the width, 1 gives 4 and 2 gives 8.
        cycles = 2 << frequencyIndex;
        running = true;
        invalidate();
    }

    public void stopWave() {
        running = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float middle = getHeight() / 2f;
        // A zero amplitude turns the same path into a flat line through the middle.
        float amplitude = running ? middle * 0.8f : 0;
        // rewind clears the path but keeps its storage for reuse on every frame.
        path.rewind();
        path.moveTo(0, middle - amplitude * (float) Math.sin(phase));
        for (int x = 2; x <= width; x += 2) {
            path.lineTo(x, middle - amplitude * (float) Math.sin(phase + 2 * Math.PI * cycles * x / width));
        }
        canvas.drawPath(path, paint);
        if (running) {
            // Lowering the phase by 0.2 rad per frame moves each crest to the right.
            phase -= 0.2f;
            postInvalidateOnAnimation();
        }
    }
}
