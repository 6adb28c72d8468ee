/*
 * Turns a horizontal SeekBar on its side. It swaps width and height when measuring and sizing,
 * rotates the canvas before drawing, and maps touch Y to progress itself. It keeps its own
 * listener instead of handing it to the base class, so every callback comes from this class.
 * onTouchEvent reports the start and end of a drag, and setProgress reports each change, flagged
 * as from the user only while trackTouch has dragging set.
 */
package com.garviza.crisp.app;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar drawn and dragged vertically: 0 at the bottom, max at the top. The listener hears
 * drags with fromUser true and setProgress calls with fromUser false.
 */
public class VerticalSeekBar extends AppCompatSeekBar {
    /**
     * Empty listener methods; callers override only what they need.
     */
    public static class OnSeekChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Never passed to super, so the base class's own change reports never reach it, and none are
     * sent twice.
     */
    private OnSeekBarChangeListener listener;
    /**
     * True only during the setProgress call made from trackTouch.
     */
    private boolean dragging;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base measures with the specs swapped, as if horizontal, and the result is swapped
        // back. A tall layout slot thus yields a long track.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing the sizes swapped makes the base lay out its track and thumb for a horizontal
        // bar as long as this view is tall.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public synchronized void setProgress(int progress) {
        int old = getProgress();
        super.setProgress(progress);
        // The thumb is placed from the swapped size, so it is placed again after each change.
        if (getWidth() > 0) onSizeChanged(getWidth(), getHeight(), 0, 0);
        // Only real changes are reported. A value clamped back to the current progress, or equal
        // to it, stays silent.
        if (listener != null && getProgress() != old) listener.onProgressChanged(this, getProgress(), dragging);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // After rotating by -90°, the drawing's x axis points up the screen. Translating by
        // -height moves drawing x 0 to the bottom edge and x = height to the top, so progress 0
        // ends at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar neither consumes the touch nor reports anything.
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                trackTouch(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event.getY());
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        // Every event is consumed while enabled, so that the move and up events keep arriving.
        return true;
    }

    /**
     * The track runs from the bottom (drawn left padding) to the top (drawn right padding).
     */
    private void trackTouch(float y) {
        int track = getHeight() - getPaddingLeft() - getPaddingRight();
        // A bar not yet laid out, or padded down to nothing, ignores touches; this also avoids
        // dividing by zero.
        if (track <= 0) return;
        dragging = true;
        // Distance from the bottom inset, scaled to max. Example: height 400, both paddings 20,
        // max 100 and y 110 give track 360 and 100 × 270 / 360 = 75. A touch above or below the
        // track is clamped by the base setProgress.
        setProgress(Math.round(getMax() * (getHeight() - getPaddingLeft() - y) / track));
        dragging = false;
    }
}
