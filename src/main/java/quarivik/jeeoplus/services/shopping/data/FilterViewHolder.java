/*
 * Binds one grid cell that shows either a product image or a brand or price filter icon, together
 * with a label and an optional item count. reset puts the cell into a please-wait placeholder
 * state, and bindData then fills it and picks the image path. On that path, setProductImage loads
 * from an icon or URL, while setBrandOrPriceImage hides the network image and draws a colored oval
 * icon. mRegion is fixed at construction and only changes which price icon is drawn. Each view's
 * properties are applied through ShoppingHelper with the same row object and this holder.
 */
package quarivik.jeeoplus.services.shopping.data;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.services.shopping.ServiceShoppingGridFragment;
import quarivik.jeeoplus.services.shopping.ShoppingHelper;
import quarivik.jeeoplus.utils.JeeOPlusHelper;

final public class FilterViewHolder extends RecyclerView.ViewHolder
{
	public RelativeLayout mCategoryLayout;
	public ImageView mItemLoadingImageCtl;
	public NetworkImageView mItemImageCtl;
	public TextView mItemLabelCtl;
	public TextView mItemCountCtl;
	public View mItemLayout;
	/**
	 * Region code given by the caller; it is read only when the price icon is chosen.
	 */
	public int mRegion;
	
	public FilterViewHolder (int region,
			View itemLayoutView)
	{
		super(itemLayoutView);

		mRegion = region;
		mItemLayout = itemLayoutView.findViewById (R.id.service_shopping_itemdata_layout_id);
		mCategoryLayout = (RelativeLayout) itemLayoutView.findViewById (R.id.service_shopping_category_layout_id);
		mItemLoadingImageCtl = (ImageView) itemLayoutView.findViewById (R.id.categoryloadingimage_id);
		mItemImageCtl = (NetworkImageView) itemLayoutView.findViewById (R.id.categoryimage_id);
		mItemLabelCtl = (TextView) itemLayoutView.findViewById (R.id.categorylabel_id);
		mItemCountCtl = (TextView) itemLayoutView.findViewById (R.id.categorycount_id);
	}
	
	/**
	 * Clears the bitmap before resetting the image views, so an image from an earlier item is not
	 * shown while the new one loads. The count view is not touched here; bindData sets its
	 * visibility on each call when that view exists.
	 */
	public void reset ()
	{
		ShoppingHelper.resetProperties (mCategoryLayout);
		mItemImageCtl.setImageBitmap (null);
		ShoppingHelper.resetProperties (mItemLoadingImageCtl);
		ShoppingHelper.resetProperties (mItemImageCtl);
		mItemLabelCtl.setText (R.string.status_please_wait);
		ShoppingHelper.resetProperties (mItemLabelCtl);
	}
	
	/**
	 * Source order: an in-memory icon wins, then the thumbnail URL, then the full image URL. With
	 * none of them, the image view drops any earlier URL and shows nothing.
	 */
	public void setProductImage (Object object,
			ServiceShoppingGridData itemData,
			ImageLoader imageLoader)
	{		
		// The icon is the default image, which the view shows, on every layout too, while it has
		// no URL.
		mItemImageCtl.setDefaultImageBitmap (itemData.hasIcon() ? itemData.getIcon() : null);
		// Example: with no icon, an empty thumbnail string and a set image URL,
		// hasThumbnailImageUrl is false for the empty string, so the full image URL is loaded.
		if (!itemData.hasIcon() && (itemData.hasImageUrl() || itemData.hasThumbnailImageUrl()))
		{
			String url = itemData.hasThumbnailImageUrl() ? itemData.getThumbnailImageUrl() : itemData.getImageUrl();
			mItemImageCtl.setImageUrl (url, imageLoader);
		}
		else
			mItemImageCtl.setImageUrl (null, imageLoader);

		// Properties go to both image views only after the URL is set. This holder passes true as
		// the last argument everywhere, where ProductViewHolder passes false.
		ShoppingHelper.setProperties(object, mItemLoadingImageCtl, this, true);		
		ShoppingHelper.setProperties(object, mItemImageCtl, this, true);
	}
		
