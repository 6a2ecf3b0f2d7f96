/*
 * Paints a red disc at the top-right of its bounds with a bold white count inside, or nothing at
 * all. setCount decides both the text and whether anything is drawn, then asks for a redraw. Any
 * count of zero or below hides the badge.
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
 * Count of new messages over the messages icon: a red circle in the upper right corner with the
 * count ("9+" above 9). With a count of 0 it draws nothing.
 */
public class BadgeDrawable extends Drawable {

    private Paint mBadgePaint, mTextPaint;
    private Rect mTxtRect = new Rect();
    private String mCount = "";
    /**
     * False until setCount receives a positive value, so a newly built badge is invisible.
     */
    private boolean mWillDraw = false;

    public BadgeDrawable(Context context) {
        float textSize = context.getResources().getDimension(R.dimen.badge_text_size);

        mBadgePaint = new Paint();
        mBadgePaint.setColor(Color.RED);
        mBadgePaint.setAntiAlias(true);
        mBadgePaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mWillDraw) {
            return;
        }
        Rect bounds = getBounds();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;

        // The circle fills the upper right corner of the icon.
        float radius = ((Math.max(width, height) / 2)) / 2;
        // The radius is a quarter of the larger side, e.g. 48×48 bounds give 12. The center sits
        // radius + 1 px in from the right and top edges, so the disc touches neither edge.
        float centerX = bounds.right - radius - 1;
        float centerY = bounds.top + radius + 1;
        canvas.drawCircle(centerX, centerY, radius, mBadgePaint);

        mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTxtRect);
        float textHeight = mTxtRect.bottom - mTxtRect.top;
        // The baseline is lowered by half the measured text height so the digits sit around the
        // disc center.
        canvas.drawText(mCount, centerX, centerY + (textHeight / 2f), mTextPaint);
    }

    public void setCount(int count) {
        // Values above 9 become "9+" so at most two characters fit the disc. Zero and negative
        // values still get a string, but mWillDraw stops them from being drawn.
        mCount = count > 9 ? "9+" : Integer.toString(count);
        mWillDraw = count > 0;
        invalidateSelf();
    }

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
