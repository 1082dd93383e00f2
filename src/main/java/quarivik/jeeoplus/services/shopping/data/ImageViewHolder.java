/*
 * Holds the single network image view of an image-only row, found by id, plus the container view
 * the base class finds in the same layout.
 */
package quarivik.jeeoplus.services.shopping.data;

import android.view.View;

import com.android.volley.toolbox.NetworkImageView;

import quarivik.jeeoplus.R;

public class ImageViewHolder extends BaseViewHolder
{
	public NetworkImageView mItemImageCtl;

	public ImageViewHolder (View itemLayoutView)
	{
		super(itemLayoutView);
		
		mItemImageCtl = (NetworkImageView) itemLayoutView.findViewById (R.id.categoryimage_id);
	}
}
