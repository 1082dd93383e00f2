/*
 * Common state of an overlay item, namely bounds, rotation angle and animation choice, with
 * drawing and alpha left to subclasses.
 */
package quarivik.jeeoplus.ui.sticker;

import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class BaseDrawData {
    public RectF mBoundRect;
    public float mAngle;
    public AnimationData mAnimationData;
    public abstract void draw(Canvas canvas);
    public abstract void draw(Canvas canvas, RectF rect);
    public abstract void setAlpha(int alpha);
}
