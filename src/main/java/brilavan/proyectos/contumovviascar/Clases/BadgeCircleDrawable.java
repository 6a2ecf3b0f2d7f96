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
 * Círculo numerado del marcador de una zona de parada del servicio. Dibuja también el 0, que es el
 * origen. No tiene tamaño propio: se dibuja al tamaño de los límites que recibe.
 */
public class BadgeCircleDrawable extends Drawable {

    private Paint mCirclePaint, mBordePaint, mTextPaint;
    private Rect mTxtRect = new Rect();
    private String mCount = "0";

    public BadgeCircleDrawable(Context context) {
        float mTextSize = context.getResources().getDimension(R.dimen.badge_text_size);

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
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float centerX = bounds.exactCenterX();
        float centerY = bounds.exactCenterY();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - 2f;

        canvas.drawCircle(centerX, centerY, radius, mCirclePaint);
        canvas.drawCircle(centerX, centerY, radius, mBordePaint);

        mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTxtRect);
        float textHeight = mTxtRect.bottom - mTxtRect.top;
        canvas.drawText(mCount, centerX, centerY + (textHeight / 2f), mTextPaint);
    }

    public void setCount(int count) {
        mCount = Integer.toString(count);
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
