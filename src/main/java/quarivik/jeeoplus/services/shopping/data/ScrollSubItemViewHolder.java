/*
 * Holds the label, network image, selling price and discount views of one item in a scrolled list,
 * looked up by id once; the base class adds the shared container view. It only finds the views and
 * binds no data.
 */
package quarivik.jeeoplus.services.shopping.data;

import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import quarivik.jeeoplus.R;

public class ScrollSubItemViewHolder extends BaseViewHolder
{
	public TextView mCategoryName;
	public NetworkImageView mImageCtl;
	public TextView mDiscount;
	public TextView mSellingPrice;
	
	public ScrollSubItemViewHolder(View itemLayoutView)
	{
		super(itemLayoutView);
		
		mCategoryName = (TextView) itemLayoutView.findViewById (R.id.categorylabel_id);
		mImageCtl = (NetworkImageView) itemLayoutView.findViewById(R.id.categoryimage_id);
		mSellingPrice = (TextView) itemLayoutView.findViewById(R.id.sellingprice_id);
		mDiscount = (TextView) itemLayoutView.findViewById(R.id.discount_id);
	}
}
