package quarivik.jeeoplus.testsupport;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A scrolling list (RecyclerView) as the user sees it: its rows, scrolled to one at a time. */
public final class Lists {

    private Lists() {
    }

    /** The row at the position, scrolled into view and laid out (so taps on it reach the list). */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        return Wait.forValue("row " + position + " of the list", () -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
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
