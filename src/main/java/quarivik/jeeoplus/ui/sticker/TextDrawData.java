package quarivik.jeeoplus.ui.sticker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The <code>TextDrawData</code> class draws the text on the paint on the
 * canvas at the specified rect. It supports arc text by drawing text on the
 * path.
 */
public class TextDrawData extends BaseDrawData {

    /** Text style for text drawn in normal way on a single line */
    public static final byte TEXT_STYLE_DEFAULT = 0;

    /** Text style drawn in arc. The curve is upward */
    public static final byte TEXT_STYLE_UP_ARC = 1;

    /** Text style drawn in arc. The curve is downward */
    public static final byte TEXT_STYLE_DOWN_ARC = 2;

    /** Paint object to draw the text */
    public Paint mPaint;

    /** Text to draw */
    public String mText;

    /** Text should be shown or not on the canvas */
    public boolean mShow;

    /** Style for the text */
    public byte mStyle;

    /** Cache for the bounds of the text */
    private Rect mBoundsCache;

    /** Path cache used to save the path for drawing text on path */
    private Path mPathCache;

    /** FontMetrics for current text paint */
    private Paint.FontMetrics mFontMetrics;

    /**
     * Constructor for the class
     * 
     * @param paint Paint object for text
     * @param text Text to be drawn on canvas
     * @param rect Rect object of the text
     * @param angle Angle at which text needs to be rotated
     * @param style Text style
     * @param show Text should be shown or not as per the canvas
     * @param animationData Animation parameters
     */
    public TextDrawData(Paint paint, String text, RectF rect, float angle, byte style, boolean show,
            AnimationData animationData) {
        // Caches are allocated once here so that draw() can reuse them on every frame without
        // allocating.
        mBoundsCache = new Rect();
        mPathCache = new Path();
        mFontMetrics = new Paint.FontMetrics();

        mPaint = paint;
        mText = text;
        mShow = show;
        mStyle = style;
        mBoundRect = rect;
        mAngle = angle;
        mAnimationData = animationData;
    }

    /**
     * Constructor for the class
     * 
     * @param paint Paint object for text
     * @param animationData Animation parameters
     */
    public TextDrawData(Paint paint, AnimationData animationData) {
        // Starts hidden with empty text, so draw() paints nothing until the text and mShow are
        // set.
        this(paint, "", new RectF(), 0.0f, TEXT_STYLE_DEFAULT, false, animationData);
    }

    /** {@inheritDoc} */
    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    /** {@inheritDoc} */
    @Override
    public void draw(Canvas canvas) {
        draw(canvas, mBoundRect);
    }

    /** {@inheritDoc} */
    @Override
    public void draw(Canvas canvas, RectF rect) {
        // Hidden or empty text returns with nothing drawn. mText must not be null, because
        // isEmpty() is called on it.
        if (this.mShow && !mText.isEmpty()) {
            // Rotates about the rect centre. For example, rect (0,0,100,40) turns about (50,20).
            // save() happens only when the angle is non-zero, matching the restore() below.
            if (mAngle != 0f) {
                canvas.save();
                canvas.rotate(mAngle, (rect.left + rect.right) / 2f, (rect.top + rect.bottom) / 2f);
            }

            if (mStyle == TEXT_STYLE_DEFAULT) {
                // draw the text on the canvas at specified coordinates.
                // It draws on default style.
                canvas.drawText(mText, rect.left, ((rect.top + rect.bottom) + mPaint.descent()) / 2f,
                        mPaint);
            } else {
                // draw the text along an arc through the rect. It uses support
                // of drawTextOnPath to draw text on path.
                int offset = getPathOffset();
                // The same offset is used as both the distance along the path and the distance
                // away from it.
                canvas.drawTextOnPath(mText, getPath(rect), offset, offset, mPaint);
            }

            if (mAngle != 0f) {
                canvas.restore();
            }

        }
    }

    /**
     * Returns the font metrics of the current text paint.
     * 
     * @return the font metrics
     */
    public Paint.FontMetrics getFontMetrics() {
        // Fills the shared metrics object. The returned instance is overwritten by the next call.
        mPaint.getFontMetrics(mFontMetrics);
        return mFontMetrics;
    }

    /**
     * Returns the offset for the current Paint for the text to draw on Path.
     * 
     * @return the text offset
     */
    private int getPathOffset() {
        mPaint.getTextBounds(mText, 0, mText.length(), mBoundsCache);
        // An up arc shifts the text by its bounds height, for example 30 px both along and off the
        // path. A down arc uses no offset.
        return (mStyle == TEXT_STYLE_UP_ARC) ? mBoundsCache.height() : 0;
    }

    /**
     * Returns the {@link Path} object of an Arc for current text style of
     * canvas.
     * 
     * @param rect the rect determining the arc.
     * @return the {@link Path} object.
     */
    private Path getPath(RectF rect) {
        // rewind() empties the path while keeping its storage for reuse.
        mPathCache.rewind();

        if (mStyle == TEXT_STYLE_UP_ARC) {
            // Angles run clockwise from the right. Starting at -180 (the left point) and sweeping
            // +180 traces the top half, left to right.
            mPathCache.addArc(rect, -180f, 180f);
        } else if (mStyle == TEXT_STYLE_DOWN_ARC) {
            // A negative sweep from the left point traces the bottom half, still left to right.
            // Any other style value leaves the path empty and draws nothing.
            mPathCache.addArc(rect, -180f, -180f);
        }

        return mPathCache;
    }
}
