/*
 * Adds swipe-to-act behaviour to a RecyclerView: create stores the allowed directions and a
 * listener, then attaches itself through an ItemTouchHelper, which calls back for each row.
 * getMovementFlags asks the listener whether a row may be swiped, onChildDraw paints a coloured
 * strip with text behind the moving row, and onSwiped reports the row's adapter position. Dragging
 * to reorder is never allowed.
 */
package quarivik.jeeoplus.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusLocaleHelper;

public class ItemSwipeHelper extends ItemTouchHelper.Callback {

    /**
     * Bit flags for mSwipeRequest; combine them with | to allow both directions.
     */
    public static final byte LEFT_TO_RIGHT_SWIPE = 1;
    public static final byte RIGHT_TO_LEFT_SWIPE = ItemTouchHelper.START;

    private byte mSwipeRequest;
    private OnSwipeListener mListener;
    private int mMinTextWidth;
    /**
     * Pixel distance from the far edge at which the strip switches to the commit text.
     */
    private int mCommitMargin;

    public static int DEFAULT_SWIPE_TEXT_COLOR = R.color.color_white;
    public static int DEFAULT_SWIPE_RECOMMENDED_BACKGROUND_COLOR = R.color.recommended_swipe_background_color;
    public static int DEFAULT_SWIPE_UNRECOMMENDED_BACKGROUND_COLOR = R.color.unrecommended_swipe_background_color;
    public static int DEFAULT_SWIPE_TEXT_SIZE = R.dimen.sp_16;
    public static int DEFAULT_COMMIT_TEXT = R.string.status_please_wait;

    public interface OnSwipeListener {
        boolean isSwipeRequired(int position);
        void onItemSwiped(int position);
        String getCommitText();
        int getSwipeBackgroundColor();
        int getSwipeTextColor();
        String getSwipeText();
        float getSwipeTextSize();
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        int position = viewHolder.getAdapterPosition();
        // Only the position is passed on; the swipe direction is not.
        mListener.onItemSwiped(position);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        boolean swipeRequired = mListener.isSwipeRequired(position);

        // Rows the listener rejects get no swipe flags, so they cannot move at all.
        int swipeFlags = 0;
        if (swipeRequired) {
            if ((mSwipeRequest & LEFT_TO_RIGHT_SWIPE) == LEFT_TO_RIGHT_SWIPE) {
                swipeFlags |= ItemTouchHelper.END;
            }
            if ((mSwipeRequest & RIGHT_TO_LEFT_SWIPE) == RIGHT_TO_LEFT_SWIPE) {
                swipeFlags |= ItemTouchHelper.START;
            }
        }

        return makeMovementFlags(0, swipeFlags);
    }

    @Override
    @SuppressWarnings("all")
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState,
                            boolean isCurrentlyActive) {

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Rows without an adapter position, e.g. one being removed, get only the default drawing.
        if(recyclerView.getChildAdapterPosition(viewHolder.itemView) == RecyclerView.NO_POSITION) {
            return;
        }

        // A row at rest reveals no strip, so nothing is painted.
        if (dX == 0f) {
            return;
        }

        String swipeText = mListener.getSwipeText();
        if(swipeText == null) {
            return;
        }

        Paint p = new Paint();

        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(mListener.getSwipeBackgroundColor());

        // Negative dX means the row moves left, so the strip is revealed at the right edge, |dX|
        // pixels wide.
        boolean fromRight = dX < 0;
        float startX = Math.abs(dX);
        Rect rect;
        if (fromRight) {
            rect = new Rect(viewHolder.itemView.getRight() - (int) startX, viewHolder.itemView.getTop(), viewHolder.itemView.getRight(), viewHolder.itemView.getBottom());
        } else {
            rect = new Rect(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop(), viewHolder.itemView.getLeft() + (int) startX, viewHolder.itemView.getBottom());
        }
        c.drawRect(rect, p);

        // Near the end of the swipe the text changes, e.g. a 1080 px row with a 24 px margin shows
        // the commit text from 1056 px of travel on.
        if(startX >= (viewHolder.itemView.getWidth() - mCommitMargin)){
            swipeText = mListener.getCommitText();
        }

        swipeText = (JeeOPlusLocaleHelper.getLocaleString(swipeText, true)).toString();

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(mListener.getSwipeTextColor());
        textPaint.setTextSize(mListener.getSwipeTextSize());
        if(JeeOPlusLocaleHelper.isCustomLocale()) {
            Typeface typeface = JeeOPlusApplication.getInstance().getCustomFontRegular();
            if(typeface != null) {
                textPaint.setTypeface(typeface);
            }
        }
        // A strip narrower than mMinTextWidth lays the text out across the whole row width,
        // aligned to the start; otherwise it is centered in the strip. The clip below hides
        // whatever falls outside the strip.
        StaticLayout textLayout = new StaticLayout(swipeText, 0, swipeText.length(), textPaint,
                rect.width() < mMinTextWidth ? viewHolder.itemView.getWidth() : rect.width(),
                rect.width() < mMinTextWidth ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_CENTER,
                1.0F, 0.0F, false);

        float textStartX = 0;
        if(fromRight) {
            textStartX = viewHolder.itemView.getWidth() - rect.width();
        }
        // The sum and division are integer before the float conversion, e.g. top 200, bottom 400
        // and layout height 51 give 274 rather than 274.5.
        float textMidY = (rect.top + rect.bottom - textLayout.getHeight()) / 2;

        // Save and restore keep the clip and translation from leaking into later drawing on the
        // shared canvas.
        c.save();
        c.clipRect(rect);
        c.translate(textStartX, textMidY);
        textLayout.draw(c);
        c.restore();
    }

    /**
     * Fields are set before attaching so every callback already sees the listener and the pixel
     * sizes read from resources.
     */
    public void create(Context context, RecyclerView recyclerView, byte swipeRequest, OnSwipeListener listener) {
        mSwipeRequest = swipeRequest;
        mListener = listener;
        mMinTextWidth = context.getResources().getDimensionPixelSize(R.dimen.swipe_min_text_width);
        mCommitMargin = context.getResources().getDimensionPixelSize(R.dimen.dp_8);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(this);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

}
