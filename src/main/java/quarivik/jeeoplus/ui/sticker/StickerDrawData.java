/*
 * Draw item that renders a Drawable sticker inside a rectangle, rotated by mAngle degrees about
 * the rectangle's center. The five-argument constructor uses angle 0. draw(Canvas) uses the stored
 * bounds, while draw(Canvas, RectF) lets the caller supply other bounds.
 */
package quarivik.jeeoplus.ui.sticker;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class StickerDrawData extends BaseDrawData {
    public String mName;
    public int mResourceId;
    public Drawable mImageDrawable;

    public StickerDrawData(String name, int resourceId, Drawable imageDrawable, RectF boundRect, AnimationData animationData) {
        this(name, resourceId, imageDrawable, boundRect, 0, animationData);
    }

    public StickerDrawData(String name, int resourceId, Drawable imageDrawable, RectF boundRect, float angle, AnimationData animationData) {
        mResourceId = resourceId;
        mName = name;
        mImageDrawable = imageDrawable;
        mBoundRect = boundRect;
        mAngle = angle;
        mAnimationData = animationData;
    }

    @Override
    public void setAlpha(int alpha) {
        mImageDrawable.setAlpha(alpha);
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, mBoundRect);
    }

    @Override
    public void draw(Canvas canvas, RectF boundRect) {
        // Canvas state is saved only when rotating, and the matching restore below uses the same
        // test, so the rotation does not carry over to later drawing.
        if (mAngle != 0) {
            canvas.save();
            canvas.rotate(mAngle, (boundRect.left + boundRect.right) / 2, (boundRect.top + boundRect.bottom) / 2);
        }
        // Bounds are truncated to int, so a left edge of 10.7 becomes 10.
        mImageDrawable.setBounds((int) boundRect.left, (int) boundRect.top, (int) boundRect.right, (int) boundRect.bottom);
        mImageDrawable.draw(canvas);
        if (mAngle != 0) {
            canvas.restore();
        }
    }
}
