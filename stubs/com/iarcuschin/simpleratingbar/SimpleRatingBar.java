// Stand-in for the SimpleRatingBar library, which is not served: a five-star bar with only the
// members this app calls. A tap (when not an indicator) sets the rating, then performs the click.
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SimpleRatingBar extends View {
    private static final int STARS = 5;
    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating;
    private boolean indicator;

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the library, attrs is ignored: there are always five stars in fixed colours,
        // whatever the layout sets.
        filledPaint.setColor(0xFFFFB300);
        emptyPaint.setColor(0xFFDDDDDD);
    }

    public void setRating(float rating) {
        this.rating = Math.max(0, Math.min(STARS, rating));
        invalidate();
    }

    public float getRating() {
        return rating;
    }

    public void setIndicator(boolean indicator) {
        this.indicator = indicator;
    }

    private float cellSize() {
        return Math.min(getWidth() / (float) STARS, getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int cell = Math.round(32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(cell * STARS, widthMeasureSpec), resolveSize(cell, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        star.reset();
        // A five-pointed star centred in each cell, outer radius 45% of the cell.
        for (int i = 0; i < STARS; i++) {
            float cx = (i + 0.5f) * cell, cy = cell / 2;
            for (int p = 0; p < 10; p++) {
                double angle = Math.PI * p / 5 - Math.PI / 2;
                float r = (p % 2 == 0 ? 0.45f : 0.18f) * cell;
                float x = cx + (float) (r * Math.cos(angle)), y = cy + (float) (r * Math.sin(angle));
                if (p == 0) {
                    star.moveTo(x, y);
                } else {
                    star.lineTo(x, y);
                }
            }
            star.close();
        }
        canvas.drawPath(star, emptyPaint);
        // The filled stars are the same path clipped to the rating's width.
        canvas.save();
        canvas.clipRect(0, 0, rating * cell, cell);
        canvas.drawPath(star, filledPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (indicator) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setRating(Math.max(1, Math.min(STARS, (float) Math.ceil(event.getX() / cellSize()))));
            performClick();
        }
        return true;
    }
}
