/*
 * An image span that draws one emoticon drawable inside text. The constructor picks alignment and
 * size: a text size of 0 means fixed sizes, 48dp for a lone emoticon or 24dp with small padding
 * inside text. Any other value makes the icon match that text size. draw() lifts the drawable so
 * its bottom sits on the baseline, lowered by mTopPadding.
 */
package quarivik.jeeoplus.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.text.style.DynamicDrawableSpan;

import quarivik.jeeoplus.core.R;

public class EmotIconSpan extends DynamicDrawableSpan {
    private Drawable mDrawable;
    private int mTopPadding;

    public EmotIconSpan(Context context, @DrawableRes int resId, float defaultTextSize, boolean isSingle) {
        // A size of zero selects baseline alignment; any other size aligns the span to the line
        // bottom.
        super(defaultTextSize == 0 ? ALIGN_BASELINE : ALIGN_BOTTOM);

        int hPadding = context.getResources().getDimensionPixelSize(R.dimen.dp_1);
        int vPadding = 0;

        float size;
        if (defaultTextSize == 0) {
            if (isSingle) {
                size = context.getResources().getDimensionPixelSize(R.dimen.dp_48);
            } else {
                mTopPadding = context.getResources().getDimensionPixelSize(R.dimen.dp_2);
                vPadding = context.getResources().getDimensionPixelSize(R.dimen.dp_1);
                size = context.getResources().getDimensionPixelSize(R.dimen.dp_24);
            }
        } else {
            size = defaultTextSize;
        }

        mDrawable = context.getResources().getDrawable(resId);
        // Both corners are shifted by the padding. For example, if dp_1 is 1px and dp_24 is 24px,
        // the bounds run from (1,1) to (25,25).
        mDrawable.setBounds(hPadding, vPadding, (int)size + hPadding, (int)size + vPadding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        canvas.save();
        // The bounds height equals size because both edges carry vPadding. With y 100, size 24 and
        // mTopPadding 2, the canvas moves to 78.
        int transY = y - mDrawable.getBounds().height() + mTopPadding;
        canvas.translate(x, transY);
        mDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }
}
