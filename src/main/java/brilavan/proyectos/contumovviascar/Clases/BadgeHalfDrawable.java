/*
 * Draws a round count badge for two counters: an "up" count on a translucent blue fill and a
 * "down" count on a translucent red fill. setCount stores both values, decides whether anything is
 * drawn and asks for a redraw. draw then picks a layout: a circle split diagonally into two
 * half-discs when both counts are positive, otherwise a single smaller disc with one number.
 * Counts above 9 are shown as "9+".
 */
package brilavan.proyectos.contumovviascar.Clases;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import brilavan.proyectos.contumovviascar.R;

public class BadgeHalfDrawable extends Drawable {

    private float mTextSize;
    private Paint mUpPaint, mDownPaint, mTextUpPaint, mTextDownPaint;
    private Rect mTxtRect = new Rect();
    private int mCantUp=0, mCantDown=0;
    private boolean mWillDraw=false;
    private Context context = null;

    public BadgeHalfDrawable(Context context) {
        this.context=context;
        // Badge text is three quarters of the badge_text_size dimension, and both text paints use
        // that size.
        mTextSize = context.getResources().getDimension(R.dimen.badge_text_size)*0.75f;

        mUpPaint = new Paint();
        // The ARGB value has a partial alpha, so the fill is a translucent blue; the down paint
        // below uses the matching translucent red.
        mUpPaint.setColor(0x600000FF);
        mUpPaint.setAntiAlias(true);
        mUpPaint.setStyle(Paint.Style.FILL);

        mDownPaint = new Paint();
        mDownPaint.setColor(0x60FF0000);
        mDownPaint.setAntiAlias(true);
        mDownPaint.setStyle(Paint.Style.FILL);

        mTextUpPaint = new Paint();
        mTextUpPaint.setColor(Color.WHITE);
        mTextUpPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextUpPaint.setTextSize(mTextSize);
        mTextUpPaint.setAntiAlias(true);
        // Center alignment makes the x passed to drawText the horizontal middle of the number.
        mTextUpPaint.setTextAlign(Paint.Align.CENTER);

        mTextDownPaint = new Paint();
        mTextDownPaint.setColor(Color.WHITE);
        mTextDownPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextDownPaint.setTextSize(mTextSize);
        mTextDownPaint.setAntiAlias(true);
        mTextDownPaint.setTextAlign(Paint.Align.CENTER);

    }

    @Override
    public void draw(Canvas canvas) {
        RectF oval = new RectF();
        String mCantUpStr="", mCantDownStr="";
        Paint paint = new Paint();
        // CLEAR mode writes transparent pixels, so this wipes the 10 by 10 square at the canvas
        // origin before anything else is drawn.
        paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect( 0, 0, 10, 10, paint );

        // Apart from that clearing, nothing is drawn until setCount has received a positive total.
        if(mWillDraw){
            Rect bounds = getBounds();
            float width = bounds.right - bounds.left;
            float height = bounds.bottom - bounds.top;
            // The badge fits the shorter side, and coordinates are measured from the canvas origin
            // using only the size of the bounds. For 40 by 30 bounds, the radius is 15 and the
            // center is (20, 15).
            float radius = ((width>height)?height:width) / 2f;
            float centerX = width / 2f;
            float centerY = height / 2f;

            if (mCantUp > 9)
                mCantUpStr = "9+";
            else
                mCantUpStr = Integer.toString(mCantUp);

            if (mCantDown > 9)
                mCantDownStr = "9+";
            else
                mCantDownStr = Integer.toString(mCantDown);

            mTextDownPaint.getTextBounds(mCantUpStr, 0, mCantUpStr.length(), mTxtRect);
            mTextDownPaint.getTextBounds(mCantDownStr, 0, mCantDownStr.length(), mTxtRect);

            // mTxtRect keeps the last bounds measured, those of mCantDownStr, and its height is
            // used to center the baselines vertically.
            float textHeight = mTxtRect.bottom - mTxtRect.top;

            if (mCantUp > 0 & mCantDown > 0) {

                // With both counts, the oval extends three quarters of the radius around the
                // center: 8.75 to 31.25 across and 3.75 to 26.25 down in the 40 by 30 example.
                // Android measures angles clockwise from three o'clock, so the arc starting at
                // 135° and sweeping 180° fills the upper-left half, and the arc starting at 315°
                // fills the lower-right half; with a fill style, each arc is painted as a
                // half-disc.
                oval.set(centerX-3.0f*radius/4.0f, centerY-3.0f*radius/4.0f, centerX+3.0f*radius/4.0f, centerY+3.0f*radius/4.0f);
                canvas.drawArc(oval, 135.0f, 180.0f, false, mUpPaint);
                canvas.drawArc(oval, 315.0f, 180.0f, false, mDownPaint);

                // The up number sits toward the upper left, half a radius from the center on each
                // axis and moved 5 pixels inward.
                float textYUp =  centerY - (radius/2f) + (textHeight / 2f) + 5f;
                canvas.drawText(mCantUpStr, centerX - (radius/2f) + 5f, textYUp, mTextUpPaint);

                float textYDown =  (radius/2f)+ centerY  + (textHeight / 2f) - 5f;
                canvas.drawText(mCantDownStr, centerX + (radius/2f) - 5f, textYDown, mTextDownPaint);

            } else if (mCantUp > 0) {

                // A single count gets a full disc of half the radius, which is smaller than the
                // split badge.
                oval.set(centerX-radius/2.0f, centerY-radius/2.0f, centerX+radius/2.0f, centerY+radius/2.0f);
                canvas.drawArc(oval, 0.0f, 360.0f, false, mUpPaint);

                // Adding half the text height to the center places the baseline so the digits sit
                // vertically centered.
                float textYUp =  (textHeight / 2f)+ centerY - 1f;
                canvas.drawText(mCantUpStr, centerX, textYUp, mTextUpPaint);

            } else {

                // Reached when mCantUp is not positive; it draws the down count alone in red.
                oval.set(centerX-radius/2.0f, centerY-radius/2.0f, centerX+radius/2.0f, centerY+radius/2.0f);
                canvas.drawArc(oval, 0.0f, 360.0f, false, mDownPaint);

                float textYDown =  centerY  + (textHeight / 2f) - 1f;
                canvas.drawText(mCantDownStr, centerX, textYDown, mTextDownPaint);

            }
        }

    }

    public void setCount(int _mCantUp, int _mCantDown) {
        this.mCantUp=_mCantUp;
        this.mCantDown=_mCantDown;
        // Drawing is switched on only when the two counts add up to more than zero; with a zero
        // total, draw does only the corner clearing.
        mWillDraw=(_mCantUp+_mCantDown)>0;
        invalidateSelf();
    }

    /**
     * Alpha and color filters are ignored, and the paints keep their fixed colors.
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
