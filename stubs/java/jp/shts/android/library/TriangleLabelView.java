package jp.shts.android.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for jp.shts.android.library.TriangleLabelView (triangle-label-view, not served here):
 * a view drawing a solid triangle in the corner that setCorner sets.
 */
public class TriangleLabelView extends View {

    public enum Corner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Corner corner = Corner.TOP_LEFT;

    public TriangleLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fixed colour, and attrs are never read, unlike the library, which takes its colour,
        // corner and label texts from XML attributes.
        paint.setColor(Color.rgb(0x7b, 0x1f, 0xa2));
    }

    public void setCorner(Corner corner) {
        this.corner = corner;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        boolean left = corner == Corner.TOP_LEFT || corner == Corner.BOTTOM_LEFT;
        boolean top = corner == Corner.TOP_LEFT || corner == Corner.TOP_RIGHT;
        float x = left ? 0 : w, y = top ? 0 : h;
        path.reset();
        path.moveTo(x, y);
        path.lineTo(w - x, y);
        path.lineTo(x, h - y);
        path.close();
        canvas.drawPath(path, paint);
    }
}
