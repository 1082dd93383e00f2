/*
 * Builds emoticon grid entries through fromCodeId, storing the category, selector, code (as the
 * data id) and drawable in inherited BaseChatToolsData fields, with width and height set to -1.
 */
package quarivik.jeeoplus.core.ui.emoticons;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class EmotIconGridData extends BaseChatToolsData {
    private EmotIconGridData(int nCategoryId, int nSelectorId, int nDataId, int nResourceId) {
        mCategoryId = nCategoryId;
        mSelectorId = nSelectorId;
        mDataId = nDataId;
        mResourceId = nResourceId;
        mWidth = mHeight = -1;
    }

    public static BaseChatToolsData fromCodeId(int categoryId, int selectorId, int codeId, int resourceId) {
        return new EmotIconGridData(categoryId, selectorId, codeId, resourceId);
    }
}
