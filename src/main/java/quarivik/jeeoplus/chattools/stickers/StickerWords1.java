/*
 * Builds one static list of 22 bitmap sticker entries for the words sticker selector on first
 * request, and returns that same list on every later call. Each entry comes from
 * StickerGridBitmapData.fromCodeId with the stickers category, the WORDS1 selector, a code id of 0
 * and one drawable. Entries are added in drawable order sticker_words_1 to sticker_words_22, so
 * position i holds sticker_words_(i+1): position 0 is sticker_words_1 and position 21 is
 * sticker_words_22. Every caller gets the same object, so a change made through one reference
 * shows up through all of them.
 */
package quarivik.jeeoplus.chattools.stickers;

import java.util.ArrayList;
import java.util.List;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;

/**
 * Abstract and holding only static members, so it is never instantiated and is used only through
 * getData.
 */
public abstract class StickerWords1
{

    /**
     * Cached list; it stays null until the first getData call and nothing here clears it again.
     */
    private static List<BaseChatToolsData> mDataList;

    public static List<BaseChatToolsData> getData()
    {
        // The null check makes filling happen once, so later calls neither rebuild the entries nor
        // add duplicates; the size stays 22.
        if (mDataList == null)
        {
            mDataList = new ArrayList<>();
            // Every entry passes 0 as the code id, so entries are told apart only by resource id
            // and by their position in the list.
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_1));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_2));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_3));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_4));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_5));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_6));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_7));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_8));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_9));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_10));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_11));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_12));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_13));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_14));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_15));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_16));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_17));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_18));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_19));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_20));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_21));
            // Final entry, index 21; appending another drawable here would make the list 23 long.
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_WORDS1, 0, R.drawable.sticker_words_22));
        }
        // Returns the shared list itself, not a copy, so edits by any caller persist for all later
        // calls.
        return mDataList;
    }
}
