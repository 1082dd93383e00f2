package quarivik.jeeoplus.testsupport;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A scrolling list (RecyclerView) as the user sees it: its rows, scrolled to one at a time. */
public final class Lists {

    private Lists() {
    }

    /**
     * The row at the position, scrolled into view and laid out (so taps on it reach the list). A
     * list the small test screen squeezes to no height is laid out at the screen's size.
     */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        return Wait.forValue("row " + position + " of the list", () -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder == null && (list.getWidth() == 0 || list.getHeight() == 0)) {
                int width = list.getWidth() > 0 ? list.getWidth() : 320;
                int height = list.getHeight() > 0 ? list.getHeight() : 470;
                list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + height);
                holder = list.findViewHolderForAdapterPosition(position);
            }
            return holder == null ? null : holder.itemView;
        });
    }

    /** The texts of every row, scrolling through the list. */
    public static List<List<String>> rows(RecyclerView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(Screen.texts(row(list, i)));
        }
        return rows;
    }
}
