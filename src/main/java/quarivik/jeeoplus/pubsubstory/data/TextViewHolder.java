/*
 * Holds a text-only story row. The constructor passes the shared styling arguments to the base
 * class, then looks up the message TextView and registers it through setProperties.
 */
package quarivik.jeeoplus.pubsubstory.data;

import android.view.View;
import android.widget.TextView;

import quarivik.jeeoplus.R;

public class TextViewHolder extends BaseViewHolder
{
  public TextView mMessageCtl;

  public TextViewHolder(Object parent, View layoutView, int backColor, int actionControlColorFilter,
                        int actionColorFilterDisabled, boolean isShareDisabled)
  {
    super(parent, layoutView, backColor, actionControlColorFilter, actionColorFilterDisabled, isShareDisabled);

    mMessageCtl = (TextView)layoutView.findViewById(R.id.text_id);
    setProperties(parent, mMessageCtl, this);
  }
}
