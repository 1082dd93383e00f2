/*
 * Grid entry built from a category, selector, data id, icon resource and label resource; its width
 * and height can be set afterwards.
 */
package quarivik.jeeoplus.services;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class ServiceGridData extends BaseChatToolsData {
	private ServiceGridData(int categoryId, int selectorId, int dataId, int resourceId, int labelResourceId) {
		mCategoryId = categoryId;
		mSelectorId = selectorId;
		mDataId = dataId;
		mResourceId = resourceId;
		mLabelResourceId = labelResourceId;
	}
	
	/**
	 * Static factory; the constructor is private, so every entry is created through here.
	 */
	public static ServiceGridData fromResourceId(int categoryId, int selectorId, int dataId, int resourceId, int labelResourceId) {
		return new ServiceGridData(categoryId, selectorId, dataId, resourceId, labelResourceId);
	}
	
	public void setWidth(int width) {
		mWidth = width;
	}
	
	public void setHeight(int height) {
		mHeight = height;
	}
}
