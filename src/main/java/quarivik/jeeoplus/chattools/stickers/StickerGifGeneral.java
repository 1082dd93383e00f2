/*
 * Lazily creates one static empty sticker list and returns that same list on every call; nothing
 * here ever adds entries to it.
 */
package quarivik.jeeoplus.chattools.stickers;

import java.util.ArrayList;
import java.util.List;

import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public abstract class StickerGifGeneral
{
    private static List<BaseChatToolsData> mDataList;

    public static List<BaseChatToolsData> getData()
    {
        if (mDataList == null)
        {
            mDataList = new ArrayList<>();
        }
        return mDataList;
    }
}
