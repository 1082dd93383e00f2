/*
 * Draws one sticker or text item from a BaseDrawData and moves it by rewriting its RelativeLayout
 * margins. setDrawData must come first: it sizes the view to the data's bound rect and places it
 * at the margin plus the rect's offset, and onDraw and getAnimator both read that data.
 * getAnimator builds ObjectAnimators on the AnimationX, AnimationY and AnimationCenterSizePct
 * properties, plus optional rotation and fade, and plays them together. While the size percentage
 * differs from 1, onDraw draws a smaller or larger rect around the same center.
 */
package quarivik.jeeoplus.ui.sticker;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class StickerView extends View
{
  /**
   * Current left and top margins in pixels, set by setDrawData and changed by the slide animators
   * through setAnimationX and setAnimationY.
   */
  private float mAnimationX = 0.0F;
  private float mAnimationY = 0.0F;
  /**
   * Fraction of the bound rect's size to draw; 1 draws at full size.
   */
  private float mCenterSizePct = 1.0F;
  private BaseDrawData mBaseDrawData;
  /**
   * Reused on every draw in the view's own coordinates, so its center stays where setDrawData put
   * it while only the half-extents change.
   */
  private RectF mDrawRect = new RectF();
  private float mMarginLeft;
  private float mMarginTop;

  public StickerView(Context context)
  {
    super(context);
  }

  public StickerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public StickerView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public StickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  protected void onDraw(Canvas canvas)
  {
    // Nothing is drawn until setDrawData has been called.
    if (this.mBaseDrawData == null)
      return;
    float textSize = 0.0F;
    TextDrawData textDrawData = null;
    if (this.mCenterSizePct != 1.0F)
    {
      // Scale the draw rect around its center by the current size percentage
      float centerX = (this.mDrawRect.left + this.mDrawRect.right) / 2.0F;
      float centerY = (this.mDrawRect.top + this.mDrawRect.bottom) / 2.0F;
      // Example: a 100x40 bound rect at 0.5 has its center at (50, 20), giving half-extents 25 and
      // 10 and the rect (25, 10, 75, 30).
      float halfWidth = this.mBaseDrawData.mBoundRect.width() * this.mCenterSizePct / 2.0F;
      float halfHeight = this.mBaseDrawData.mBoundRect.height() * this.mCenterSizePct / 2.0F;
      this.mDrawRect.left = (centerX - halfWidth);
      this.mDrawRect.top = (centerY - halfHeight);
      this.mDrawRect.right = (halfWidth + centerX);
      this.mDrawRect.bottom = (halfHeight + centerY);
      if ((this.mBaseDrawData instanceof TextDrawData))
        textDrawData = (TextDrawData)this.mBaseDrawData;
      if (textDrawData != null)
      {
        // Text is scaled through its paint too; the original size is saved so it can be put back
        // after drawing.
        textSize = textDrawData.mPaint.getTextSize();
        textDrawData.mPaint.setTextSize(textSize * this.mCenterSizePct);
      }
    }
    else
    {
      // At full size the rect is reset to the whole bound rect, which also undoes any earlier
      // scaling.
      this.mDrawRect.set(0.0F, 0.0F, this.mBaseDrawData.mBoundRect.width(), this.mBaseDrawData.mBoundRect.height());
    }
    this.mBaseDrawData.draw(canvas, this.mDrawRect);
    // Puts the paint back to its saved size so the next draw starts from the unscaled text size.
    if ((this.mCenterSizePct != 1.0F) && (textDrawData != null))
      textDrawData.mPaint.setTextSize(textSize);
  }

  /**
   * Called by ObjectAnimator for the AnimationX property; the value becomes an integer left
   * margin, so the view's layout params must be RelativeLayout.LayoutParams or the cast fails.
   */
  public void setAnimationX(float x)
  {
    this.mAnimationX = x;
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getLayoutParams();
    if (layoutParams != null)
    {
      layoutParams.setMargins((int)this.mAnimationX, (int)this.mAnimationY, 0, 0);
      setLayoutParams(layoutParams);
    }
  }

  public float getAnimationX()
  {
    return this.mAnimationX;
  }

  public void setAnimationY(float y)
  {
    this.mAnimationY = y;
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getLayoutParams();
    if (layoutParams != null)
    {
      layoutParams.setMargins((int)this.mAnimationX, (int)this.mAnimationY, 0, 0);
      setLayoutParams(layoutParams);
    }
  }

  public float getAnimationY()
  {
    return this.mAnimationY;
  }

  /**
   * Only redraws; the view's bounds and margins stay the same while the drawn rect changes inside
   * them.
   */
  public void setAnimationCenterSizePct(float pct)
  {
    this.mCenterSizePct = pct;
    invalidate();
  }

  public float getAnimationCenterSizePct()
  {
    return this.mCenterSizePct;
  }

  /**
   * Example: margins (10, 5) and a bound rect with left 30 and top 20 place the view at left
   * margin 40 and top margin 25, sized to the rect's width and height.
   */
  public void setDrawData(BaseDrawData drawData, float marginLeft, float marginTop)
  {
    this.mBaseDrawData = drawData;
    this.mMarginLeft = marginLeft;
    this.mMarginTop = marginTop;
    this.mDrawRect.left = 0.0F;
    this.mDrawRect.top = 0.0F;
    this.mDrawRect.right = (this.mDrawRect.left + this.mBaseDrawData.mBoundRect.width());
    this.mDrawRect.bottom = (this.mDrawRect.top + this.mBaseDrawData.mBoundRect.height());
    this.mAnimationX = (this.mMarginLeft + this.mBaseDrawData.mBoundRect.left);
    this.mAnimationY = (this.mMarginTop + this.mBaseDrawData.mBoundRect.top);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)this.mBaseDrawData.mBoundRect.width(), (int)this.mBaseDrawData.mBoundRect.height());
    layoutParams.setMargins((int)(this.mMarginLeft + this.mBaseDrawData.mBoundRect.left), (int)(this.mMarginTop + this.mBaseDrawData.mBoundRect.top), 0, 0);
    setLayoutParams(layoutParams);
  }

  /**
   * Needs setDrawData first. Returns null for AnimationData.NONE; otherwise returns an
   * AnimatorSet, which holds no animators if no flag matches.
   */
  public Animator getAnimator(float viewportWidth, float viewportHeight)
  {
    if (this.mBaseDrawData.mAnimationData.mId == AnimationData.NONE)
      return null;
    float x = this.mMarginLeft + this.mBaseDrawData.mBoundRect.left;
    float y = this.mMarginTop + this.mBaseDrawData.mBoundRect.top;
    float width = this.mBaseDrawData.mBoundRect.width();
    float height = this.mBaseDrawData.mBoundRect.height();
    ArrayList animators = new ArrayList();
    // Low byte of the animation id selects the slide direction
    long moveId = this.mBaseDrawData.mAnimationData.mId & AnimationData.MASK_LINEAR;
    // Slide ends lie just outside the drawing area: left or top is margin minus size, right or
    // bottom is viewport size plus margin. Example: margin 10, width 50 and bound left 30 slide
    // LEFT_IN from -40 to 40.
    if (moveId == AnimationData.LEFT_IN)
      animators.add(ObjectAnimator.ofFloat(this, "AnimationX", new float[] { this.mMarginLeft - width, x }));
    else if (moveId == AnimationData.RIGHT_IN)
      animators.add(ObjectAnimator.ofFloat(this, "AnimationX", new float[] { viewportWidth + this.mMarginLeft, x }));
    else if (moveId == AnimationData.TOP_IN)
      animators.add(ObjectAnimator.ofFloat(this, "AnimationY", new float[] { this.mMarginTop - height, y }));
    else if (moveId == AnimationData.BOTTOM_IN)
      animators.add(ObjectAnimator.ofFloat(this, "AnimationY", new float[] { viewportHeight + this.mMarginTop, y }));
    else if (moveId == AnimationData.LEFT_OUT)
      animators.add(ObjectAnimator.ofFloat(this, "AnimationX", new float[] { x, this.mMarginLeft - width }));
    else if (moveId == AnimationData.RIGHT_OUT)
      animators.add(ObjectAnimator.ofFloat(this, "AnimationX", new float[] { x, viewportWidth + this.mMarginLeft }));
    else if (moveId == AnimationData.TOP_OUT)
      animators.add(ObjectAnimator.ofFloat(this, "AnimationY", new float[] { y, this.mMarginTop - height }));
    else if (moveId == AnimationData.BOTTOM_OUT)
      animators.add(ObjectAnimator.ofFloat(this, "AnimationY", new float[] { y, viewportHeight + this.mMarginTop }));
    // Rotation, fade and center-size flags are tested under their own masks, so one id can combine
    // them with a slide.
    if ((this.mBaseDrawData.mAnimationData.mId & AnimationData.MASK_ROTATE) == AnimationData.ROTATE)
      animators.add(ObjectAnimator.ofFloat(this, "Rotation", new float[] { 0.0F, 360.0F }));
    long effectId = this.mBaseDrawData.mAnimationData.mId & AnimationData.MASK_FADE;
    if (effectId == AnimationData.FADE_IN)
      animators.add(ObjectAnimator.ofFloat(this, "alpha", new float[] { 0.0F, 1.0F }));
    else if (effectId == AnimationData.FADE_OUT)
      animators.add(ObjectAnimator.ofFloat(this, "alpha", new float[] { 1.0F, 0.0F }));
    effectId = this.mBaseDrawData.mAnimationData.mId & AnimationData.MASK_CENTER;
    // CENTER_IN animates the size percentage from 1 down to 0 and CENTER_OUT from 0 up to 1, both
    // read back in onDraw.
    if (effectId == AnimationData.CENTER_IN)
      animators.add(ObjectAnimator.ofFloat(this, "AnimationCenterSizePct", new float[] { 1.0F, 0.0F }));
    else if (effectId == AnimationData.CENTER_OUT)
      animators.add(ObjectAnimator.ofFloat(this, "AnimationCenterSizePct", new float[] { 0.0F, 1.0F }));
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(animators);
    return animatorSet;
  }
}
