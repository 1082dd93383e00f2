/*
 * Creates GIF sticker grid entries the same way. fromCodeId passes its arguments to a private
 * constructor that stores them in inherited fields, with the code id as the data id and width and
 * height set to -1.
 */
package quarivik.jeeoplus.chattools.stickers;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public class StickerGridGifData extends BaseChatToolsData
{

    private StickerGridGifData(int categoryId, int selectorId, int dataId, int resourceId)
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
        return new StickerGridGifData(categoryId, selectorId, codeId, resourceId);
    }

}
