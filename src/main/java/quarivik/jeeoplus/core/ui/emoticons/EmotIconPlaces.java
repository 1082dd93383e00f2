/*
 * Builds a fixed, ordered list of emoji grid entries and lets callers fetch either the whole list
 * or one entry by its data id. The first call to getData() fills the list from a hard-coded series
 * of EmotIconGridData.fromCodeId calls. Each call pairs a hex code value with the drawable
 * resource whose name ends in the same hex digits. The first call to getData(int) derives the
 * lookup map from that list, so the list always exists before the map. Both collections live in
 * static fields and last as long as the class, so later calls reuse them instead of rebuilding.
 */
package quarivik.jeeoplus.core.ui.emoticons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quarivik.jeeoplus.core.R;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;

/**
 * Holds only static state and static methods, and being abstract it is used through its class name
 * rather than through instances.
 */
public abstract class EmotIconPlaces {

    /**
     * Index from data id to entry, filled from mDataList the first time getData(int) runs; it
     * stays null until then.
     */
    private static Map<Integer, BaseChatToolsData> mDataMap;
    /**
     * Cached entries in insertion order; null until the first getData() call, after which every
     * call returns this same list object.
     */
    private static List<BaseChatToolsData> mDataList;

    /**
     * Returns the shared list, creating it on first use; callers receive the cached ArrayList
     * itself, so any change one caller makes to it is seen by every later caller.
     */
    public static List<BaseChatToolsData> getData(){
        // This null check is the only guard against rebuilding, so the entries are added once per
        // class load; a second call returns the list without adding them again.
        if(mDataList==null) {
            mDataList = new ArrayList<BaseChatToolsData>();
            // Every entry passes the same first two arguments, 0 and 6, then a hex code value and
            // the drawable whose resource name repeats that value in lower case, for example
            // 0x1F3E0 with R.drawable.emoji_1f3e0; adding or editing an entry means keeping both
            // halves in step.
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3E0, R.drawable.emoji_1f3e0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3E1, R.drawable.emoji_1f3e1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3EB, R.drawable.emoji_1f3eb));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3E2, R.drawable.emoji_1f3e2));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3E3, R.drawable.emoji_1f3e3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3E5, R.drawable.emoji_1f3e5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3E6, R.drawable.emoji_1f3e6));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3EA, R.drawable.emoji_1f3ea));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3E9, R.drawable.emoji_1f3e9));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3E8, R.drawable.emoji_1f3e8));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F492, R.drawable.emoji_1f492));
            // Four-digit hex values such as 0x26EA sit among the five-digit ones and follow the
            // same pattern, pairing with emoji_26ea; an entry's place in this sequence, not its
            // numeric value, decides its index in the list.
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x26EA, R.drawable.emoji_26ea));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3EC, R.drawable.emoji_1f3ec));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3E4, R.drawable.emoji_1f3e4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F307, R.drawable.emoji_1f307));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F306, R.drawable.emoji_1f306));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3EF, R.drawable.emoji_1f3ef));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3F0, R.drawable.emoji_1f3f0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x26FA, R.drawable.emoji_26fa));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3ED, R.drawable.emoji_1f3ed));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F5FC, R.drawable.emoji_1f5fc));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F5FE, R.drawable.emoji_1f5fe));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F5FB, R.drawable.emoji_1f5fb));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F304, R.drawable.emoji_1f304));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F305, R.drawable.emoji_1f305));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F303, R.drawable.emoji_1f303));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F5FD, R.drawable.emoji_1f5fd));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F309, R.drawable.emoji_1f309));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3A0, R.drawable.emoji_1f3a0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3A1, R.drawable.emoji_1f3a1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x26F2, R.drawable.emoji_26f2));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3A2, R.drawable.emoji_1f3a2));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6A2, R.drawable.emoji_1f6a2));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x26F5, R.drawable.emoji_26f5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6A4, R.drawable.emoji_1f6a4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6A3, R.drawable.emoji_1f6a3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x2693, R.drawable.emoji_2693));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F680, R.drawable.emoji_1f680));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x2708, R.drawable.emoji_2708));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F4BA, R.drawable.emoji_1f4ba));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F681, R.drawable.emoji_1f681));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F682, R.drawable.emoji_1f682));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F68A, R.drawable.emoji_1f68a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F689, R.drawable.emoji_1f689));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F69E, R.drawable.emoji_1f69e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F686, R.drawable.emoji_1f686));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F684, R.drawable.emoji_1f684));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F685, R.drawable.emoji_1f685));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F688, R.drawable.emoji_1f688));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F687, R.drawable.emoji_1f687));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F69D, R.drawable.emoji_1f69d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F68B, R.drawable.emoji_1f68b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F683, R.drawable.emoji_1f683));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F68E, R.drawable.emoji_1f68e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F68C, R.drawable.emoji_1f68c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F68D, R.drawable.emoji_1f68d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F699, R.drawable.emoji_1f699));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F698, R.drawable.emoji_1f698));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F697, R.drawable.emoji_1f697));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F695, R.drawable.emoji_1f695));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F696, R.drawable.emoji_1f696));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F69B, R.drawable.emoji_1f69b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F69A, R.drawable.emoji_1f69a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6A8, R.drawable.emoji_1f6a8));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F693, R.drawable.emoji_1f693));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F694, R.drawable.emoji_1f694));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F692, R.drawable.emoji_1f692));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F691, R.drawable.emoji_1f691));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F690, R.drawable.emoji_1f690));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6B2, R.drawable.emoji_1f6b2));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6A1, R.drawable.emoji_1f6a1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F69F, R.drawable.emoji_1f69f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6A0, R.drawable.emoji_1f6a0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F69C, R.drawable.emoji_1f69c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6E3, R.drawable.emoji_1f6e3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6E4, R.drawable.emoji_1f6e4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6E5, R.drawable.emoji_1f6e5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6E9, R.drawable.emoji_1f6e9));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6F3, R.drawable.emoji_1f6f3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6F4, R.drawable.emoji_1f6f4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6F5, R.drawable.emoji_1f6f5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3D4, R.drawable.emoji_1f3d4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3D5, R.drawable.emoji_1f3d5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3D6, R.drawable.emoji_1f3d6));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3DC, R.drawable.emoji_1f3dc));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F488, R.drawable.emoji_1f488));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F68F, R.drawable.emoji_1f68f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3AB, R.drawable.emoji_1f3ab));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6A6, R.drawable.emoji_1f6a6));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6A5, R.drawable.emoji_1f6a5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x26A0, R.drawable.emoji_26a0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6A7, R.drawable.emoji_1f6a7));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F530, R.drawable.emoji_1f530));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x26FD, R.drawable.emoji_26fd));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3EE, R.drawable.emoji_1f3ee));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3B0, R.drawable.emoji_1f3b0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x2668, R.drawable.emoji_2668));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F5FF, R.drawable.emoji_1f5ff));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3AA, R.drawable.emoji_1f3aa));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F3AD, R.drawable.emoji_1f3ad));
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F4CD, R.drawable.emoji_1f4cd));
            // Last of the 102 entries, so after the first call getData() returns a list of size
            // 102 whose final element carries 0x1F6A9.
            mDataList.add(EmotIconGridData.fromCodeId(0, 6, 0x1F6A9, R.drawable.emoji_1f6a9));
        }
        // On every call after the first, the list comes back as-is without any entries being added
        // or rebuilt.
        return mDataList;
    }

    /**
     * Finds one entry by the id that entry reports through its own getDataId(), building the id
     * index on first use; returns null when no entry has that id.
     */
    public static BaseChatToolsData getData(int dataId){
        // The map is built lazily and only once, so entries added to the shared list after this
        // point can't be reached through this lookup.
        if(mDataMap==null){
            mDataMap = new HashMap<Integer, BaseChatToolsData>();
            // Going through getData() rather than reading mDataList directly guarantees the list
            // exists even when getData(int) is the first method called; in that case the full
            // 102-entry list is built first and then indexed.
            for (BaseChatToolsData data:getData()) {
                // The int id is boxed to an Integer key; if two entries report the same id, the
                // one added later in the list replaces the earlier one, so the lookup returns the
                // later entry.
                mDataMap.put(data.getDataId(), data);
            }
        }

        // HashMap.get returns null for an id that was never put, so callers must handle a missing
        // entry; for an id that is present it returns the same object that the list holds, not a
        // copy.
        return mDataMap.get(dataId);
    }
}