	public void bindData (Object object,
			int type,
			int dataId,
			ServiceShoppingGridData itemData,
			ImageLoader imageLoader)
	{
		ShoppingHelper.setProperties (object, mCategoryLayout, this, true);
		
		// TYPE_EXPLORE_BRAND forces isFilter to false, so such cells always take the product image
		// path whatever their quantity or data id.
		boolean isBook = (type == DetailData.TYPE_EXPLORE_BRAND);
		// Data ids 2 and 3 are the brand and price filters
		boolean isFilter = (!isBook) ? (itemData.getQuantity() > 0) && (dataId == ServiceShoppingGridFragment.OPTION_ID_BRAND || dataId == ServiceShoppingGridFragment.OPTION_ID_PRICE) : false;
		// A filter icon needs both a positive quantity and a brand or price data id. Example:
		// dataId is the brand id but quantity is 0, so isFilter is false and the item's own icon
		// or URL is shown instead.
		if (!isFilter)
			setProductImage(object, itemData, imageLoader);
		else
		if (dataId == ServiceShoppingGridFragment.OPTION_ID_BRAND || dataId == ServiceShoppingGridFragment.OPTION_ID_PRICE)
			setBrandOrPriceImage (object, dataId);
		
		mItemLabelCtl.setText(itemData.getLabel());
		ShoppingHelper.setProperties(object, mItemLabelCtl, this, true);
		
		// The count view may be absent from the layout, in which case findViewById returned null
		// and the count is skipped.
		if (mItemCountCtl != null)
		{
			// A quantity of 12 shows "(12)"; zero or a negative value hides the view with GONE,
			// which also frees its space.
			if (itemData.getQuantity() > 0)
			{
				mItemCountCtl.setVisibility(View.VISIBLE);
				String sQuantitySeparated = "(" + Integer.toString(itemData.getQuantity()) + ")";
				mItemCountCtl.setText (sQuantitySeparated);
				ShoppingHelper.setProperties(object, mItemCountCtl, this, true);
			}
			else
				mItemCountCtl.setVisibility(View.GONE);
		}
	}
		
	private void setBrandOrPriceImage (Object object,
			int dataId)
	{
		// Both dimensions are read as whole pixels for the current screen density, so the icon
		// becomes a square of size pixels with equal padding on each side.
		int size = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.shopping_option_brand_price_image_size);
		int paddingSize = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.shopping_option_brand_price_padding_size);
		
		// INVISIBLE keeps the network image's space in the layout while the loading image view
		// carries the icon.
		mItemImageCtl.setVisibility(View.INVISIBLE);		
		CoreHelper.setSize(mItemLoadingImageCtl, size, size);
		mItemLoadingImageCtl.setPadding (paddingSize, paddingSize, paddingSize, paddingSize);
		// Region 1 shows the rupee price icon
		int resourceId = dataId == ServiceShoppingGridFragment.OPTION_ID_BRAND ? R.drawable.service_shopping_brand_white_48 : (mRegion == 1 ? R.drawable.service_shopping_price_rupee_white_48 : R.drawable.service_shopping_price_white_48);
		mItemLoadingImageCtl.setImageResource (resourceId);
		
		// The background color depends only on dataId, so brand and price icons get the same color
		// in every region; the same color is passed for both arguments.
		int backgroundColor = JeeOPlusHelper.getServiceIconBackgroundColor (JeeOPlusApplication.getInstance().getResources(), dataId - 1);
		CoreHelper.setImagesBackgroundColorAndOvalShape (mItemLoadingImageCtl, backgroundColor, backgroundColor);
		
		ShoppingHelper.setProperties(object, mItemLoadingImageCtl, this, true);
		ShoppingHelper.setProperties(object, mItemImageCtl, this, true);
	}
}
