/*
 * Draws a two-thumb range bar and turns touches into a selected range. Each thumb's place is kept
 * as a fraction from 0 to 1 of the range. valueToNormalized and normalizedToValue convert between
 * fractions and T, and normalizedToScreen and screenToNormalized convert between fractions and
 * pixels along a track inset by the thumb radius at each end. ACTION_DOWN picks a thumb, each move
 * runs it through trackTouchEvent, and release notifies the listener. setRangeValues must come
 * before touches are handled and before the selected-value setters.
 */
package quarivik.jeeoplus.ui.rangeseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import quarivik.jeeoplus.R;

/**
 * A bar with two thumbs that selects a range between the range values. The thumbs move in whole
 * steps of the value type, so an Integer range from 0 to 4 has five stops. The listener is told
 * when a thumb is released, and also while it moves if notify-while-dragging is set. The selected
 * part of the bar and the thumbs are drawn in the theme's colorPrimary.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Values of mPressedThumb; THUMB_NONE means no drag is running, so moves and releases do
     * nothing.
     */
    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mThumbRadius;
    private final float mLineHeight;
    private final int mActiveColor;
    private final int mInactiveColor = Color.LTGRAY;

    private T mAbsoluteMinValue;
    private T mAbsoluteMaxValue;
    /**
     * Fractions of the range, with 0 at the min end and 1 at the max end. Every setter and
     * trackTouchEvent keeps min no greater than max. The thumbs start at the two ends.
     */
    private double mNormalizedMinValue = 0d;
    private double mNormalizedMaxValue = 1d;
    private int mPressedThumb = THUMB_NONE;
    private boolean mNotifyWhileDragging;
    private OnRangeSeekBarChangeListener<T> mListener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius also sets the inset of the track ends and the touch reach, which is twice the
        // radius.
        mThumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        mLineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        // Reads colorPrimary from the context's theme, falling back to DKGRAY. The TypedArray is
        // recycled once the single colour is read.
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        mActiveColor = a.getColor(0, Color.DKGRAY);
        a.recycle();
        setFocusable(true);
    }

    /**
     * Sets the ends of the bar. Both thumbs keep their place along the bar.
     */
    public void setRangeValues(T minValue, T maxValue) {
        // Only the ends change, so the thumbs' values scale with the range. Fractions 0.25 and 1
        // give 1 and 4 over 0..4, and 2 and 8 over 0..8.
        mAbsoluteMinValue = minValue;
        mAbsoluteMaxValue = maxValue;
        invalidate();
    }

    /**
     * The value is clamped to the range and to the max thumb. With an empty range the thumb goes
     * to the start.
     */
    public void setSelectedMinValue(T value) {
        // Over 0..4, a value of 6 clamps to fraction 1. If the max thumb sits at 0.5, the min
        // thumb also lands at 0.5.
        mNormalizedMinValue = Math.min(valueToNormalized(value), mNormalizedMaxValue);
        invalidate();
    }

    /**
     * The value is clamped to the range and to the min thumb. With an empty range the thumb goes
     * to the end.
     */
    public void setSelectedMaxValue(T value) {
        double range = getRange();
        // valueToNormalized gives 0 for an empty range, so the max thumb is sent to 1 here
        // instead.
        mNormalizedMaxValue = Math.max(range == 0 ? 1d : valueToNormalized(value), mNormalizedMinValue);
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        mNotifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a width limit the bar asks for 20 thumb radii. Padding is not added to the
        // width.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (mThumbRadius * 20) : MeasureSpec.getSize(widthMeasureSpec);
        // The height is the thumb diameter plus vertical padding, capped at the offered size under
        // EXACTLY or AT_MOST.
        int height = (int) (mThumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Vertical centre of the padded area; the track and both thumbs are drawn on it.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = normalizedToScreen(mNormalizedMinValue);
        float maxX = normalizedToScreen(mNormalizedMaxValue);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mInactiveColor);
        // The grey track runs between the two extreme thumb centres. mRect keeps its top and
        // bottom for the coloured part drawn next.
        mRect.set(getPaddingLeft() + mThumbRadius, centerY - mLineHeight / 2,
                getWidth() - getPaddingRight() - mThumbRadius, centerY + mLineHeight / 2);
        canvas.drawRect(mRect, mPaint);

        mPaint.setColor(mActiveColor);
        mRect.left = minX;
        mRect.right = maxX;
        canvas.drawRect(mRect, mPaint);

        // A pressed thumb is drawn at full radius; the others are drawn at 80 percent.
        canvas.drawCircle(minX, centerY, mThumbRadius * (mPressedThumb == THUMB_MIN ? 1f : 0.8f), mPaint);
        canvas.drawCircle(maxX, centerY, mThumbRadius * (mPressedThumb == THUMB_MAX ? 1f : 0.8f), mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until a range is set, touches are left to other handlers.
        if (!isEnabled() || mAbsoluteMinValue == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedThumb = getPressedThumb(event.getX());
                if (mPressedThumb == THUMB_NONE) {
                    // A touch away from both thumbs gets the View's default handling.
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Moves the pressed thumb to the touch point right away.
                trackTouchEvent(event);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != THUMB_NONE) {
                    trackTouchEvent(event);
                    if (mNotifyWhileDragging) {
                        notifyListener();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb != THUMB_NONE) {
                    // The last position is taken before the thumb is released, so the listener
                    // gets the final values.
                    trackTouchEvent(event);
                    mPressedThumb = THUMB_NONE;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                break;
        }
        return true;
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeSeekBarValuesChanged(this, normalizedToValue(mNormalizedMinValue), normalizedToValue(mNormalizedMaxValue));
        }
    }

    /**
     * The nearer thumb within touch reach wins; when both sit on one spot, the max thumb is taken
     * if the range is at its start, so the two can be parted again.
     */
    private int getPressedThumb(float touchX) {
        // Distances are in pixels from each thumb centre. With both thumbs at 0 the max thumb is
        // picked; with both at 1 the min thumb is picked.
        float minDistance = Math.abs(touchX - normalizedToScreen(mNormalizedMinValue));
        float maxDistance = Math.abs(touchX - normalizedToScreen(mNormalizedMaxValue));
        float reach = mThumbRadius * 2;
        if (minDistance > reach && maxDistance > reach) {
            return THUMB_NONE;
        }
        if (minDistance == maxDistance) {
            return (mNormalizedMinValue == 0d) ? THUMB_MAX : THUMB_MIN;
        }
        return (minDistance < maxDistance) ? THUMB_MIN : THUMB_MAX;
    }

    private void trackTouchEvent(MotionEvent event) {
        // snap to a whole value of the type, then back to a position
        double normalized = valueToNormalized(normalizedToValue(screenToNormalized(event.getX())));
        if (mPressedThumb == THUMB_MIN) {
            // Each thumb is clamped at the other one, so the two may meet but never cross.
            mNormalizedMinValue = Math.min(normalized, mNormalizedMaxValue);
        } else {
            mNormalizedMaxValue = Math.max(normalized, mNormalizedMinValue);
        }
        invalidate();
    }

    private double getRange() {
        return mAbsoluteMaxValue.doubleValue() - mAbsoluteMinValue.doubleValue();
    }

    private double valueToNormalized(T value) {
        double range = getRange();
        // An empty range maps every value to 0 and avoids dividing by zero.
        if (range == 0) {
            return 0d;
        }
        double normalized = (value.doubleValue() - mAbsoluteMinValue.doubleValue()) / range;
        // Values outside the range clamp to the nearer end.
        return Math.max(0d, Math.min(1d, normalized));
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // The boxed type comes from the min value's class. The four integer types are rounded, and
        // any Number not matched below comes back as a Double.
        double value = mAbsoluteMinValue.doubleValue() + normalized * getRange();
        if (mAbsoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (mAbsoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (mAbsoluteMinValue instanceof Short) {
            return (T) Short.valueOf((short) Math.round(value));
        } else if (mAbsoluteMinValue instanceof Byte) {
            return (T) Byte.valueOf((byte) Math.round(value));
        } else if (mAbsoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Double.valueOf(value);
    }

    private float normalizedToScreen(double normalized) {
        float start = getPaddingLeft() + mThumbRadius;
        // Padding and one thumb radius at each end are left out, so the thumbs at fractions 0 and
        // 1 stay inside the view.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius;
        return (float) (start + normalized * width);
    }

    private double screenToNormalized(float screenX) {
        float start = getPaddingLeft() + mThumbRadius;
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius;
        // A view no wider than its padding and thumb diameter maps every touch to 0.
        if (width <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (screenX - start) / width));
    }
}
