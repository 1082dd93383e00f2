/*
 * Creates bitmap sticker grid entries. The static factory forwards its four arguments to a private
 * constructor, which stores them in inherited fields, with the code id becoming the data id, and
 * sets width and height to -1.
 */
package quarivik.jeeoplus.chattools.stickers;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class StickerGridBitmapData extends BaseChatToolsData
{

    private StickerGridBitmapData(int categoryId, int selectorId, int dataId, int resourceId)
    {
        mCategoryId = categoryId;
        mSelectorId = selectorId;
        mDataId = dataId;
        mResourceId = resourceId;
        // sticker display state
        mWidth = -1;
        mHeight = -1;
    }

    public static BaseChatToolsData fromCodeId(int categoryId, int selectorId, int codeId, int resourceId)
    {
        return new StickerGridBitmapData(categoryId, selectorId, codeId, resourceId);
    }

}
