/*
 * Builds a fixed, lazily created catalogue of 150 entries, each pairing a hex code with a drawable
 * resource, and lets callers read it either as an ordered list or by id. The no-argument getData
 * fills a shared static list on its first call and hands back that same list on every later call.
 * getData(int) builds a shared id map from that list on its first call and answers each lookup
 * from it, so the list always exists before the map. Both collections stay cached in static fields
 * for as long as the class is loaded, and nothing here ever clears or rebuilds them.
 */
package quarivik.jeeoplus.core.ui.emoticons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quarivik.jeeoplus.core.R;
import quarivik.jeeoplus.core.ui.BaseChatToolsData;

/**
 * Abstract with only static members, so it is never instantiated; callers use the two static
 * getData methods directly.
 */
public abstract class EmotIconNature {

    /**
     * Stays null until the first call to getData(), then holds the one list that every caller
     * receives.
     */
    private static List<BaseChatToolsData> mDataList;

    /**
     * Stays null until the first call to getData(int); keys are whatever getDataId() returns for
     * each list entry, boxed to Integer.
     */
    private static Map<Integer,BaseChatToolsData> mDataMap;

    /**
     * Returns the same mutable ArrayList instance on every call, so an element a caller adds or
     * removes changes what later callers and the id map builder see.
     */
    public static List<BaseChatToolsData> getData() {

        // The null check makes the build below run only once. After that, calls skip straight to
        // the return and do no allocation.
        if (mDataList == null) {

            // The list is assigned before it is filled, so the field is already non-null while the
            // add calls below run.
            mDataList = new ArrayList<>();

            // Every entry passes the same first two arguments, 0 and 4, so entries differ only in
            // the hex code and the drawable. The order of these add calls is the order of the
            // returned list, and each code matches the hex digits at the end of its drawable's
            // resource name.
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F436, R.drawable.emoji_1f436));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F43A, R.drawable.emoji_1f43a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F431, R.drawable.emoji_1f431));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F42D, R.drawable.emoji_1f42d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F439, R.drawable.emoji_1f439));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F430, R.drawable.emoji_1f430));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F438, R.drawable.emoji_1f438));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F42F, R.drawable.emoji_1f42f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F428, R.drawable.emoji_1f428));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F43B, R.drawable.emoji_1f43b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F437, R.drawable.emoji_1f437));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F43D, R.drawable.emoji_1f43d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F42E, R.drawable.emoji_1f42e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F417, R.drawable.emoji_1f417));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F435, R.drawable.emoji_1f435));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F412, R.drawable.emoji_1f412));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F434, R.drawable.emoji_1f434));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F411, R.drawable.emoji_1f411));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F418, R.drawable.emoji_1f418));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F43C, R.drawable.emoji_1f43c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F427, R.drawable.emoji_1f427));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F426, R.drawable.emoji_1f426));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F424, R.drawable.emoji_1f424));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F425, R.drawable.emoji_1f425));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F423, R.drawable.emoji_1f423));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F414, R.drawable.emoji_1f414));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F40D, R.drawable.emoji_1f40d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F422, R.drawable.emoji_1f422));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F41B, R.drawable.emoji_1f41b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F41D, R.drawable.emoji_1f41d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F41C, R.drawable.emoji_1f41c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F41E, R.drawable.emoji_1f41e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F40C, R.drawable.emoji_1f40c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F419, R.drawable.emoji_1f419));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F41A, R.drawable.emoji_1f41a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F420, R.drawable.emoji_1f420));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F41F, R.drawable.emoji_1f41f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F42C, R.drawable.emoji_1f42c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F433, R.drawable.emoji_1f433));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F40B, R.drawable.emoji_1f40b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F404, R.drawable.emoji_1f404));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F40F, R.drawable.emoji_1f40f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F400, R.drawable.emoji_1f400));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F403, R.drawable.emoji_1f403));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F405, R.drawable.emoji_1f405));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F407, R.drawable.emoji_1f407));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F409, R.drawable.emoji_1f409));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F40E, R.drawable.emoji_1f40e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F410, R.drawable.emoji_1f410));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F413, R.drawable.emoji_1f413));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F415, R.drawable.emoji_1f415));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F416, R.drawable.emoji_1f416));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F401, R.drawable.emoji_1f401));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F402, R.drawable.emoji_1f402));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F432, R.drawable.emoji_1f432));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F421, R.drawable.emoji_1f421));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F40A, R.drawable.emoji_1f40a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F42B, R.drawable.emoji_1f42b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F42A, R.drawable.emoji_1f42a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F406, R.drawable.emoji_1f406));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F408, R.drawable.emoji_1f408));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F429, R.drawable.emoji_1f429));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F43E, R.drawable.emoji_1f43e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F43F, R.drawable.emoji_1f43f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F98A, R.drawable.emoji_1f98a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F98B, R.drawable.emoji_1f98b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F98C, R.drawable.emoji_1f98c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F98D, R.drawable.emoji_1f98d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F98E, R.drawable.emoji_1f98e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F98F, R.drawable.emoji_1f98f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F577, R.drawable.emoji_1f577));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F578, R.drawable.emoji_1f578));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F980, R.drawable.emoji_1f980));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F981, R.drawable.emoji_1f981));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F982, R.drawable.emoji_1f982));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F983, R.drawable.emoji_1f983));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F984, R.drawable.emoji_1f984));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F985, R.drawable.emoji_1f985));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F986, R.drawable.emoji_1f986));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F987, R.drawable.emoji_1f987));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F988, R.drawable.emoji_1f988));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F989, R.drawable.emoji_1f989));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F990, R.drawable.emoji_1f990));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F991, R.drawable.emoji_1f991));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F490, R.drawable.emoji_1f490));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F338, R.drawable.emoji_1f338));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F337, R.drawable.emoji_1f337));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F340, R.drawable.emoji_1f340));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F339, R.drawable.emoji_1f339));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F33B, R.drawable.emoji_1f33b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F33A, R.drawable.emoji_1f33a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F341, R.drawable.emoji_1f341));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F343, R.drawable.emoji_1f343));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F342, R.drawable.emoji_1f342));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F33F, R.drawable.emoji_1f33f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F33E, R.drawable.emoji_1f33e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F344, R.drawable.emoji_1f344));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F335, R.drawable.emoji_1f335));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F334, R.drawable.emoji_1f334));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F332, R.drawable.emoji_1f332));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F333, R.drawable.emoji_1f333));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F330, R.drawable.emoji_1f330));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F331, R.drawable.emoji_1f331));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F33C, R.drawable.emoji_1f33c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F310, R.drawable.emoji_1f310));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F31E, R.drawable.emoji_1f31e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F31D, R.drawable.emoji_1f31d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F31A, R.drawable.emoji_1f31a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F311, R.drawable.emoji_1f311));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F312, R.drawable.emoji_1f312));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F313, R.drawable.emoji_1f313));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F314, R.drawable.emoji_1f314));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F315, R.drawable.emoji_1f315));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F316, R.drawable.emoji_1f316));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F317, R.drawable.emoji_1f317));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F318, R.drawable.emoji_1f318));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F31C, R.drawable.emoji_1f31c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F31B, R.drawable.emoji_1f31b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F319, R.drawable.emoji_1f319));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F320, R.drawable.emoji_1f320));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F3F5, R.drawable.emoji_1f3f5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F30D, R.drawable.emoji_1f30d));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F30E, R.drawable.emoji_1f30e));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F30F, R.drawable.emoji_1f30f));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F30B, R.drawable.emoji_1f30b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F30C, R.drawable.emoji_1f30c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F303, R.drawable.emoji_1f303));
            // From here some entries use four-digit hex codes instead of five. The call shape and
            // the naming match between code and drawable stay the same, so fromCodeId gets no
            // other marker of the shorter form.
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x2B50, R.drawable.emoji_2b50));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x2600, R.drawable.emoji_2600));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x26C5, R.drawable.emoji_26c5));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x2601, R.drawable.emoji_2601));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x26A1, R.drawable.emoji_26a1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F324, R.drawable.emoji_1f324));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F325, R.drawable.emoji_1f325));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F326, R.drawable.emoji_1f326));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F327, R.drawable.emoji_1f327));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F328, R.drawable.emoji_1f328));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F329, R.drawable.emoji_1f329));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x26C8, R.drawable.emoji_26c8));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F32A, R.drawable.emoji_1f32a));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F32B, R.drawable.emoji_1f32b));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F32C, R.drawable.emoji_1f32c));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x2614, R.drawable.emoji_2614));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x26F1, R.drawable.emoji_26f1));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x2744, R.drawable.emoji_2744));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x26C4, R.drawable.emoji_26c4));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F300, R.drawable.emoji_1f300));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F301, R.drawable.emoji_1f301));
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F308, R.drawable.emoji_1f308));
            // This is the last of the 150 entries. A new entry added after it appears at the end
            // of the list, and the id map also picks it up if the map has not yet been built.
            mDataList.add(EmotIconGridData.fromCodeId(0, 4, 0x1F30A, R.drawable.emoji_1f30a));

        }

        // On the first call this returns the freshly filled list; on every later call it returns
        // the cached one unchanged.
        return mDataList;

    }

    /**
     * Looks up one entry by the id its getDataId() reports. It returns null when no entry has that
     * id, because HashMap.get returns null for a missing key.
     */
    public static BaseChatToolsData getData(int dataId) {

        // The map is built only once, from the list as it stands at that moment. An entry added to
        // the returned list after this point is not found by id.
        if (mDataMap == null) {
            mDataMap = new HashMap<>();
            // Calling getData() here makes sure the list is built first, so this method works even
            // if no caller has asked for the list yet.
            for (BaseChatToolsData data : getData()) {
                // put replaces an earlier value with the same key, so duplicate ids keep the later
                // list entry. For example, if entries A and then B both report id 5, the map first
                // holds A and then B, and getData(5) returns B.
                mDataMap.put(data.getDataId(), data);
            }
        }

        // The int argument is boxed to Integer for the lookup, which matches the boxed keys stored
        // above.
        return mDataMap.get(dataId);

    }

}
