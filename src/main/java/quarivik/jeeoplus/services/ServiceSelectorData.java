/*
 * Serializable pair of category id and selector id identifying a service selector; both are fixed
 * at construction.
 */
package quarivik.jeeoplus.services;

import java.io.Serializable;

public class ServiceSelectorData implements Serializable {
	private int mCategoryId;
	private int mSelectorId;
	
	public ServiceSelectorData(int categoryId, int selectorId) {
		mCategoryId = categoryId;
		mSelectorId = selectorId;
	}
	
	public int getCategoryId() {
		return mCategoryId;
	}
	
	public int getSelectorId() {
		return mSelectorId;
	}
}
