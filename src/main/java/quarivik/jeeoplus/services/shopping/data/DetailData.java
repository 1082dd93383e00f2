/*
 * Serializable description of one section of a product detail screen: its title, action, layout,
 * list of items, a type code, and id and count values. It also has a test for the two filter
 * types.
 */
package quarivik.jeeoplus.services.shopping.data;

import java.io.Serializable;
import java.util.ArrayList;

public class DetailData implements Serializable
{
	public static final byte TYPE_INVALID = 0;
	public static final byte TYPE_PRODUCT_DATA = 1;
	public static final byte TYPE_BOOK_DATA = 2;
	public static final byte TYPE_EXPLORE_BRAND = 3;
	public static final byte TYPE_SIMILAR = 4;
	public static final byte TYPE_BRAND = 5;
	public static final byte TYPE_PRICE = 6;
	
	public String mTitle;
	public String mActionName;
	public String mActionIds;
	public int mLayoutId;
	/**
	 * Serializing a DetailData also serializes this list, so each element must itself be
	 * serializable for that to succeed.
	 */
	public ArrayList <ServiceShoppingGridData> mDataList;
	public byte mType;
	public int mStartId;
	public int mEndId;
	public int mDataId;
	public int mDataCount;
	
	public DetailData (String title,
			String actionName,
			String actionIds,
			int layoutId,
			ArrayList <ServiceShoppingGridData> dataList,
			byte type,
			int startId,
			int endId,
			int dataId,
			int dataCount)
	{
		mTitle = title;
		mActionName = actionName;
		mActionIds = actionIds;
		mLayoutId = layoutId;
		mDataList = dataList;
		mType = type;
		mStartId = startId;
		mEndId = endId;
		mDataId = dataId;
		mDataCount = dataCount;
	}
	
	/**
	 * True only for type codes 5 and 6; for example TYPE_SIMILAR (4) and TYPE_INVALID (0) return
	 * false.
	 */
	public boolean isFilter ()
	{
		return (mType == TYPE_BRAND || mType == TYPE_PRICE);
	}
}
