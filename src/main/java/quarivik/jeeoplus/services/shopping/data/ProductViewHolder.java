/*
 * Binds one product grid cell. The cell has an image, a label, prices with an optional
 * struck-through base price and discount badge, a shipping charge with its icon, offer text and an
 * optional share control. reset returns the cell to a please-wait placeholder: it resets the price
 * sizes and hides the shipping icon and share control. bindData then fills and sizes the views
 * from a ServiceShoppingGridData. Views are sized through CoreHelper and get their properties
 * through ShoppingHelper with the row object and this holder.
 */
package quarivik.jeeoplus.services.shopping.data;

import android.graphics.Paint;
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
import quarivik.jeeoplus.services.shopping.ShoppingHelper;

final public class ProductViewHolder extends RecyclerView.ViewHolder
{
	public RelativeLayout mCategoryLayout;
	public ImageView mItemLoadingImageCtl;
	public NetworkImageView mItemImageCtl;
	public TextView mItemLabelCtl;
	public View mOfferLayoutCtl;
	public TextView mOfferCtl;
	public TextView mBasePriceCtl;
	public TextView mSellingPriceCtl;
	public TextView mDiscountCtl;
	public TextView mShippingChargeCtl;
	public ImageView mShippingChargeImageCtl;
	public View mItemLayout;		
	/**
	 * Present only in some layouts; every use checks it for null.
	 */
	public View mSharingCtl;
	
	public ProductViewHolder (View itemLayoutView)
	{
		super(itemLayoutView);
		
		mItemLayout = itemLayoutView.findViewById (R.id.service_shopping_itemdata_layout_id);		
		mCategoryLayout = (RelativeLayout) itemLayoutView.findViewById (R.id.service_shopping_category_layout_id);
		mItemLoadingImageCtl = (ImageView) itemLayoutView.findViewById (R.id.categoryloadingimage_id);
		mItemImageCtl = (NetworkImageView) itemLayoutView.findViewById (R.id.categoryimage_id);
		mItemLabelCtl = (TextView) itemLayoutView.findViewById (R.id.categorylabel_id);
		mOfferLayoutCtl = itemLayoutView.findViewById (R.id.offer_layout_id);
		mOfferCtl = (TextView) itemLayoutView.findViewById (R.id.offer_id);
		mBasePriceCtl = (TextView) itemLayoutView.findViewById (R.id.baseprice_id);
		mSellingPriceCtl = (TextView) itemLayoutView.findViewById (R.id.sellingprice_id);
		mDiscountCtl = (TextView) itemLayoutView.findViewById (R.id.discount_id);
		mShippingChargeCtl = (TextView) itemLayoutView.findViewById (R.id.shippingcharge_id);
		mShippingChargeImageCtl = (ImageView) itemLayoutView.findViewById (R.id.shippingchargeimage_id);
		mSharingCtl = itemLayoutView.findViewById(R.id.service_share_id);
	}
	
	/**
	 * Resets the size of every price view and of the offer area. The offer area's visibility is
	 * left as is, because bindData sets it on every call.
	 */
	public void reset ()
	{
		ShoppingHelper.resetProperties (mCategoryLayout);
		mItemImageCtl.setImageBitmap (null);
		ShoppingHelper.resetProperties (mItemLoadingImageCtl);
		ShoppingHelper.resetProperties (mItemImageCtl);
		mItemLabelCtl.setText (R.string.status_please_wait);
		ShoppingHelper.resetProperties (mItemLabelCtl);
		CoreHelper.resetSize (mBasePriceCtl);
		ShoppingHelper.resetProperties (mBasePriceCtl);
		CoreHelper.resetSize (mSellingPriceCtl);
		ShoppingHelper.resetProperties (mSellingPriceCtl);
		CoreHelper.resetSize (mDiscountCtl);
		ShoppingHelper.resetProperties (mDiscountCtl);
		CoreHelper.resetSize (mShippingChargeCtl);
		ShoppingHelper.resetProperties (mShippingChargeCtl);
		// The shipping icon stays hidden until bindData shows it, so a placeholder cell shows no
		// shipping icon.
		mShippingChargeImageCtl.setVisibility(View.GONE);
		ShoppingHelper.resetProperties (mShippingChargeImageCtl);
		CoreHelper.resetSize (mOfferLayoutCtl);
		
		if (mSharingCtl != null)
			mSharingCtl.setVisibility(View.GONE);
	}
	
