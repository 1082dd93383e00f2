/*
 * Mutable data for one shopping grid cell, whether product, filter or book, built from three ids
 * and then filled through setters. The view holders read it: FilterViewHolder uses the quantity
 * and image sources, and ProductViewHolder uses the prices, discount, shipping and offer. Label,
 * icon, resource id, size and ids live in the inherited fields it sets.
 */
package quarivik.jeeoplus.services.shopping.data;

import android.graphics.Bitmap;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class ServiceShoppingGridData extends BaseChatToolsData
{
	/* Filter */
	private String mMake;
	private String mModel;
	/**
	 * FilterViewHolder shows a positive quantity as "(n)" and needs it above zero to draw a brand
	 * or price icon; zero hides the count.
	 */
	private int mQuantity;
	
	/* Common */
	private String mImageUrl;
	/**
	 * When no icon is set, the view holders load this thumbnail in preference to mImageUrl.
	 */
	private String mThumbnailImageUrl;
	
	/* Product */
	private int mDiscount;
	/**
	 * Prices are kept as display strings and shown verbatim; nothing here parses or compares them.
	 */
	private String mBasePrice;
	private String mSellingPrice;
	/**
	 * Null or empty makes ProductViewHolder show the free-shipping label.
	 */
	private String mShippingCharges;
	/**
	 * Null or empty makes ProductViewHolder hide the offer area.
	 */
	private String mOffer;
	
	private String mProductUrl;
	
	/* Web */
	private String mAdvProductDescription;
	
	/* Book */	
	private String mISBN;
	private String mEAN;
	private String mCondition;
	private String mAttribute1;
	private String mAttribute2;
	private String mAttribute3;
	private String mAttribute4;
	private String mAuthor;
	private String mDescription;
	
	/**
	 * Set only through setFilter; the view holders decide filter display from quantity and data id
	 * and do not read this flag.
	 */
	private boolean mIsFilter;
	
	/**
	 * Only the three inherited ids are set; every other field stays null, zero or false until its
	 * setter runs.
	 */
	public ServiceShoppingGridData (int categoryId,
			int selectorId,
			int dataId)
	{
		mCategoryId = categoryId;
		mSelectorId = selectorId;
		mDataId = dataId;
	}
	
	public void setLabel (String label)
	{
		mLabel = label;
	}
	
	/**
	 * A stored icon takes priority over both URLs in the view holders and also serves as their
	 * default image.
	 */
	public void setImage (Bitmap bitmap)
	{
		mIcon = bitmap;
	}
	
	public void setImageResource (int imageId)
	{
		mResourceId = imageId;
	}
	
	public void setDiscount (int discount)
	{
		mDiscount = discount;
	}

	public int getDiscount ()
	{
		return mDiscount;
	}
	
	public void setImageUrl (String imageUrl)
	{
		mImageUrl = imageUrl;
	}

	public String getImageUrl ()
	{
		return mImageUrl;
	}

	public void setThumbnailImageUrl (String thumbnailImageUrl)
	{
		mThumbnailImageUrl = thumbnailImageUrl;
	}

	public String getThumbnailImageUrl ()
	{
		return mThumbnailImageUrl;
	}

	public void setMake (String make)
	{
		mMake = make;
	}

	public String getMake ()
	{
		return mMake;
	}

	public void setModel (String model)
	{
		mModel = model;
	}

	public String getModel ()
	{
		return mModel;
	}

	public void setQuantity (int quantity)
	{
		mQuantity = quantity;
	}

	public int getQuantity ()
	{
		return mQuantity;
	}

	public void setBasePrice (String basePrice)
	{
		mBasePrice = basePrice;
	}

	public String getBasePrice ()
	{
		return mBasePrice;
	}

	public void setSellingPrice (String sellingPrice)
	{
		mSellingPrice = sellingPrice;
	}

	public String getSellingPrice ()
	{
		return mSellingPrice;
	}
	
	public void setShippingCharges (String shippingCharges)
	{
		mShippingCharges = shippingCharges;
	}
	
	public String getShippingCharges ()
	{
		return mShippingCharges;
	}

	/**
	 * An empty string counts as no URL, the same as null; hasThumbnailImageUrl applies the same
	 * rule.
	 */
	public boolean hasImageUrl ()
	{
		return (mImageUrl != null && !mImageUrl.isEmpty());
	}

	public boolean hasThumbnailImageUrl ()
	{
		return (mThumbnailImageUrl != null && !mThumbnailImageUrl.isEmpty());
	}

	public void setFilter (boolean isFilter)
	{
		mIsFilter = isFilter;
	}
	
	public boolean isFilter ()
	{
		return mIsFilter;
	}
	
	public void setProductUrl (String productUrl)
	{
		mProductUrl = productUrl;
	}
	
	public String getProductUrl()
	{
		return mProductUrl;
	}

	public void setAdvProductDescription (String advProductDescription)
	{
		mAdvProductDescription = advProductDescription;
	}
	
	public String getAdvProductDescription ()
	{
		return mAdvProductDescription;
	}

	public void setOffer (String offer)
	{
		mOffer = offer;
	}
	
	public String getOffer ()
	{
		return mOffer;
	}

	public void setISBN (String isbn)
	{
		mISBN = isbn;
	}
	
	public String getISBN ()
	{
		return mISBN;
	}

	public void setEAN (String ean)
	{
		mEAN = ean;
	}
	
	public String getEAN ()
	{
		return mEAN;
	}

	public void setCondition (String condition)
	{
		mCondition = condition;
	}
	
	public String getCondition ()
	{
		return mCondition;
	}

	public void setAttribute1 (String attribute1)
	{
		mAttribute1 = attribute1;
	}
	
	public String getAttribute1 ()
	{
		return mAttribute1;
	}

	public void setAttribute2 (String attribute2)
	{
		mAttribute2 = attribute2;
	}
	
	public String getAttribute2 ()
	{
		return mAttribute2;
	}

	public void setAttribute3 (String attribute3)
	{
		mAttribute3 = attribute3;
	}
	
	public String getAttribute3 ()
	{
		return mAttribute3;
	}

	public void setAttribute4 (String attribute4)
	{
		mAttribute4 = attribute4;
	}
	
	public String getAttribute4 ()
	{
		return mAttribute4;
	}
	/**
	 * Width and height go into inherited fields; nothing in this class reads them.
	 */
	public void setWidth (int width)
	{
		mWidth = width;
	}

	public void setHeight (int height)
	{
		mHeight = height;
	}
	
	public void setAuthor (String author)
	{
		mAuthor = author;
	}
	
	public String getAuthor ()
	{
		return mAuthor;
	}

	public void setDescription (String description)
	{
		mDescription = description;
	}
	
	public String getDescription ()
	{
		return mDescription;
	}
}
