/*
 * Holds a fixed table of emoticon entries, each pairing an integer code with a drawable, and lets
 * callers look entries up by that code. getData() builds the shared list on its first call and
 * returns the same instance afterwards. getData(int) builds a HashMap from that list on its first
 * call, keyed by each entry's data id, and answers later lookups from the map. mapCodePoint gives
 * the code point used when text is rewritten for output. All state is static and filled lazily,
 * and the abstract class is never instantiated.
 */
package quarivik.jeeoplus.core.ui.emoticons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quarivik.jeeoplus.core.R;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;

public abstract class EmotAnimals1 {
    /**
     * Filled once from mDataList by getData(int) and null until the first code lookup, so callers
     * that only need the list never build the map.
     */
    private static Map<Integer, BaseChatToolsData> mDataMap;
    /**
     * Null until the first getData() call; the list is handed out directly, so an entry a caller
     * adds or removes shows in later calls and, if done before the first lookup, in the map too.
     */
    private static List<BaseChatToolsData> mDataList;

    public static List<BaseChatToolsData> getData() {
        // The null check is the only guard, so the table is built once and never rebuilt.
        if (mDataList == null) {
            mDataList = new ArrayList<BaseChatToolsData>();
            // Every entry uses category 0 and selector 2; the third argument becomes the data id
            // used as the map key and the fourth is the drawable. The order of these calls is the
            // order the list returns.
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F055, R.drawable.emoji_5f055));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F056, R.drawable.emoji_5f056));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F057, R.drawable.emoji_5f057));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F058, R.drawable.emoji_5f058));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F059, R.drawable.emoji_5f059));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F05A, R.drawable.emoji_5f05a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F05B, R.drawable.emoji_5f05b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F05C, R.drawable.emoji_5f05c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F05D, R.drawable.emoji_5f05d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F05E, R.drawable.emoji_5f05e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F05F, R.drawable.emoji_5f05f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F060, R.drawable.emoji_5f060));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F061, R.drawable.emoji_5f061));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F062, R.drawable.emoji_5f062));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F063, R.drawable.emoji_5f063));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F064, R.drawable.emoji_5f064));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F065, R.drawable.emoji_5f065));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F066, R.drawable.emoji_5f066));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F067, R.drawable.emoji_5f067));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F068, R.drawable.emoji_5f068));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F069, R.drawable.emoji_5f069));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F06A, R.drawable.emoji_5f06a));
            // The list is not in numeric order: codes 0x5F055 to 0x5F06A come first, then 0x5F097
            // to 0x5F0A2, then 0x5F06B to 0x5F096, for 78 entries with no code repeated.
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F097, R.drawable.emoji_5f097));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F098, R.drawable.emoji_5f098));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F099, R.drawable.emoji_5f099));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F09A, R.drawable.emoji_5f09a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F09B, R.drawable.emoji_5f09b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F09C, R.drawable.emoji_5f09c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F09D, R.drawable.emoji_5f09d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F09E, R.drawable.emoji_5f09e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F09F, R.drawable.emoji_5f09f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F0A0, R.drawable.emoji_5f0a0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F0A1, R.drawable.emoji_5f0a1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F0A2, R.drawable.emoji_5f0a2));
            // Resumes the run that stopped before the block above; each drawable name matches its
            // code written in lower-case hex.
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F06B, R.drawable.emoji_5f06b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F06C, R.drawable.emoji_5f06c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F06D, R.drawable.emoji_5f06d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F06E, R.drawable.emoji_5f06e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F06F, R.drawable.emoji_5f06f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F070, R.drawable.emoji_5f070));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F071, R.drawable.emoji_5f071));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F072, R.drawable.emoji_5f072));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F073, R.drawable.emoji_5f073));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F074, R.drawable.emoji_5f074));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F075, R.drawable.emoji_5f075));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F076, R.drawable.emoji_5f076));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F077, R.drawable.emoji_5f077));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F078, R.drawable.emoji_5f078));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F079, R.drawable.emoji_5f079));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F07A, R.drawable.emoji_5f07a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F07B, R.drawable.emoji_5f07b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F07C, R.drawable.emoji_5f07c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F07D, R.drawable.emoji_5f07d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F07E, R.drawable.emoji_5f07e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F07F, R.drawable.emoji_5f07f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F080, R.drawable.emoji_5f080));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F081, R.drawable.emoji_5f081));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F082, R.drawable.emoji_5f082));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F083, R.drawable.emoji_5f083));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F084, R.drawable.emoji_5f084));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F085, R.drawable.emoji_5f085));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F086, R.drawable.emoji_5f086));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F087, R.drawable.emoji_5f087));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F088, R.drawable.emoji_5f088));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F089, R.drawable.emoji_5f089));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F08A, R.drawable.emoji_5f08a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F08B, R.drawable.emoji_5f08b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F08C, R.drawable.emoji_5f08c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F08D, R.drawable.emoji_5f08d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F08E, R.drawable.emoji_5f08e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F08F, R.drawable.emoji_5f08f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F090, R.drawable.emoji_5f090));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F091, R.drawable.emoji_5f091));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F092, R.drawable.emoji_5f092));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F093, R.drawable.emoji_5f093));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F094, R.drawable.emoji_5f094));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F095, R.drawable.emoji_5f095));
            mDataList.add(EmotIconGridData.fromCodeId(0, 2, 0x5F096, R.drawable.emoji_5f096));
        }

        // Returns the shared instance, not a copy.
        return mDataList;
    }

    /**
     * Finds an entry only by exact code; the table holds only codes 0x5F055 through 0x5F0A2, so
     * any other code returns null, which EmotIconHelper takes as a cue to try the next table.
     */
    public static BaseChatToolsData getData(int codePoint) {
        if (mDataMap == null) {
            mDataMap = new HashMap<Integer, BaseChatToolsData>();
            // Keys come from getDataId, which EmotIconGridData sets from the code argument; a
            // repeated id would keep the later entry, since HashMap.put replaces the earlier one.
            for (BaseChatToolsData iconInfo : getData())
                mDataMap.put(iconInfo.getDataId(), iconInfo);
        }

        // The int is autoboxed into an Integer key, and the map compares keys by value, so equal
        // codes always match.
        return mDataMap.get(codePoint);
    }

    /**
     * The argument is not read: every code maps to the same value 0x1F43C, so getMappedString
     * turns any emoticon from this table into that one code point.
     */
    public static int mapCodePoint(int codePoint) {
        return 0x1F43C;
    }
}
