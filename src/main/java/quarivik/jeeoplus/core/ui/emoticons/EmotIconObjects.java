/*
 * Builds a fixed catalogue of 259 emoticon grid entries and serves it in two ways. Each entry is
 * made by EmotIconGridData.fromCodeId from a hex value and the drawable resource whose name
 * carries the same hex digits. getData() fills a list on its first call, keeps it in a static
 * field and returns that list from then on. getData(int) builds a HashMap from that list on its
 * own first call, keyed by each entry's getDataId(), and answers keyed lookups from it. A keyed
 * lookup therefore forces the list to be built first, and no shown code resets either cache once
 * it is set.
 */
package quarivik.jeeoplus.core.ui.emoticons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quarivik.jeeoplus.core.R;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;

/**
 * Has only static members, so callers use it through EmotIconObjects.getData() and
 * EmotIconObjects.getData(key). Being abstract, it cannot be instantiated with new. Both methods
 * share the two static caches below, and the map is derived from the list.
 */
public abstract class EmotIconObjects {

    /**
     * Holds the ordered catalogue once built. It stays null until the first call to getData(), and
     * getData(int) reads it only through that method, never through this field. The list's order
     * is the order of the add calls below, so an entry's index in it is fixed by where its line
     * sits.
     */
    private static List<BaseChatToolsData> mDataList;
    /**
     * Index from data id to entry, built lazily by getData(int) from the entries of mDataList. It
     * stays null until the first keyed lookup. It holds one value per distinct id, so its size can
     * be smaller than the list's if two entries report the same getDataId().
     */
    private static Map<Integer, BaseChatToolsData> mDataMap;

