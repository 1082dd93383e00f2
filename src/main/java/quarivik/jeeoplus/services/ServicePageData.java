/*
 * Keeps the state of one paged result: loaded items, the id window being fetched, the window
 * before it, and a copy used as the query. Subclasses own the page storage through the save, clear
 * and restore hooks, which the window methods call in a fixed order.
 */
package quarivik.jeeoplus.services;

import java.util.ArrayList;

public abstract class ServicePageData<E> {
	protected static final int MAX_PRODUCTS_FETCH_COUNT = 10;
	
	public enum eAction {
		SEARCHING,
		SORTING,
		FILTERING;
	}
	
	public ArrayList<E> mItemsData = new ArrayList<E>();
	public ServiceDataBound mDataBound = new ServiceDataBound();
	public ServiceDataBound mLastDataBound = new ServiceDataBound();
	public ServiceDataBound mQueryDataBound = new ServiceDataBound();
	public eAction mAction = eAction.SEARCHING;
	public String mErrorDescription;
	/**
	 * -2 means no item selected, matching the unset value in ServiceDataBound.
	 */
	public int mSelectedId = -2;
	
	public void clearData() {
		mDataBound.clear();
		mSelectedId = -2;
		mErrorDescription = null;
		clearPageData();
	}
	
	public boolean hasErrorDescription() {
		return (mErrorDescription != null && !mErrorDescription.isEmpty());
	}
	
	public void saveToQueryData() {
		mQueryDataBound.copyFrom(mDataBound);
	}
	
	public void restoreData() {
		mDataBound.copyFrom(mLastDataBound);
		// The count is rebuilt from the restored end id, e.g. end 19 gives 20.
		mDataBound.mCount = (mDataBound.mEndId + 1);
		restorePageData();
	}
	
	public void setDataBoundToFetchData(int position) {
		// The window reaches up to 9 ids on each side of position, clipped to 0 and count minus 1;
		// position 25 with count 30 gives 16 to 29.
		int startId = (position - MAX_PRODUCTS_FETCH_COUNT) + 1;
		
		if (startId < 0) {
			startId = 0;
		}
		
		int endId = (position + MAX_PRODUCTS_FETCH_COUNT) - 1;
		
		if (endId >= mDataBound.mCount) {
			endId = mDataBound.mCount - 1;
		}
		
		setDataBoundToFetchData(startId, endId);
	}
	
	public void setDataBoundToFetchData(int startId, int endId, int count) {
		mDataBound.mCount = count;
		setDataBoundToFetchData(startId, endId);
	}
	
	public void setDataBoundToFetchData(int startId, int endId) {
		// The current page is saved as last data before it is cleared, then the new window is
		// copied into the query bound.
		savePageLastData();
		clearPageData();
		mDataBound.mStartId = startId;
        mDataBound.mEndId = endId;
        saveToQueryData();
	}
	
	public int getSelectedIndex() {
		return getIndex(mSelectedId);
	}
	
	public void resetPageDataToFetch() {
		clearData();
		// After clearData the count is 0, so position 0 yields start 0 and end -1.
		setDataBoundToFetchData(0);
	}
	
	public abstract boolean isEmptyData();
	
	public abstract boolean isEmptyLastData();
	
	public abstract int getIndex(int id);
	
	protected abstract void savePageLastData();
	
	protected abstract void clearPageData();
	
	protected abstract void restorePageData();
}
