/*
 * Paints a filled dark green disc with a 2 px white outline and a bold white number in its center.
 * The size comes only from the current bounds. The text is whatever string setCount last stored.
 * draw recomputes the center, radius and text position on every call, so changing the bounds or
 * the count needs no other step.
 */
package brilavan.proyectos.contumovviascar.Clases;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import brilavan.proyectos.contumovviascar.R;

/**
 * Numbered circle for the marker of a service stop zone. It also draws 0, which is the origin. It
 * has no size of its own: it is drawn at the size of the bounds it gets.
 */
public class BadgeCircleDrawable extends Drawable {

    /**
     * The paints are built once in the constructor and reused on every draw, together with
     * mTxtRect as the scratch rectangle for text measuring.
     */
    private Paint mCirclePaint, mBordePaint, mTextPaint;
    private Rect mTxtRect = new Rect();
    /**
     * Starts as "0", so a badge drawn before any setCount call shows that number.
     */
    private String mCount = "0";

    public BadgeCircleDrawable(Context context) {
        float textSize = context.getResources().getDimension(R.dimen.badge_text_size);

        mCirclePaint = new Paint();
        mCirclePaint.setColor(Color.rgb(0, 100, 0));
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mBordePaint = new Paint();
        mBordePaint.setColor(Color.WHITE);
        mBordePaint.setAntiAlias(true);
        mBordePaint.setStyle(Paint.Style.STROKE);
        mBordePaint.setStrokeWidth(2f);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float centerX = bounds.exactCenterX();
        float centerY = bounds.exactCenterY();
        // Half the shorter side less 2 px, so the 2 px stroke, which straddles the circle edge,
        // stays inside the bounds; e.g. 40×30 bounds give 15 − 2 = 13.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - 2f;

        canvas.drawCircle(centerX, centerY, radius, mCirclePaint);
        // The outline goes after the fill so it stays on top of the disc edge.
        canvas.drawCircle(centerX, centerY, radius, mBordePaint);

        mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTxtRect);
        float textHeight = mTxtRect.bottom - mTxtRect.top;
        // Text is centered horizontally by its paint alignment; vertically the baseline is lowered
        // by half the measured glyph height, e.g. a digit 20 px tall gets its baseline 10 px below
        // the center.
        canvas.drawText(mCount, centerX, centerY + (textHeight / 2f), mTextPaint);
    }

    public void setCount(int count) {
        mCount = Integer.toString(count);
        invalidateSelf();
    }

    /**
     * Alpha and color filters are ignored; the three paints keep their fixed colors.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