    /**
     * Returns the whole catalogue in insertion order. The first call allocates the list and adds
     * all 259 entries. Every later call skips that block and returns the same list object, so the
     * entries are created once per loaded class rather than once per call. Callers get the live
     * list, not a copy, and any change they make to it is what later callers and the map build
     * will see.
     */
    public static List<BaseChatToolsData> getData() {
        // The null check is the only guard deciding whether the catalogue gets built. Once the
        // field is assigned, this branch is skipped for good, because nothing shown sets the field
        // back to null.
        if (mDataList == null) {
            // The field is assigned before the entries are added. A call to getData() made while
            // these adds are still running would return the partly filled list.
            mDataList = new ArrayList<BaseChatToolsData>();

            // Every add in this block uses the same shape. The first two arguments are always 0
            // and 5, and the third is a hex literal whose digits, in lowercase, match the suffix
            // of the drawable name in the fourth. Here 0x1F38D pairs with R.drawable.emoji_1f38d.
            // This first entry lands at index 0. To add an icon, keep that pairing so the value
            // and the image stay in step.
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F38D, R.drawable.emoji_1f38d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F49D, R.drawable.emoji_1f49d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F38E, R.drawable.emoji_1f38e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F392, R.drawable.emoji_1f392));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F393, R.drawable.emoji_1f393));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F38F, R.drawable.emoji_1f38f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F386, R.drawable.emoji_1f386));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F387, R.drawable.emoji_1f387));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F390, R.drawable.emoji_1f390));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F391, R.drawable.emoji_1f391));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F383, R.drawable.emoji_1f383));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F47B, R.drawable.emoji_1f47b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F385, R.drawable.emoji_1f385));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F384, R.drawable.emoji_1f384));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F381, R.drawable.emoji_1f381));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F38B, R.drawable.emoji_1f38b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F389, R.drawable.emoji_1f389));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F38A, R.drawable.emoji_1f38a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F388, R.drawable.emoji_1f388));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F38C, R.drawable.emoji_1f38c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F52E, R.drawable.emoji_1f52e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3A5, R.drawable.emoji_1f3a5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4F7, R.drawable.emoji_1f4f7));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4F9, R.drawable.emoji_1f4f9));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4FC, R.drawable.emoji_1f4fc));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4BF, R.drawable.emoji_1f4bf));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4C0, R.drawable.emoji_1f4c0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4BD, R.drawable.emoji_1f4bd));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4BE, R.drawable.emoji_1f4be));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4BB, R.drawable.emoji_1f4bb));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4F1, R.drawable.emoji_1f4f1));
            // Not every value has five hex digits. 0x260E has four and pairs with emoji_260e,
            // since the drawable names drop leading zeros just as the literal does. This entry
            // sits at index 31, counting from index 0 at the first add.
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x260E, R.drawable.emoji_260e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4DE, R.drawable.emoji_1f4de));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4DF, R.drawable.emoji_1f4df));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4E0, R.drawable.emoji_1f4e0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4E1, R.drawable.emoji_1f4e1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4FA, R.drawable.emoji_1f4fa));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4FB, R.drawable.emoji_1f4fb));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F50A, R.drawable.emoji_1f50a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F509, R.drawable.emoji_1f509));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F508, R.drawable.emoji_1f508));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F507, R.drawable.emoji_1f507));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F514, R.drawable.emoji_1f514));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F515, R.drawable.emoji_1f515));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4E2, R.drawable.emoji_1f4e2));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4E3, R.drawable.emoji_1f4e3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x23F3, R.drawable.emoji_23f3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x231B, R.drawable.emoji_231b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x23F0, R.drawable.emoji_23f0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x231A, R.drawable.emoji_231a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F513, R.drawable.emoji_1f513));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F512, R.drawable.emoji_1f512));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F50F, R.drawable.emoji_1f50f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F510, R.drawable.emoji_1f510));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F511, R.drawable.emoji_1f511));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F50E, R.drawable.emoji_1f50e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4A1, R.drawable.emoji_1f4a1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F526, R.drawable.emoji_1f526));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F506, R.drawable.emoji_1f506));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F505, R.drawable.emoji_1f505));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F50C, R.drawable.emoji_1f50c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F50B, R.drawable.emoji_1f50b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F50D, R.drawable.emoji_1f50d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F6C1, R.drawable.emoji_1f6c1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F6C0, R.drawable.emoji_1f6c0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F6BF, R.drawable.emoji_1f6bf));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F6BD, R.drawable.emoji_1f6bd));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F527, R.drawable.emoji_1f527));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F529, R.drawable.emoji_1f529));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F528, R.drawable.emoji_1f528));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F6AA, R.drawable.emoji_1f6aa));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F6AC, R.drawable.emoji_1f6ac));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4A3, R.drawable.emoji_1f4a3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F52B, R.drawable.emoji_1f52b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F52A, R.drawable.emoji_1f52a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F48A, R.drawable.emoji_1f48a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F489, R.drawable.emoji_1f489));
            // Inserting a new add above an existing one shifts every later entry up by one index.
            // For example, putting a line just before this entry moves it from index 77 to 78 and
            // pushes the final entry from index 258 to 259. Any caller that stores list positions
            // would see different entries at those indices.
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4B0, R.drawable.emoji_1f4b0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4B4, R.drawable.emoji_1f4b4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4B5, R.drawable.emoji_1f4b5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4B7, R.drawable.emoji_1f4b7));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4B6, R.drawable.emoji_1f4b6));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4B3, R.drawable.emoji_1f4b3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4B8, R.drawable.emoji_1f4b8));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4F2, R.drawable.emoji_1f4f2));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4E7, R.drawable.emoji_1f4e7));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4E5, R.drawable.emoji_1f4e5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4E4, R.drawable.emoji_1f4e4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x2709, R.drawable.emoji_2709));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4E9, R.drawable.emoji_1f4e9));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4E8, R.drawable.emoji_1f4e8));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4EF, R.drawable.emoji_1f4ef));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4EB, R.drawable.emoji_1f4eb));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4EA, R.drawable.emoji_1f4ea));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4EC, R.drawable.emoji_1f4ec));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4ED, R.drawable.emoji_1f4ed));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4EE, R.drawable.emoji_1f4ee));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4E6, R.drawable.emoji_1f4e6));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4DD, R.drawable.emoji_1f4dd));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4C4, R.drawable.emoji_1f4c4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4C3, R.drawable.emoji_1f4c3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4D1, R.drawable.emoji_1f4d1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4CA, R.drawable.emoji_1f4ca));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4C8, R.drawable.emoji_1f4c8));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4C9, R.drawable.emoji_1f4c9));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4DC, R.drawable.emoji_1f4dc));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4CB, R.drawable.emoji_1f4cb));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4C5, R.drawable.emoji_1f4c5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4C6, R.drawable.emoji_1f4c6));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4C7, R.drawable.emoji_1f4c7));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4C1, R.drawable.emoji_1f4c1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4C2, R.drawable.emoji_1f4c2));
            // Adding an entry whose getDataId() matches one already listed keeps both entries in
            // the list. The map built by getData(int) holds only the later one, because
            // HashMap.put replaces the earlier value for an equal key.
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x2702, R.drawable.emoji_2702));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4CC, R.drawable.emoji_1f4cc));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4CE, R.drawable.emoji_1f4ce));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x2712, R.drawable.emoji_2712));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x270F, R.drawable.emoji_270f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4CF, R.drawable.emoji_1f4cf));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4D0, R.drawable.emoji_1f4d0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4D5, R.drawable.emoji_1f4d5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4D7, R.drawable.emoji_1f4d7));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4D8, R.drawable.emoji_1f4d8));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4D9, R.drawable.emoji_1f4d9));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4D3, R.drawable.emoji_1f4d3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4D4, R.drawable.emoji_1f4d4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4D2, R.drawable.emoji_1f4d2));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4DA, R.drawable.emoji_1f4da));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4D6, R.drawable.emoji_1f4d6));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F516, R.drawable.emoji_1f516));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4DB, R.drawable.emoji_1f4db));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F52C, R.drawable.emoji_1f52c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F52D, R.drawable.emoji_1f52d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F4F0, R.drawable.emoji_1f4f0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3A8, R.drawable.emoji_1f3a8));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3AC, R.drawable.emoji_1f3ac));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3A4, R.drawable.emoji_1f3a4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3A7, R.drawable.emoji_1f3a7));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3BC, R.drawable.emoji_1f3bc));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3B5, R.drawable.emoji_1f3b5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3B6, R.drawable.emoji_1f3b6));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3B9, R.drawable.emoji_1f3b9));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3BB, R.drawable.emoji_1f3bb));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3BA, R.drawable.emoji_1f3ba));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3B7, R.drawable.emoji_1f3b7));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3B8, R.drawable.emoji_1f3b8));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F47E, R.drawable.emoji_1f47e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3AE, R.drawable.emoji_1f3ae));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F0CF, R.drawable.emoji_1f0cf));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3B4, R.drawable.emoji_1f3b4));
            // The hex values are not in ascending order. For example, 0x1F0CF and 0x1F3B4 come
            // before 0x1F004 here. Finding an entry by id in the list would therefore take a scan
            // from the start, and getData(int) builds a hash map instead to answer in one lookup.
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F004, R.drawable.emoji_1f004));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3B2, R.drawable.emoji_1f3b2));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F94A, R.drawable.emoji_1f94a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3AF, R.drawable.emoji_1f3af));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3C8, R.drawable.emoji_1f3c8));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3C0, R.drawable.emoji_1f3c0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3C5, R.drawable.emoji_1f3c5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3CF, R.drawable.emoji_1f3cf));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3D0, R.drawable.emoji_1f3d0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3D1, R.drawable.emoji_1f3d1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3D3, R.drawable.emoji_1f3d3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3F8, R.drawable.emoji_1f3f8));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x26BD, R.drawable.emoji_26bd));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x26BE, R.drawable.emoji_26be));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3BE, R.drawable.emoji_1f3be));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3B1, R.drawable.emoji_1f3b1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3C9, R.drawable.emoji_1f3c9));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3B3, R.drawable.emoji_1f3b3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x26F3, R.drawable.emoji_26f3));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F6B5, R.drawable.emoji_1f6b5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F6B4, R.drawable.emoji_1f6b4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3C1, R.drawable.emoji_1f3c1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3C7, R.drawable.emoji_1f3c7));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3C6, R.drawable.emoji_1f3c6));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3BF, R.drawable.emoji_1f3bf));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3C2, R.drawable.emoji_1f3c2));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3CA, R.drawable.emoji_1f3ca));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3C4, R.drawable.emoji_1f3c4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F3A3, R.drawable.emoji_1f3a3));
            // Each R.drawable constant is an int resource id that the Android build generates for
            // a drawable file. Naming a drawable that does not exist fails compilation instead of
            // producing a broken entry at run time. Renaming or deleting a drawable file means
            // updating its line here too.
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x2615, R.drawable.emoji_2615));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F375, R.drawable.emoji_1f375));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F376, R.drawable.emoji_1f376));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F37C, R.drawable.emoji_1f37c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F37A, R.drawable.emoji_1f37a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F37B, R.drawable.emoji_1f37b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F378, R.drawable.emoji_1f378));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F379, R.drawable.emoji_1f379));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F377, R.drawable.emoji_1f377));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F374, R.drawable.emoji_1f374));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F355, R.drawable.emoji_1f355));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F354, R.drawable.emoji_1f354));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F35F, R.drawable.emoji_1f35f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F357, R.drawable.emoji_1f357));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F356, R.drawable.emoji_1f356));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F35D, R.drawable.emoji_1f35d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F35B, R.drawable.emoji_1f35b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F364, R.drawable.emoji_1f364));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F371, R.drawable.emoji_1f371));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F363, R.drawable.emoji_1f363));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F365, R.drawable.emoji_1f365));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F359, R.drawable.emoji_1f359));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F358, R.drawable.emoji_1f358));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F35A, R.drawable.emoji_1f35a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F35C, R.drawable.emoji_1f35c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F372, R.drawable.emoji_1f372));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F362, R.drawable.emoji_1f362));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F361, R.drawable.emoji_1f361));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F373, R.drawable.emoji_1f373));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F35E, R.drawable.emoji_1f35e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F369, R.drawable.emoji_1f369));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F36E, R.drawable.emoji_1f36e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F366, R.drawable.emoji_1f366));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F368, R.drawable.emoji_1f368));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F367, R.drawable.emoji_1f367));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F382, R.drawable.emoji_1f382));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F370, R.drawable.emoji_1f370));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F36A, R.drawable.emoji_1f36a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F36B, R.drawable.emoji_1f36b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F36C, R.drawable.emoji_1f36c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F36D, R.drawable.emoji_1f36d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F36F, R.drawable.emoji_1f36f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F34E, R.drawable.emoji_1f34e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F34F, R.drawable.emoji_1f34f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F34A, R.drawable.emoji_1f34a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F34B, R.drawable.emoji_1f34b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F352, R.drawable.emoji_1f352));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F347, R.drawable.emoji_1f347));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F349, R.drawable.emoji_1f349));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F353, R.drawable.emoji_1f353));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F351, R.drawable.emoji_1f351));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F348, R.drawable.emoji_1f348));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F34C, R.drawable.emoji_1f34c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F350, R.drawable.emoji_1f350));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F34D, R.drawable.emoji_1f34d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F360, R.drawable.emoji_1f360));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F346, R.drawable.emoji_1f346));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F345, R.drawable.emoji_1f345));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F33D, R.drawable.emoji_1f33d));
            // 0x1F9C0 is the largest value in the catalogue, and the smallest is 0x231A. Both fit
            // easily in an int literal, so no entry's value needs a long.
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F9C0, R.drawable.emoji_1f9c0));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F32D, R.drawable.emoji_1f32d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F32E, R.drawable.emoji_1f32e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F32F, R.drawable.emoji_1f32f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F37E, R.drawable.emoji_1f37e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F37F, R.drawable.emoji_1f37f));
            // From here the values run 0x1F950 through 0x1F95E, fifteen consecutive values added
            // in ascending order. They occupy indices 243 to 257 of the list.
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F950, R.drawable.emoji_1f950));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F951, R.drawable.emoji_1f951));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F952, R.drawable.emoji_1f952));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F953, R.drawable.emoji_1f953));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F954, R.drawable.emoji_1f954));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F955, R.drawable.emoji_1f955));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F956, R.drawable.emoji_1f956));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F957, R.drawable.emoji_1f957));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F958, R.drawable.emoji_1f958));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F959, R.drawable.emoji_1f959));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F95A, R.drawable.emoji_1f95a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F95B, R.drawable.emoji_1f95b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F95C, R.drawable.emoji_1f95c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F95D, R.drawable.emoji_1f95d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F95E, R.drawable.emoji_1f95e));
            // The final entry sits at index 258, which gives the list a size of 259. An add placed
            // after this line appends at index 259 without moving any existing entry. That makes
            // the end of the block the spot that keeps all current indices unchanged.
            mDataList.add(EmotIconGridData.fromCodeId(0, 5, 0x1F336, R.drawable.emoji_1f336));
        }
        // Returns the cached instance on every call, including the first, after the adds above
        // have run. It is never null once this method has returned.
        return mDataList;
    }

    /**
     * Looks up one entry by data id. The int key is boxed to Integer to match the map's key type.
     * The first call builds the index from the full catalogue and later calls only do the hash
     * lookup. It returns null when no entry's getDataId() equals the key, so callers must handle a
     * missing icon.
     */
    public static BaseChatToolsData getData(int key) {
        // The map is built only on the first keyed lookup, independently of whether getData() was
        // called before. A program that never looks up by key never allocates it.
        if (mDataMap == null) {
            // Assigning the field before the loop fills it means a keyed lookup made during the
            // loop would read a partly filled map.
            mDataMap = new HashMap<Integer, BaseChatToolsData>();
            // Goes through getData() rather than reading mDataList directly, so the list is built
            // here if this is the first access of any kind. The map thus reflects the list as it
            // stands at this moment. Entries added to the list afterwards never reach the map,
            // because this loop does not run again.
            for (final BaseChatToolsData data : getData()) {
                // Keys each entry by its own getDataId(). If two entries share an id, the one
                // later in the list wins. For example, with entries at indices 3 and 10 reporting
                // the same id, the lookup returns the one at index 10.
                mDataMap.put(data.getDataId(), data);
            }
        }
        // HashMap.get returns null for a key with no entry, so an unknown id yields null rather
        // than an exception. A known id returns the same object that sits in the list, not a new
        // instance.
        return mDataMap.get(key);
    }
}
