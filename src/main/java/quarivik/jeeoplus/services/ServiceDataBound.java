/*
 * Range of item ids with a count and data type; -2 marks an unset id or type, and a count of 0
 * means empty.
 */
package quarivik.jeeoplus.services;

public class ServiceDataBound {
	public int mCount;
	public int mStartId;
	public int mEndId;
	public int mDataType;
	
	public ServiceDataBound() {
		clear();
	}
	
	public boolean isEmpty() {
		return mCount == 0;
	}
	
	public void clear() {
		mCount = 0;
		mStartId = -2;
		mEndId = -2;
		mDataType = -2;
	}
	
	/**
	 * Covers all items from 0, e.g. count 5 gives ids 0 to 4; count 0 gives end -1.
	 */
	public void setCount(int count) {
		mCount = count;
		mStartId = 0;
		mEndId = mCount - 1;
	}
	
	public void copyFrom(ServiceDataBound dataBound) {
		mCount = dataBound.mCount;
		mStartId = dataBound.mStartId;
		mEndId = dataBound.mEndId;
		mDataType = dataBound.mDataType;
	}
}