	public void setProductImage (Object object,
			ServiceShoppingGridData itemData,
			ImageLoader imageLoader)
	{		
		// The icon is the default image, which the view shows, on every layout too, while it has
		// no URL.
		mItemImageCtl.setDefaultImageBitmap (itemData.hasIcon() ? itemData.getIcon() : null);
		// Example: an item with both an icon and a thumbnail URL gets a null URL here, so nothing
		// is loaded and the icon, set as the default image, is what appears.
		if (!itemData.hasIcon() && (itemData.hasImageUrl() || itemData.hasThumbnailImageUrl()))
		{
			String url = itemData.hasThumbnailImageUrl() ? itemData.getThumbnailImageUrl() : itemData.getImageUrl();
			mItemImageCtl.setImageUrl (url, imageLoader);
		}
		else
			mItemImageCtl.setImageUrl (null, imageLoader);

		// False is passed on every setProperties call in this holder, where FilterViewHolder
		// passes true.
		ShoppingHelper.setProperties(object, mItemLoadingImageCtl, this, false);		
		ShoppingHelper.setProperties(object, mItemImageCtl, this, false);
	}
		
	public void bindData (Object object,
		ServiceShoppingGridData itemData,
		ImageLoader imageLoader)
	{
		ShoppingHelper.setProperties (object, mCategoryLayout, this, false);
		
		if (mSharingCtl != null)
			ShoppingHelper.setProperties (object, mSharingCtl, this, false);

		setProductImage(object, itemData, imageLoader);		
		
		mItemLabelCtl.setText(itemData.getLabel());
		ShoppingHelper.setProperties(object, mItemLabelCtl, this, false);
		
		// A positive discount shows three price views. Example: a discount of 20 puts "20"
		// followed by the discount_postfix string in the badge, with the base price struck through
		// beside the selling price.
		if (itemData.getDiscount() > 0)
		{
			mBasePriceCtl.setText(itemData.getBasePrice());
			// OR keeps the other paint flags. The strike flag is not cleared on the no-discount
			// path, which empties the base price text instead.
			mBasePriceCtl.setPaintFlags (mBasePriceCtl.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			ShoppingHelper.setProperties(object, mBasePriceCtl, this, false);
			CoreHelper.setSize (mBasePriceCtl);
			mSellingPriceCtl.setText(itemData.getSellingPrice());
			ShoppingHelper.setProperties(object, mSellingPriceCtl, this, false);
			CoreHelper.setSize (mSellingPriceCtl);
			mDiscountCtl.setText(Integer.toString(itemData.getDiscount()) + JeeOPlusApplication.getInstance().getString(R.string.discount_postfix));
			ShoppingHelper.setProperties(object, mDiscountCtl, this, false);
			// The badge is a square whose side comes from a dimension resource, in pixels.
			int size = JeeOPlusApplication.getInstance().getResources().getDimensionPixelSize (R.dimen.discount_background_size);
			CoreHelper.setSize(mDiscountCtl, size, size);			
		}
		else
		{
			// Zero or a negative discount hides the base price and badge by emptying and resetting
			// them; the selling price is still shown and sized.
			CoreHelper.resetSize (mBasePriceCtl);
			mBasePriceCtl.setText(null);
			ShoppingHelper.resetProperties(mBasePriceCtl);
			mSellingPriceCtl.setText(itemData.getSellingPrice());
			ShoppingHelper.setProperties(object, mSellingPriceCtl, this, false);
			CoreHelper.setSize (mSellingPriceCtl);
			CoreHelper.resetSize (mDiscountCtl);
			mDiscountCtl.setText(null);
			ShoppingHelper.resetProperties(mDiscountCtl);
		}
		
		String shippingCharges = itemData.getShippingCharges();
		// Null or an empty string counts as no charge and shows the free-shipping label; any other
		// text is shown as given.
		if (shippingCharges == null || shippingCharges.isEmpty())
			mShippingChargeCtl.setText(JeeOPlusApplication.getInstance().getString(R.string.label_shipping_free));
		else
			mShippingChargeCtl.setText(shippingCharges);
		
		ShoppingHelper.setProperties(object, mShippingChargeCtl, this, false);
		CoreHelper.setSize (mShippingChargeCtl);
		// The icon is shown for every bound item, paid or free; reset is what hides it again.
		mShippingChargeImageCtl.setVisibility(View.VISIBLE);
		ShoppingHelper.setProperties(object, mShippingChargeImageCtl, this, false);
		
		String offer = itemData.getOffer();
		// Without offer text the offer area becomes INVISIBLE, keeping its space, and the old
		// offer text stays in mOfferCtl but out of view.
		if (offer != null && !offer.isEmpty())
		{
			mOfferCtl.setText(offer);
			ShoppingHelper.setProperties (object, mOfferCtl, this, false);
			mOfferLayoutCtl.setVisibility(View.VISIBLE);
		}
		else
			mOfferLayoutCtl.setVisibility(View.INVISIBLE);
		
		// The share control is made visible last, after every other field is bound.
		if (mSharingCtl != null)
			mSharingCtl.setVisibility (View.VISIBLE);
	}
}
