/*
 * Builds one static list of 18 bitmap sticker entries for the female sticker selector on first
 * request, and returns that same list on every later call. Each entry comes from
 * StickerGridBitmapData.fromCodeId with the stickers category, the female selector, a code id of 0
 * and one drawable. Entries are added in drawable order 1 to 18, so position i holds
 * sticker_general_female_(i+1): position 0 is female_1 and position 17 is female_18. All callers
 * share the one list object, so a change made by one caller is seen by every other.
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
public abstract class StickerFemaleGeneral
{
    /**
     * Cached list, null until the first getData call; nothing here sets it back to null.
     */
    private static List<BaseChatToolsData> mDataList;

    public static List<BaseChatToolsData> getData()
    {
        // The list is filled only while it is still null, so a second call returns the same 18
        // entries instead of appending another 18.
        if (mDataList == null)
        {
            mDataList = new ArrayList<>();
            // Every entry passes 0 as the code id, so the entries differ only by their resource
            // id.
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_1));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_2));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_3));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_4));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_5));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_6));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_7));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_8));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_9));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_10));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_11));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_12));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_13));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_14));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_15));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_16));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_17));
            // Last of the 18 entries; a drawable added after this line lands at the end of the
            // list.
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_FEMALE, 0, R.drawable.sticker_general_female_18));
        }
        // Returns the shared list itself, not a copy.
        return mDataList;
    }
}
