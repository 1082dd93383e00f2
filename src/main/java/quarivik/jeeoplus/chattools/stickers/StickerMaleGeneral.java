/*
 * Builds one static list of 19 bitmap sticker entries for the male sticker selector on first
 * request, and returns that same list on every later call. Each entry comes from
 * StickerGridBitmapData.fromCodeId with the stickers category, the male selector, a code id of 0
 * and one drawable. Entries are added in drawable order 1 to 19, so position i holds
 * sticker_general_male_(i+1): position 0 is male_1 and position 18 is male_19. The returned object
 * is shared, so a change made by one caller is seen by every other.
 */
package quarivik.jeeoplus.chattools.stickers;

import java.util.ArrayList;
import java.util.List;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;

/**
 * Abstract and holding only static members, so it is never instantiated; getData is the only way
 * in.
 */
public abstract class StickerMaleGeneral
{

    /**
     * Cached list, left null until the first getData call and never reset by the code here.
     */
    private static List<BaseChatToolsData> mDataList;

    public static List<BaseChatToolsData> getData()
    {
        // Filling happens only while the list is null, so repeated calls return the same 19
        // entries rather than adding 19 more each time.
        if (mDataList == null)
        {
            mDataList = new ArrayList<>();
            // All entries use code id 0, so only the resource id tells them apart.
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_1));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_2));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_3));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_4));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_5));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_6));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_7));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_8));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_9));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_10));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_11));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_12));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_13));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_14));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_15));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_16));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_17));
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_18));
            // Last of the 19 entries; a drawable appended after this line becomes the final list
            // position, index 19.
            mDataList.add(StickerGridBitmapData.fromCodeId(JeeOPlusConstants.CATEGORYID_STICKERS, JeeOPlusConstants.SELECTORID_STICKER_MALE, 0, R.drawable.sticker_general_male_19));
        }
        // Hands back the cached list itself rather than a copy, so callers must not expect an
        // independent list.
        return mDataList;
    }
}
