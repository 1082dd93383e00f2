/*
 * Holds the image, label and count views of one filter sub item row, looked up by id; the base
 * class adds the shared container view from the same layout.
 */
package quarivik.jeeoplus.services.shopping.data;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import quarivik.jeeoplus.R;

public class FilterSubItemViewHolder extends BaseViewHolder
{
	public ImageView mImageCtl;
	public TextView mLabelCtl;
	public TextView mCountCtl;

	public FilterSubItemViewHolder (View itemLayoutView)
	{
		super(itemLayoutView);
		
		mImageCtl = (ImageView) itemLayoutView.findViewById (R.id.categoryimage_id);
		mLabelCtl = (TextView) itemLayoutView.findViewById (R.id.categorylabel_id);
		mCountCtl = (TextView) itemLayoutView.findViewById (R.id.categorycount_id);
	}
}
