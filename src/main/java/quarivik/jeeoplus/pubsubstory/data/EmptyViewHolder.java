/*
 * Wraps a row layout view in a RecyclerView holder without looking up or binding any controls.
 */
package quarivik.jeeoplus.pubsubstory.data;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EmptyViewHolder extends RecyclerView.ViewHolder
{
  public EmptyViewHolder(View layoutView)
  {
    super(layoutView);
  }
}
